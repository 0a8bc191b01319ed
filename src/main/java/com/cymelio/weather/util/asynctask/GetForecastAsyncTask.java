/*
 * Downloads a multi-day forecast as XML over HTTP, turns it into per-day display strings and fills
 * the forecast fragment's static views with them. onPreExecute runs on the UI thread: it clears
 * the day list and sizes every per-day array from MainActivity.days_count. doInBackground then
 * downloads the data, parses it through XMLParser into a key map, and converts and translates the
 * values into the static fields. onPostExecute reads those fields back to set texts, icons and
 * animations, or reports the stored exception text. setContext must be called before execute,
 * because parsing, resource lookups and animations all use the static context.
 */
package com.cymelio.weather.util.asynctask;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.cymelio.weather.R;
import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.fragment.ForecastFragment;
import com.cymelio.weather.util.Converters;
import com.cymelio.weather.util.ExceptionsCatcher;
import com.cymelio.weather.util.Translators;
import com.cymelio.weather.util.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetForecastAsyncTask extends AsyncTask<String, Integer, Boolean> {

    /**
     * Base address; doInBackground appends the city right after q=, then the mode, units, cnt and
     * lang parameters.
     */
    private static final String URL = "http://api.openweathermap.org/data/2.5/forecast/daily?APPID="
            + "YOUR_APP_ID" + "&q=";

    /**
     * Only the first non-null context passed to setContext is kept; later calls change nothing.
     */
    private static Context context;

    /**
     * Starts as MainActivity.days_count in onPreExecute and is replaced by the parser's
     * "newDaysCount" after a successful parse. Both loops use it, while the arrays keep the size
     * given in onPreExecute.
     */
    public static int days_count;

    /**
     * exception is "NULL" after a successful run and the caught exception's toString() after a
     * failed one.
     */
    public static String city, flag, exception;
    /**
     * Parallel arrays indexed by day: index i in every array describes the same day.
     */
    public static String[] day, temperature, temperature_day, temperature_morn, temperature_eve,
                           temperature_night, wind, humidity, pressure, cloudiness, icon;

    public static void setContext(Context mcontext) {
        if (context == null) context = mcontext;
    }

    @Override
    protected void onPreExecute() {
        // Detaches the old day tables, so the list is empty while the request runs; the null check
        // covers a layout that has not been built yet.
        if (ForecastFragment.forecastLinearLayout != null) {
            ForecastFragment.forecastLinearLayout.removeAllViews();
        }

        days_count = MainActivity.days_count;

        // Arrays are reallocated on every run, so no entries linger from an earlier, longer
        // forecast.
        day = new String[days_count];
        temperature = new String[days_count];
        wind = new String[days_count];
        cloudiness = new String[days_count];
        pressure = new String[days_count];
        humidity = new String[days_count];
        icon = new String[days_count];
        temperature_morn = new String[days_count];
        temperature_day = new String[days_count];
        temperature_eve = new String[days_count];
        temperature_night = new String[days_count];
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String city_param = "", units_param = "", lang_param = "", days_param = "";
        // Expected order is city, units, language, day count; with no params all four stay empty
        // strings.
        if (params.length > 0) {
            city_param = params[0];
            units_param = params[1];
            lang_param = params[2];
            days_param = params[3];
        }

        // For example, params "London", "metric", "en", "7" give
        // ...&q=London&mode=xml&units=metric&cnt=7&lang=en.
        String url = URL + city_param + "&mode=xml&units=" + units_param +
                "&cnt=" + days_param + "&lang=" + lang_param;

        InputStream inputStream;
        XMLParser mXMLParser;

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);
            HttpResponse response = httpclient.execute(request);

            inputStream = response.getEntity().getContent();
            mXMLParser = new XMLParser(context);

            // The parser returns a flat map whose per-day keys carry the day index as a suffix,
            // such as "temperature_0".
            HashMap<String, String> mHashMap = mXMLParser.forecastXMLParser(inputStream, days_count);

            inputStream.close();

            // The count reported by the parser bounds the loop below. A missing key makes parseInt
            // throw, and the generic catch turns that into a failed result.
            days_count = Integer.parseInt(mHashMap.get("newDaysCount"));

            city = mHashMap.get("city");

            // For any language other than English, the displayed city comes from
            // MainActivity.currentCity instead of the response.
            if (!MainActivity.langPref.equals("en")) {
                city = MainActivity.currentCity;
            }

            flag = mHashMap.get("flag");

            for (int i = 0; i < days_count; i++) {
                day[i] = mHashMap.get("day_" + i);
                temperature[i] = mHashMap.get("temperature_" + i);

                temperature_day[i] = mHashMap.get("temperature_day_" + i);
                temperature_morn[i] = mHashMap.get("temperature_morn_" + i);
                temperature_eve[i] = mHashMap.get("temperature_eve_" + i);
                temperature_night[i] = mHashMap.get("temperature_night_" + i);

                cloudiness[i] = mHashMap.get("cloudiness_" + i);
                icon[i] = mHashMap.get("icon_" + i);

                wind[i] = mHashMap.get("wind_" + i);
                pressure[i] = mHashMap.get("pressure_" + i);
                humidity[i] = mHashMap.get("humidity_" + i);

                // Each conversion is guarded by a null check, so a key missing from the map leaves
                // that entry null instead of failing the whole run.
                if (pressure[i] != null) {
                    pressure[i] = Converters.pressureConverter(pressure[i]) + " " +
                                  context.getResources().getString(R.string.value_pressure);
                }

                if (day[i] != null) day[i] = Converters.dateConverter(day[i]);

                // All five temperatures are converted together only when every one is present;
                // otherwise all keep their raw parsed values.
                if (temperature[i] != null && temperature_morn[i] != null &&
                    temperature_day[i] != null && temperature_eve[i] != null &&
                    temperature_night[i] != null) {
                    temperature[i] = Converters.temperatureConverter(temperature[i],
                                                                     MainActivity.unitOfTemperature);
                    temperature_morn[i] = Converters.temperatureConverter(temperature_morn[i],
                                              MainActivity.unitOfTemperature);
                    temperature_day[i] = Converters.temperatureConverter(temperature_day[i],
                                             MainActivity.unitOfTemperature);
                    temperature_eve[i] = Converters.temperatureConverter(temperature_eve[i],
                                             MainActivity.unitOfTemperature);
                    temperature_night[i] = Converters.temperatureConverter(temperature_night[i],
                                               MainActivity.unitOfTemperature);
                }

                // Upper-cases the first character. City is re-capitalized on every day, which has
                // no further effect after the first. An empty string would throw, and the generic
                // catch turns that into a failed result.
                if (cloudiness[i] != null && city != null) {
                    cloudiness[i] = cloudiness[i].substring(0, 1).toUpperCase(Locale.getDefault()) +
                            cloudiness[i].substring(1);
                    city = city.substring(0, 1).toUpperCase(Locale.getDefault()) +
                            city.substring(1);
                }

                // Translation happens only when both wind and cloudiness are present; otherwise
                // both keep their untranslated text.
                if (cloudiness[i] != null && wind[i] != null) {
                    wind[i] = Translators.windTranslator(wind[i], context);
                    cloudiness[i] = Translators.cloudinessTranslator(cloudiness[i], context);
                }

                // Trimmed after translation, so the trim also applies to the translated text.
                if (wind[i] != null) wind[i] = wind[i].trim();
            }

            exception = "NULL";

            return true;
        } catch (HttpHostConnectException e) {
            exception = e.toString();
            return false;
        } catch (UnknownHostException e) {
            exception = e.toString();
            return false;
        } catch (IOException e) {
            exception = e.toString();
            return false;
        } catch (IllegalStateException e) {
            exception = e.toString();
            return false;
        } catch (ArrayIndexOutOfBoundsException e) {
            exception = e.toString();
            return false;
        } catch (Exception e) {
            exception = e.toString();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Stops the pull-to-refresh spinner whatever the result.
        ForecastFragment.mSwipeRefreshLayout.getSwipeRefreshLayout().setRefreshing(false);
        // The content hidden behind the progress bar at an auto refresh shows again
        ForecastFragment.loadForecasProgressBar.setVisibility(View.GONE);
        ForecastFragment.forecastRelativeLayout.setVisibility(View.VISIBLE);

        // Cleared again because the day tables are re-added below, and a view that already has a
        // parent cannot be added a second time.
        if (ForecastFragment.forecastLinearLayout != null) {
            ForecastFragment.forecastLinearLayout.removeAllViews();
        }

        if (result) {
            // The container's hit rectangle is later compared with each day table's rectangle to
            // find the days on screen.
            Rect forecastRect = new Rect();
            ForecastFragment.forecastRelativeLayout.getHitRect(forecastRect);
            Rect dayRect = new Rect();

            ForecastFragment.headerTableRow.clearAnimation();
            Animation fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha);
            ForecastFragment.headerTableRow.startAnimation(fadeAnimation);

            // The flag name from the parser selects a drawable through an android.resource URI.
            Uri path = Uri.parse("android.resource://com.cymelio.weather/drawable/" + flag);

            ForecastFragment.cityTextView.setText(city);
            ForecastFragment.flagImageView.setImageURI(path);

            for (int i = 0; i < days_count; i++) {
                ForecastFragment.dayTextView[i].setText(day[i]);

                ForecastFragment.temperatureTextView[i].setText(temperature[i]);
                ForecastFragment.temperatureMornTextView[i].setText(temperature_morn[i]);
                ForecastFragment.temperatureDayTextView[i].setText(temperature_day[i]);
                ForecastFragment.temperatureEveTextView[i].setText(temperature_eve[i]);
                ForecastFragment.temperatureNightTextView[i].setText(temperature_night[i]);

                ForecastFragment.windTextView[i].setText(wind[i]);
                ForecastFragment.cloudinessTextView[i].setText(cloudiness[i]);
                ForecastFragment.pressureTextView[i].setText(pressure[i]);
                ForecastFragment.humidityTextView[i].setText(humidity[i]);

                path = Uri.parse("android.resource://com.cymelio.weather/drawable/" + icon[i]);
                ForecastFragment.weatherImageView[i].setImageURI(path);

                ForecastFragment.forecastLinearLayout.addView(ForecastFragment.dayTableLayout[i]);

                // Only animate the days that are visible in the forecast area
                ForecastFragment.dayTableLayout[i].getHitRect(dayRect);
                // intersect also changes dayRect, but getHitRect refills it on every pass. The
                // offset staggers the slide-in by 150 ms per day, so day 3 starts 450 ms after day
                // 0.
                if (dayRect.intersect(forecastRect)) {
                    Animation slideAnimation = AnimationUtils.loadAnimation(context, R.anim.slide);
                    slideAnimation.setStartOffset(i * 150);
                    ForecastFragment.dayTableLayout[i].startAnimation(slideAnimation);
                }
            }
        } else {
            // On failure the day tables are re-attached with whatever their views already show, so
            // the list is not left empty.
            for (int i = 0; i < days_count; i++) {
                ForecastFragment.forecastLinearLayout.addView(ForecastFragment.dayTableLayout[i]);
            }

            // The toast, prefixed "Forecast - ", is shown only when addExceptionsCatcher returns
            // false.
            if (!ExceptionsCatcher.addExceptionsCatcher(context, exception)) {
                Toast.makeText(context, "Forecast - " + exception, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
