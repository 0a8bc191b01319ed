/*
 * Refreshes one clock home-screen widget with current weather, fetched in the background.
 * setContext supplies the context, widget manager and widget id, and it must be called before
 * execute. onPreExecute shows an updating message, and doInBackground fetches and parses the XML
 * response into the string fields. onPostExecute then caches those fields in default shared
 * preferences, or restores cached ones, and pushes the final view. After a failure the widget
 * shows the values last cached for this widget, or else the app's general saved values. Taps
 * refresh the widget, open the app, or open a launcher activity from the time text.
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
import com.cymelio.weather.view.widget.ClockWidget;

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

public class RefreshClockWidgetAsyncTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Static, so every instance of this task shares it; setContext stores only the first context
     * it receives and ignores later ones.
     */
    static Context context;

    RemoteViews widgetView;
    int widgetID;
    AppWidgetManager appWidgetManager;
    /**
     * doInBackground writes these and onPostExecute reads them; AsyncTask makes the background
     * writes visible on the main thread.
     */
    String city, flag, temperature, cloudiness, icon, lastupdate, lastupdateExtended, exception;

    /**
     * Base request URL; doInBackground appends the city, mode, units and language query
     * parameters.
     */
    final static String URL = "http://api.openweathermap.org/data/2.5/weather?APPID=YOUR_OPENWEATHERMAP_APPID&q=";

    public RefreshClockWidgetAsyncTask() {
    }

    /**
     * Must run before execute, because onPreExecute dereferences both context and
     * appWidgetManager.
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
        // Builds a fresh view from the clock layout with only the last-update text set to the
        // updating message, and shows it while the request runs.
        widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
        widgetView.setTextViewText(R.id.lastupdateTextView, context.getResources().getString(R.string.widget_update));
        appWidgetManager.updateAppWidget(widgetID, widgetView);
    }

    @Override
    protected Boolean doInBackground(String... params) {

        String city_param = "", units_param = "", lang_param = "";

        // Params are read by position as city, units and language; with no params all three stay
        // empty, and any non-empty call needs three entries.
        if (params.length > 0) {
            city_param = params[0];
            units_param = params[1];
            lang_param = params[2];
        }

        // Values are appended as given. For example, city London, units metric and lang en add
        // London&mode=xml&units=metric&lang=en after the base URL.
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

            // When the language preference is anything other than en, including unset, the stored
            // city preference replaces the parsed city name, defaulting to an empty string.
            String locale = mSharedPreferences.getString("langListPreference", "");
            if (!locale.equals("en"))
                city = mSharedPreferences.getString("city", "");

            // The resource text is quoted, so SimpleDateFormat treats it literally, giving for
            // example 5 March, then that text, then 14:07.
            SimpleDateFormat simpleDateNameFormat = new SimpleDateFormat("d MMMM '" + context.getResources().getString(R.string.lastupdate_on) + "' H:mm", Locale.getDefault());
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            lastupdate = simpleDateNameFormat.format(calendar.getTime());

            String unitOfTemperature = mSharedPreferences.getString("unitsListPreference", "celsius");
            // Converts using the units preference, which defaults to celsius; a missing
            // temperature stays null.
            if (temperature != null)
                temperature = Converters.temperatureConverter(temperature, unitOfTemperature);

                // Runs whether or not temperature was null. Upper-cases the first character, so
                // clear sky becomes Clear sky. An empty cloudiness or city throws, and the last
                // catch turns that into a false result.
                if (cloudiness != null && city != null) {
                    cloudiness = cloudiness.substring(0, 1).toUpperCase(Locale.getDefault()) + cloudiness.substring(1);
                    city = city.substring(0, 1).toUpperCase(Locale.getDefault()) + city.substring(1);
                }

            if (cloudiness != null) {
                // Translation happens after capitalization, so the translator receives the
                // capitalized description.
                cloudiness = Translators.cloudinessTranslator(cloudiness, context);
            }

            // The literal NULL marks success; each catch below stores the exception text instead.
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

        // On success the fresh values are cached under clock-widget keys; commit writes
        // synchronously before the view is built.
        if (result) {
            mSharedPreferences.edit()
                    .putString("flagClockWidget", flag)
                    .putString("cityClockWidget", city)
                    .putString("lastupdateClockWidget", lastupdate)
                    .putString("temperatureClockWidget", temperature)
                    .putString("cloudinessClockWidget", cloudiness)
                    .putString("iconClockWidget", icon)
                    .commit();

        }
        else if (mSharedPreferences.contains("flagClockWidget")) {
            // Reached only on failure; the presence of the clock flag key decides that this widget
            // has a cache to fall back on.
            flag = mSharedPreferences.getString("flagClockWidget", "");
            city = mSharedPreferences.getString("cityClockWidget", "");
            lastupdate = mSharedPreferences.getString("lastupdateClockWidget", "");
            temperature = mSharedPreferences.getString("temperatureClockWidget", "");
            cloudiness = mSharedPreferences.getString("cloudinessClockWidget", "");
            icon = mSharedPreferences.getString("iconClockWidget", "");
        }
        else {
            // With no widget cache yet, values come from the app's general keys, each defaulting
            // to empty.
            flag = mSharedPreferences.getString("flag", "");
            city = mSharedPreferences.getString("city", "");
            lastupdate = mSharedPreferences.getString("lastupdate", "");
            temperature = mSharedPreferences.getString("temperature", "");
            cloudiness = mSharedPreferences.getString("cloudiness", "");
            icon = mSharedPreferences.getString("icon", "");
        }


        widgetView.setTextViewText(R.id.cityTextView, city);
        // The flag and icon names are appended to this package's drawable resource URI path.
        widgetView.setImageViewUri(R.id.flagImageView, Uri.parse("android.resource://com.cymelio.weather/drawable/" + flag));
        widgetView.setTextViewText(R.id.temperatureTextView, temperature);
        widgetView.setTextViewText(R.id.cloudinessTextView, cloudiness);
        widgetView.setImageViewUri(R.id.weatherImageView, Uri.parse("android.resource://com.cymelio.weather/drawable/" + icon));
        widgetView.setTextViewText(R.id.lastupdateTextView, lastupdate);

        //pending intent to update data
        Intent updateIntent = new Intent(context, ClockWidget.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetID});
        // Using the widget id as request code gives each widget its own PendingIntent, so one
        // widget's ids extra is not reused for another; flags 0 reuse an existing matching intent
        // as is.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(context, widgetID, updateIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.refreshImageButton, mPendingIntent);

        //pending intent to open weather app
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetID});
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, widgetID, openIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.weatherImageView, openPendingIntent);

        //pending intent to launch an app from the time view
        Intent clockIntent = new Intent(Intent.ACTION_MAIN);
        clockIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        clockIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetID});
        PendingIntent clockPendingIntent = PendingIntent.getActivity(context, widgetID, clockIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.timeTextView, clockPendingIntent);

        // Replaces the placeholder pushed by onPreExecute with the complete view and its click
        // handlers.
        appWidgetManager.updateAppWidget(widgetID, widgetView);
    }
}
