/*
 * Reads weather XML from an input stream with an XmlPullParser and flattens it into
 * String-to-String maps for display. currentWeatherXMLParser walks every event once, keeping the
 * last value seen for each known tag, and always yields the same thirteen keys. forecastXMLParser
 * gathers each <time> element into parallel lists, then writes them out as indexed keys such as
 * "day_0". Both build icon names from the prefix equal to the static MainActivity.iconsPref and
 * take the speed unit from the Context's resources. The current parser logs read errors and
 * returns what it collected, while the forecast parser rethrows them as IllegalStateException.
 */
package com.cymelio.weather.util;

import android.content.Context;
import android.util.Log;

import com.cymelio.weather.R;
import com.cymelio.weather.activity.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XMLParser class
 */
public class XMLParser{

    // Global prefixes of icons packages
    private String DEFAULT_ICON_PREFIX = "ic_";
    /**
     * Each prefix is compared for exact equality with MainActivity.iconsPref, so "ic_plain_" and
     * "ic_plain_flat_" never match each other. A preference equal to none of them falls back to
     * "ic_".
     */
    private String PLAIN_ICON_PREFIX = DEFAULT_ICON_PREFIX + "plain_";
    private String PLAIN_FLAT_ICON_PREFIX = DEFAULT_ICON_PREFIX + "plain_flat_";
    private String GOOGLE_NOW_ICON_PREFIX = DEFAULT_ICON_PREFIX + "gn_";
    private String REALISTIC_ICON_PREFIX = DEFAULT_ICON_PREFIX + "realistic_";
    private String WEEZLE_ICON_PREFIX = DEFAULT_ICON_PREFIX + "weezle_";


    // init context
    private Context context;
    /**
     * The context is used only to look up the wind-speed unit string while parsing.
     */
    public XMLParser(Context context){
        this.context = context;
    }



    // currentWeatherXMLParser parses data from xml file to compose hashmap that returns like CurrentWeatherData
    public HashMap<String, String> currentWeatherXMLParser (InputStream inputStream) {
        // A tag that never appears leaves its key as an empty string. A tag present without the
        // attribute stores null, because getAttributeValue returns null for a missing attribute;
        // humidity then becomes "null %".
        String newFlag = "", newCity = "", newLatitude = "", newLongitude = "", newTemperature = "", newWind = "", newWindDirection = "", newCloudiness = "", newPressure = "",
                newHumidity = "", newSunrise = "", newSunset = "", newIcon = "";


        try {
            // Init XML parser
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new InputStreamReader(inputStream));
            // The parser starts at START_DOCUMENT. Each pass handles the current event, and next()
            // advances, including to the TEXT events that the country branch needs.
            int event = parser.getEventType();

            // Walk through the events (begin teg, text, end teg...) until the end of the document
            while (event != XmlPullParser.END_DOCUMENT)
            {
                // If this teg - <city> then get name of city
                if ((event == XmlPullParser.START_TAG) && (parser.getName() != null) && (parser.getName().equals("city"))) {
                    // Tags are matched by name only, so a later tag of the same name overwrites
                    // the earlier value.
                    newCity = parser.getAttributeValue(null, "name");
                }
                // Else if this teg - <coord> then get longitude and latitude
                else if ((event == XmlPullParser.START_TAG) && (parser.getName() != null) && (parser.getName().equals("coord"))) {
                    newLongitude = parser.getAttributeValue(null, "lon");
                    newLatitude = parser.getAttributeValue(null, "lat");
                }
                // Else if this teg - <sun> then get sunrise and sunset
                else if ((event == XmlPullParser.START_TAG) && (parser.getName() != null) && (parser.getName().equals("sun"))) {
                    newSunrise = parser.getAttributeValue(null, "rise");
                    newSunset = parser.getAttributeValue(null, "set");
                }
                // Else if this teg - <temperature> then get temperature
                else if ((event == XmlPullParser.START_TAG) && (parser.getName() != null) && (parser.getName().equals("temperature"))) {
                    newTemperature = parser.getAttributeValue(null, "value");
                }
                // Else if this teg - <humidity> then get humidity
                else if ((event == XmlPullParser.START_TAG) && (parser.getName() != null) && (parser.getName().equals("humidity"))) {
                    // The " %" suffix is added here, so the map holds display text such as "81 %".
                    newHumidity = parser.getAttributeValue(null, "value") + " %";
                }
                // Else if this teg - <pressure> then get pressure
                else if ((event == XmlPullParser.START_TAG) && (parser.getName() != null) && (parser.getName().equals("pressure"))) {
                    newPressure = parser.getAttributeValue(null, "value");
                }
                // Else if this teg - <speed> then get speed wind
                else if ((event == XmlPullParser.START_TAG) && (parser.getName() != null) && (parser.getName().equals("speed"))) {
                    // Joins name, value and unit with spaces. For example, name "Gentle Breeze"
                    // and value "3.6" give "Gentle Breeze 3.6 " followed by the value_speed
                    // string.
                    newWind = parser.getAttributeValue(null, "name") +
                            " " + parser.getAttributeValue(null, "value") + " " + context.getResources().getString(R.string.value_speed);
                }
                // Else if this teg - <direction> then get degree wind
                else if ((event == XmlPullParser.START_TAG) && (parser.getName() != null) && (parser.getName().equals("direction"))) {
                    // Cuts at the first dot without rounding: "225.502" becomes "225" and "359.9"
                    // becomes "359".
                    newWindDirection = parser.getAttributeValue(null, "value").split("\\.")[0];
                }
                // Else if this teg - <weather> then get weather clodiness string
                else if ((event == XmlPullParser.START_TAG) && (parser.getName() != null) && (parser.getName().equals("weather"))) {
                    newCloudiness = parser.getAttributeValue(null, "value");
                    // Only the first three characters of the icon code follow the prefix. For
                    // example, code "01d" with the plain preference gives "ic_plain_01d".
                    if(MainActivity.iconsPref.equals(PLAIN_ICON_PREFIX)) {
                        newIcon = PLAIN_ICON_PREFIX + parser.getAttributeValue(null, "icon").substring(0,3);
                    } else if(MainActivity.iconsPref.equals(PLAIN_FLAT_ICON_PREFIX)) {
                        newIcon = PLAIN_FLAT_ICON_PREFIX + parser.getAttributeValue(null, "icon").substring(0,3);
                    } else if(MainActivity.iconsPref.equals(GOOGLE_NOW_ICON_PREFIX)) {
                        newIcon = GOOGLE_NOW_ICON_PREFIX + parser.getAttributeValue(null, "icon").substring(0,3);
                    } else if(MainActivity.iconsPref.equals(REALISTIC_ICON_PREFIX)) {
                        newIcon = REALISTIC_ICON_PREFIX + parser.getAttributeValue(null, "icon").substring(0,3);
                    } else if(MainActivity.iconsPref.equals(WEEZLE_ICON_PREFIX)) {
                        newIcon = WEEZLE_ICON_PREFIX + parser.getAttributeValue(null, "icon").substring(0,3);
                    } else {
                        newIcon = DEFAULT_ICON_PREFIX + parser.getAttributeValue(null, "icon").substring(0,3);
                    }
                }
                // Else if this is a word text (the country) then get country flag
                else if ((event == XmlPullParser.TEXT) && (parser.getText() != null) && (parser.getText().trim().matches("[\\w\\s]+"))) {
                    // Lowercases and turns spaces into underscores without trimming, so "United
                    // Kingdom" becomes "united_kingdom".
                    newFlag = parser.getText().toLowerCase(Locale.getDefault()).replace(" ", "_");
                }
                event = parser.next();
            }
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.i("=XmlPullParserException=", "EXCEPTION: " + e);
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.i("=IOException=", "EXCEPTION");
        }


        // All thirteen keys are always present, whether or not their tags were found.
        HashMap<String, String> mHashMap = new HashMap<String, String>();
        mHashMap.put("city", newCity);
        mHashMap.put("flag", newFlag);
        mHashMap.put("temperature", newTemperature);
        mHashMap.put("cloudiness", newCloudiness);
        mHashMap.put("icon", newIcon);
        mHashMap.put("wind", newWind);
        mHashMap.put("windDirection", newWindDirection);
        mHashMap.put("pressure", newPressure);
        mHashMap.put("humidity", newHumidity);
        mHashMap.put("sunrise", newSunrise);
        mHashMap.put("sunset", newSunset);
        mHashMap.put("latitude", newLatitude);
        mHashMap.put("longitude", newLongitude);

        return mHashMap;
    }







    // ForecastXMLParser parses data from xml file to compose hashmap that returns like ForecastWeatheData
    public HashMap<String, String> forecastXMLParser(InputStream inputStream, int days_count) {
        // city and flag start as markers. Seeing <name> or <country> sets them to that tag name,
        // and the next non-blank text replaces the marker with the real value, after which later
        // text no longer matches.
        String flag = "", city = "";
        // days_count is only an initial capacity. The number of days returned is however many
        // <time> elements are read.
        ArrayList<String> day = new ArrayList<String>(days_count);
        ArrayList<String> temperature = new ArrayList<String>(days_count);
        ArrayList<String> temperature_morn = new ArrayList<String>(days_count);
        ArrayList<String> temperature_day = new ArrayList<String>(days_count);
        ArrayList<String> temperature_eve = new ArrayList<String>(days_count);
        ArrayList<String> temperature_night = new ArrayList<String>(days_count);
        ArrayList<String> wind = new ArrayList<String>(days_count);
        ArrayList<String> windDirection = new ArrayList<String>(days_count);
        ArrayList<String> cloudiness = new ArrayList<String>(days_count);
        ArrayList<String> pressure = new ArrayList<String>(days_count);
        ArrayList<String> humidity = new ArrayList<String>(days_count);
        // The final loop reads index i from every list. The lists therefore stay aligned only when
        // each <time> holds exactly one symbol, windDirection, windSpeed, temperature, pressure
        // and humidity element.
        ArrayList<String> icon = new ArrayList<String>(days_count);


        try {
            // init xml parser
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new InputStreamReader(inputStream));

            int event = parser.getEventType();

            // in cycle explore all lines of xml file
            while (event != XmlPullParser.END_DOCUMENT)
            {
                // if this line is a name of the city
                if ((event == XmlPullParser.START_TAG) && (parser.getName() != null) && (parser.getName().equals("name"))) {
                    city = "name";
                }
                // if this line is a name of flag
                if ((event == XmlPullParser.START_TAG) && (parser.getName() != null) && (parser.getName().equals("country"))) {
                    flag = "country";

                }

                // In cycle move to get information about this day
                if ((event == XmlPullParser.START_TAG) && (parser.getName() != null) && (parser.getName().equals("time"))) {
                    // Inside a <time>, nextTag() moves from tag to tag, skipping whitespace-only
                    // text. A child with real text content makes it throw XmlPullParserException,
                    // which fails the whole forecast. The loop stops on the </time> end tag, and
                    // the outer next() then moves past it.
                    do {
                        if (parser.getName().equals("time") && parser.getEventType() == XmlPullParser.START_TAG) {
                            // The first pass handles the <time> start tag itself, whose "day"
                            // attribute becomes the day entry.
                            day.add(parser.getAttributeValue(null, "day"));
                        }
                        else if (parser.getName().equals("symbol") && parser.getEventType() == XmlPullParser.START_TAG) {
                            cloudiness.add(parser.getAttributeValue(null, "name"));
                            if(MainActivity.iconsPref.equals(PLAIN_ICON_PREFIX)) {
                                // Same icon naming as the current-weather parser, but taken from
                                // the "var" attribute.
                                icon.add(PLAIN_ICON_PREFIX + parser.getAttributeValue(null, "var").substring(0, 3));
                            } else if(MainActivity.iconsPref.equals(PLAIN_FLAT_ICON_PREFIX)) {
                                icon.add(PLAIN_FLAT_ICON_PREFIX + parser.getAttributeValue(null, "var").substring(0,3));
                            }else if(MainActivity.iconsPref.equals(GOOGLE_NOW_ICON_PREFIX)) {
                                icon.add(GOOGLE_NOW_ICON_PREFIX + parser.getAttributeValue(null, "var").substring(0, 3));
                            } else if(MainActivity.iconsPref.equals(REALISTIC_ICON_PREFIX)) {
                                icon.add(REALISTIC_ICON_PREFIX + parser.getAttributeValue(null, "var").substring(0, 3));
                            } else if(MainActivity.iconsPref.equals(WEEZLE_ICON_PREFIX)) {
                                icon.add(WEEZLE_ICON_PREFIX + parser.getAttributeValue(null, "var").substring(0, 3));
                            } else {
                                icon.add(DEFAULT_ICON_PREFIX + parser.getAttributeValue(null, "var").substring(0, 3));
                            }
                        }
                        else if (parser.getName().equals("windDirection") && parser.getEventType() == XmlPullParser.START_TAG) {
                            // An empty "code" leaves that day's wind text without a bracketed
                            // direction below.
                            windDirection.add(parser.getAttributeValue(null, "code"));
                        }
                        else if (parser.getName().equals("windSpeed") && parser.getEventType() == XmlPullParser.START_TAG) {
                            // Speed comes from the "mps" attribute, followed by the same unit
                            // string as in the current parser.
                            wind.add(parser.getAttributeValue(null, "name") + " " + parser.getAttributeValue(null, "mps") + " " + context.getResources().getString(R.string.value_speed));
                        }
                        else if (parser.getName().equals("temperature") && parser.getEventType() == XmlPullParser.START_TAG) {
                            // temperature and temperature_day both take the "day" attribute, so
                            // "temperature_i" and "temperature_day_i" always hold the same value.
                            temperature.add(parser.getAttributeValue(null, "day"));
                            temperature_day.add(parser.getAttributeValue(null, "day"));
                            temperature_eve.add(parser.getAttributeValue(null, "eve"));
                            temperature_morn.add(parser.getAttributeValue(null, "morn"));
                            temperature_night.add(parser.getAttributeValue(null, "night"));
                        }
                        else if (parser.getName().equals("pressure") && parser.getEventType() == XmlPullParser.START_TAG) {
                            pressure.add(parser.getAttributeValue(null, "value"));
                        }
                        else if (parser.getName().equals("humidity") && parser.getEventType() == XmlPullParser.START_TAG) {
                            humidity.add(parser.getAttributeValue(null, "value") + " %");
                        }


                        event = parser.nextTag();
                    }
                    while(!(parser.getName().equals("time") && parser.getEventType()==XmlPullParser.END_TAG));
                }

                // if this event is TEXT, if this event is a country => write to variable "flag" name of the country
                // Any text but blanks, so that names such as "Zürich" or "Aix-en-Provence" are taken too
                if ((event == XmlPullParser.TEXT) && (parser.getText() != null) && (!parser.getText().trim().isEmpty())) {
                    // These are separate checks rather than else-if, so one text event fills both
                    // values if both markers are pending.
                    if (city.equals("name")) {
                        city = parser.getText();
                    }
                    if (flag.equals("country")) {
                        // Same flag form as the current parser. The city text, by contrast, is
                        // stored as is, including any surrounding whitespace.
                        flag = parser.getText().toLowerCase(Locale.getDefault()).replace(" ", "_");
                    }
                }

                event = parser.next();
            }
            // A stream cut off between two days also ends the document, with its elements left open
            if (parser.getDepth() > 0) {
                throw new XmlPullParserException("Unexpected end of the forecast", parser, null);
            }
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.i("=XmlPullParserException=", "EXCEPTION: " + e);
            // A cut or broken forecast fails the fetch rather than giving part of the days
            throw new IllegalStateException(e);
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.i("=IOException=", "EXCEPTION");
            throw new IllegalStateException(e);
        }



        // Compose all params to hashmap
        HashMap<String, String> mHashMap = new HashMap<String, String>(day.size());
        // "newDaysCount" holds day.size() as decimal text. Per-day keys run from suffix 0 to
        // newDaysCount - 1, so three days give "day_0" to "day_2".
        mHashMap.put("newDaysCount", (day.size() + ""));
        mHashMap.put("city", city);
        mHashMap.put("flag", flag);
        for(int i = 0; i < day.size(); i++) {
            mHashMap.put("day_" + i, day.get(i));
            mHashMap.put("temperature_" + i, temperature.get(i));
            mHashMap.put("temperature_day_" + i, temperature_day.get(i));
            mHashMap.put("temperature_morn_" + i, temperature_morn.get(i));
            mHashMap.put("temperature_eve_" + i, temperature_eve.get(i));
            mHashMap.put("temperature_night_" + i, temperature_night.get(i));
            mHashMap.put("cloudiness_" + i, cloudiness.get(i));
            mHashMap.put("icon_" + i, icon.get(i));
            if(!windDirection.get(i).equals("")) {
                // The direction code is appended in brackets, so a wind text ending in the unit
                // plus code "NE" ends in " (NE)".
                mHashMap.put("wind_" + i, wind.get(i) + " (" + windDirection.get(i) + ")");
            }
                else {
                mHashMap.put("wind_" + i, wind.get(i));
            }
            mHashMap.put("pressure_" + i, pressure.get(i));
            mHashMap.put("humidity_" + i, humidity.get(i));
        }

        return mHashMap;
    }


}
