/*
 * Refreshes one weather home-screen widget with current conditions, fetched off the main thread.
 * The caller passes the context, widget manager and widget id through setContext before execute.
 * onPreExecute displays an updating message, and doInBackground requests and parses the XML into
 * the string fields. onPostExecute stores those fields under weather-widget preference keys, or
 * reads cached ones back after a failure, and then pushes the view. Taps on the widget refresh it
 * or open the app.
 */
package com.cymelio.weather.util.asynctask;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.cymelio.weather.R;
import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.util.Converters;
import com.cymelio.weather.util.Translators;
import com.cymelio.weather.util.XMLParser;
import com.cymelio.weather.view.widget.WeatherWidget;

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

public class RefreshWeatherWidgetAsyncTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Shared by all instances because it is static; only the first context passed to setContext is
     * kept.
     */
    static Context context;

    RemoteViews widgetView;
    int widgetID;
    AppWidgetManager appWidgetManager;
    /**
     * Filled in doInBackground and consumed in onPostExecute; AsyncTask publishes the background
     * writes to the main thread.
     */
    String city, flag, temperature, cloudiness, icon, lastupdate, lastupdateExtended, exception;

    /**
     * The query parameters are appended to this base in doInBackground.
     */
    final static String URL = "http://api.openweathermap.org/data/2.5/weather?APPID=YOUR_OPENWEATHERMAP_APPID&q=";

    public RefreshWeatherWidgetAsyncTask() {
    }

    /**
     * Must be called before execute, because onPreExecute uses context and appWidgetManager at
     * once.
     */
    public void setContext(Context mcontext, AppWidgetManager appWidgetManager, int widgetID) {
        if (context == null)
            context = mcontext;
        this.widgetID = widgetID;
        this.appWidgetManager = appWidgetManager;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows a view from the weather layout whose only set text is the updating message,
        // replacing the widget while the request runs.
        widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_weather);
        widgetView.setTextViewText(R.id.lastupdateTextView, context.getResources().getString(R.string.widget_update));
        appWidgetManager.updateAppWidget(widgetID, widgetView);
    }

    @Override
    protected Boolean doInBackground(String... params) {

        String city_param = "", units_param = "", lang_param = "";

        // Three positional params, city, units and language, are expected; an empty call leaves
        // all three blank.
        if (params.length > 0) {
            city_param = params[0];
            units_param = params[1];
            lang_param = params[2];
        }

        // No encoding is applied. For example, Paris, imperial and fr add
        // Paris&mode=xml&units=imperial&lang=fr to the base.
        String url = URL + city_param + "&mode=xml&units=" + units_param + "&lang=" + lang_param;

        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);
            HttpResponse response = httpclient.execute(request);

            InputStream inputStream = response.getEntity().getContent();

            // XMLParser reads the icon set from MainActivity, which the widget's process may not have started
            MainActivity.iconsPref = PreferenceManager.getDefaultSharedPreferences(context).getString("iconsListPreference", "ic_");
            XMLParser mXMLParser = new XMLParser(context);
            HashMap<String, String> mHashMap = mXMLParser.currentWeatherXMLParser(inputStream);
            inputStream.close();


            city = mHashMap.get("city");
            flag = mHashMap.get("flag");
            temperature = mHashMap.get("temperature");
            cloudiness = mHashMap.get("cloudiness");
            icon = mHashMap.get("icon");

            SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Any language preference other than en, including an unset one, swaps in the stored
            // city preference, which may be empty.
            String locale = mSharedPreferences.getString("langListPreference", "");
            if (!locale.equals("en"))
                city = mSharedPreferences.getString("city", "");

            // The quoted resource text stays literal in the pattern, producing for example 12
            // July, that text, then 9:05.
            SimpleDateFormat simpleDateNameFormat = new SimpleDateFormat("d MMMM '" + context.getResources().getString(R.string.lastupdate_on) + "' H:mm", Locale.getDefault());
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            lastupdate = simpleDateNameFormat.format(calendar.getTime());

            String unitOfTemperature = mSharedPreferences.getString("unitsListPreference", "celsius");
            // Converts only a present temperature, using the units preference, which defaults to
            // celsius.
            if (temperature != null)
                temperature = Converters.temperatureConverter(temperature, unitOfTemperature);

                // Independent of the temperature check above. Capitalizes the first letter,
                // turning light rain into Light rain. An empty string throws here, and the generic
                // catch converts that into false.
                if (cloudiness != null && city != null) {
                    cloudiness = cloudiness.substring(0, 1).toUpperCase(Locale.getDefault()) + cloudiness.substring(1);
                    city = city.substring(0, 1).toUpperCase(Locale.getDefault()) + city.substring(1);
                }

            if (cloudiness != null) {
                // The capitalized description is what the translator receives.
                cloudiness = Translators.cloudinessTranslator(cloudiness, context);
            }

            // Success is recorded as the literal NULL; failures store the exception text.
            exception = "NULL";
            return true;

        } catch (HttpHostConnectException mHttpHostConnectException) {
            exception = mHttpHostConnectException.toString();
            return false;

        } catch (UnknownHostException mUnknownHostException) {
            exception = mUnknownHostException.toString();
            return false;

        } catch (IOException mIOException) {
            exception = mIOException.toString();
            return false;

        } catch(IllegalStateException mIllegalStateException) {
            exception = mIllegalStateException.toString();
            return false;

        } catch(ArrayIndexOutOfBoundsException mArrayIndexOutOfBoundsException) {
            exception = mArrayIndexOutOfBoundsException.toString();
            return false;

        } catch (Exception mException) {
            exception = mException.toString();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // A successful fetch is saved under weather-widget keys with a synchronous commit.
        if (result) {
            mSharedPreferences.edit()
                    .putString("flagWeatherWidget", flag)
                    .putString("cityWeatherWidget", city)
                    .putString("lastupdateWeatherWidget", lastupdate)
                    .putString("temperatureWeatherWidget", temperature)
                    .putString("cloudinessWeatherWidget", cloudiness)
                    .putString("iconWeatherWidget", icon)
                    .commit();

        }
        else if (mSharedPreferences.contains("flagWeatherWidget")) {
            // Failure with an existing weather-widget cache, detected by its flag key, restores
            // this widget's last values.
            flag = mSharedPreferences.getString("flagWeatherWidget", "");
            city = mSharedPreferences.getString("cityWeatherWidget", "");
            lastupdate = mSharedPreferences.getString("lastupdateWeatherWidget", "");
            temperature = mSharedPreferences.getString("temperatureWeatherWidget", "");
            cloudiness = mSharedPreferences.getString("cloudinessWeatherWidget", "");
            icon = mSharedPreferences.getString("iconWeatherWidget", "");
        }
        else {
            // Without a widget cache, the app's general saved keys are used, with empty defaults.
            flag = mSharedPreferences.getString("flag", "");
            city = mSharedPreferences.getString("city", "");
            lastupdate = mSharedPreferences.getString("lastupdate", "");
            temperature = mSharedPreferences.getString("temperature", "");
            cloudiness = mSharedPreferences.getString("cloudiness", "");
            icon = mSharedPreferences.getString("icon", "");
        }


        widgetView.setTextViewText(R.id.cityTextView, city);
        // The flag and icon names become drawable resource URIs in this package.
        widgetView.setImageViewUri(R.id.flagImageView, Uri.parse("android.resource://com.cymelio.weather/drawable/" + flag));
        widgetView.setTextViewText(R.id.temperatureTextView, temperature);
        widgetView.setTextViewText(R.id.cloudinessTextView, cloudiness);
        widgetView.setImageViewUri(R.id.weatherImageView, Uri.parse("android.resource://com.cymelio.weather/drawable/" + icon));
        widgetView.setTextViewText(R.id.lastupdateTextView, lastupdate);

        //pending intent to update data
        Intent updateIntent = new Intent(context, WeatherWidget.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetID});
        // The widget id doubles as request code, which keeps each widget's PendingIntent and its
        // ids extra separate.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, widgetID, updateIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.refreshImageButton, mPendingIntent);

        //pending intent to open weather app
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetID});
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, widgetID, openIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.weatherImageView, openPendingIntent);

        // Replaces the updating placeholder with the filled-in view and its tap handlers.
        appWidgetManager.updateAppWidget(widgetID, widgetView);
    }
}
