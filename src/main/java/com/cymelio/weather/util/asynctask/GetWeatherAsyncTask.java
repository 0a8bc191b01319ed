/*
 * Fetches the current weather for one city as XML over HTTP and fills the current-weather
 * fragment, the wind compass and the map marker with the results. doInBackground runs on a worker
 * thread: it parses the response through XMLParser.currentWeatherXMLParser and converts the values
 * into public static string fields. onPostExecute runs on the UI thread, reads those fields back
 * to update the views, or reports the stored exception text. setContext must be called before
 * execute, since parsing, resource lookups and animations depend on the static context.
 */
package com.cymelio.weather.util.asynctask;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.cymelio.weather.R;
import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.fragment.CurrentWeatherFragment;
import com.cymelio.weather.fragment.WeatherMapFragment;
import com.cymelio.weather.util.Converters;
import com.cymelio.weather.util.ExceptionsCatcher;
import com.cymelio.weather.util.Translators;
import com.cymelio.weather.util.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetWeatherAsyncTask extends AsyncTask<String, Integer, Boolean> {
    /**
     * Base address; the city follows q= directly, then the mode, units and lang parameters, with
     * no day count.
     */
    public static final String URL = "http://api.openweathermap.org/data/2.5/weather?APPID="
            + "YOUR_APP_ID" + "&q=";

    /**
     * Set once by setContext; later calls with another context are ignored.
     */
    public static Context context;

    /**
     * After a run these hold display-ready strings. latitude and longitude stay as text and are
     * parsed only when the marker is placed.
     */
    public static String city, flag, exception, lastupdate, lastupdateExtended, sunrise, sunset,
                         latitude, longitude;
    public static String temperature, wind, cloudiness, pressure, humidity;
    public static String windDirection, icon;

    public static void setContext(Context mcontext) {
        if (context == null) context = mcontext;
    }

    /**
     * Nothing to prepare: unlike the forecast task, this one holds single values, not per-day
     * arrays.
     */
    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Boolean doInBackground(String... params) {
        String city_param = "", units_param = "", lang_param = "";
        // Expected order is city, units, language; with no params each stays an empty string.
        if (params.length > 0) {
            city_param = params[0];
            units_param = params[1];
            lang_param = params[2];
        }

        // For example, "Paris", "imperial", "fr" gives
        // ...&q=Paris&mode=xml&units=imperial&lang=fr.
        String url = URL + city_param + "&mode=xml&units=" + units_param + "&lang=" + lang_param;

        InputStream inputStream;
        XMLParser mXMLParser;

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);
            HttpResponse response = httpclient.execute(request);

            inputStream = response.getEntity().getContent();
            mXMLParser = new XMLParser(context);

            // Keys here carry no index suffix, because there is a single observation.
            HashMap<String, String> mHashMap = mXMLParser.currentWeatherXMLParser(inputStream);

            inputStream.close();

            city = mHashMap.get("city");
            flag = mHashMap.get("flag");
            temperature = mHashMap.get("temperature");
            cloudiness = mHashMap.get("cloudiness");
            icon = mHashMap.get("icon");
            wind = mHashMap.get("wind");
            windDirection = mHashMap.get("windDirection");
            pressure = mHashMap.get("pressure");
            humidity = mHashMap.get("humidity");
            sunrise = mHashMap.get("sunrise");
            sunset = mHashMap.get("sunset");
            latitude = mHashMap.get("latitude");
            longitude = mHashMap.get("longitude");

            if (!MainActivity.langPref.equals("en")) {
                city = MainActivity.currentCity;
            }

            // The quotes make the localized resource text a literal inside the pattern. The result
            // looks like "5 March <text> 14:07".
            SimpleDateFormat simpleMonthNameFormat = new SimpleDateFormat("d MMMM '" +
                    context.getResources().getString(R.string.lastupdate_on) + "' H:mm",
                    Locale.getDefault());
            // The timestamp is the device's clock at fetch time, not a time taken from the
            // response.
            lastupdate = simpleMonthNameFormat.format(Calendar.getInstance(Locale.getDefault()).
                         getTime());

            if (lastupdate != null) {
                lastupdateExtended = Converters.lastupdateConverter(lastupdate, context);
            }

            // Both times are converted together, or both are left raw.
            if (sunrise != null && sunset != null) {
                sunrise = Converters.timeZoneConverter(sunrise);
                sunset = Converters.timeZoneConverter(sunset);
            }

            // The converted number is followed by a space and the localized pressure unit.
            if (pressure != null) {
                pressure = Converters.pressureConverter(pressure) + " " +
                        context.getResources().getString(R.string.value_pressure);
            }

            if (temperature != null)
                temperature = Converters.temperatureConverter(temperature,
                              MainActivity.unitOfTemperature);

            // Upper-cases the first character of both strings. An empty string would throw, and
            // the generic catch turns that into a failed result.
            if (cloudiness != null && city != null) {
                cloudiness = cloudiness.substring(0, 1).toUpperCase(Locale.getDefault()) +
                        cloudiness.substring(1);
                city = city.substring(0, 1).toUpperCase(Locale.getDefault()) +
                        city.substring(1);
            }

            // Translation happens only when both values are present; otherwise both keep the
            // parsed text.
            if (wind != null && cloudiness != null) {
                wind = Translators.windTranslator(wind, context);
                cloudiness = Translators.cloudinessTranslator(cloudiness, context);
            }

            if (wind != null) wind = wind.trim();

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
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        // Stops the refresh spinner on success and on failure alike.
        CurrentWeatherFragment.mSwipeRefreshLayout.getSwipeRefreshLayout().setRefreshing(false);
        // The content hidden behind the progress bar at an auto refresh shows again
        CurrentWeatherFragment.loadWeatherProgressBar.setVisibility(View.GONE);
        CurrentWeatherFragment.currentWeatherRoot.setVisibility(View.VISIBLE);

        if (result) {
            // Turn the reported direction into the direction the wind blows to. Calm weather can
            // come without a direction: 180 turns to 0 below, the compass's resting position.
            int windDirectionValue = windDirection.equals("") ? 180 : Integer.parseInt(windDirection);

            // Adds or subtracts half a turn: 270 becomes 90 and 45 becomes 225, so an input of 0
            // to 359 stays in that range.
            if (windDirectionValue >= 180) {
                windDirectionValue -= 180;
            } else {
                windDirectionValue += 180;
            }

            // Written back, so after a successful run the field holds the turned direction and not
            // the reported one.
            windDirection = String.valueOf(windDirectionValue);

            CurrentWeatherFragment.animateCompass (windDirectionValue);

            Animation fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha);
            CurrentWeatherFragment.currentWeatherTableLayout.clearAnimation();
            CurrentWeatherFragment.currentWeatherTableLayout.startAnimation(fadeAnimation);

            // Both coordinates must be non-null and non-empty before parsing, since parseDouble
            // throws on an empty string.
            if (latitude != null && longitude != null) {
                if (!latitude.equals("") && !longitude.equals("")) {
                    WeatherMapFragment.setMarker(Double.parseDouble(latitude),
                                                 Double.parseDouble(longitude));
                }
            }

            // The flag name selects a drawable through an android.resource URI; the weather icon
            // below is loaded the same way.
            Uri path = Uri.parse("android.resource://com.cymelio.weather/drawable/" + flag);
            CurrentWeatherFragment.flagImageView.setImageURI(path);

            CurrentWeatherFragment.cityTextView.setText(city);
            // Shows the converted text from Converters.lastupdateConverter, not the raw formatted
            // timestamp.
            CurrentWeatherFragment.lastupdateTextView.setText(lastupdateExtended);

            CurrentWeatherFragment.temperatureTextView.setText(temperature);

            CurrentWeatherFragment.windTextView.setText(wind);
            CurrentWeatherFragment.cloudinessTextView.setText(cloudiness);
            CurrentWeatherFragment.pressureTextView.setText(pressure);
            CurrentWeatherFragment.humidityTextView.setText(humidity);
            CurrentWeatherFragment.sunriseTextView.setText(sunrise);
            CurrentWeatherFragment.sunsetTextView.setText(sunset);

            path = Uri.parse("android.resource://com.cymelio.weather/drawable/" + icon);
            CurrentWeatherFragment.weatherImageView.setImageURI(path);
        } else {
            // The toast, prefixed "Weather - ", appears only when addExceptionsCatcher returns
            // false.
            if (!ExceptionsCatcher.addExceptionsCatcher(context, exception)) {
                Toast.makeText(context, "Weather - " + exception, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
