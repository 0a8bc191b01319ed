/*
 * Home-screen widget provider that keeps a clock ticking and loads weather into the same layout.
 * Enabling the first instance schedules a repeating one-second alarm whose broadcast returns to
 * onReceive, which redraws time and date on every instance. Disabling the last instance cancels
 * that alarm through an identical PendingIntent. onUpdate, also reached from the widget's refresh
 * button, starts one RefreshClockWidgetAsyncTask per widget with city, units and language taken
 * from the default shared preferences.
 */
package com.cymelio.weather.view.widget;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.cymelio.weather.R;
import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.util.Converters;
import com.cymelio.weather.util.asynctask.RefreshClockWidgetAsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ClockWidget extends AppWidgetProvider {
	/**
	 * Custom broadcast action used both by the alarm intent and by the check in onReceive; ticks
	 * are recognized only while the two strings match.
	 */
	public static String CLOCK_WIDGET_UPDATE = "com.cymelio.weather.widget.CLOCK_WIDGET_UPDATE";
	/**
	 * Units value always sent to the refresh task; it is not read from preferences.
	 */
	final static String UNITS = "metric"; 

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTimeInMillis(System.currentTimeMillis());
        // The first tick fires one second from now and then every 1000 ms. AlarmManager.RTC does
        // not wake a sleeping device, so ticks wait until it is awake.
        currentTime.add(Calendar.SECOND, 1);
        alarmManager.setRepeating(AlarmManager.RTC, currentTime.getTimeInMillis(), 1000, createClockTickIntent(context));
    }
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int widgetID : appWidgetIds) {
			updateWidget(context, appWidgetManager, widgetID);
		}
	}

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Other actions, including the standard widget broadcasts, are dispatched by
        // super.onReceive to onUpdate, onEnabled and onDisabled.
        if(CLOCK_WIDGET_UPDATE.equals(intent.getAction())) {
            // The alarm broadcast carries no widget ids, so every placed instance of this provider
            // is looked up here.
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
            for (int appWidgetID: ids) {
                updateClock(context, appWidgetManager, appWidgetID);
            }
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The cancel matches the scheduled alarm because createClockTickIntent rebuilds an equal
        // PendingIntent, with the same action and request code 0; FLAG_UPDATE_CURRENT reuses that
        // one instead of adding another.
        alarmManager.cancel(createClockTickIntent(context));
    }
	
	private PendingIntent createClockTickIntent(Context context) {
		Intent intent = new Intent(CLOCK_WIDGET_UPDATE);
		return PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static void updateClock(Context context, AppWidgetManager appWidgetManager, int widgetID) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        final String date = (new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault())).format(calendar.getTime());
        // HH gives 24-hour time, for example 14:05. The date line is the full weekday, the day and
        // the full month name in the default locale.
        final String time = (new SimpleDateFormat("HH:mm", Locale.getDefault())).format(calendar.getTime());

        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_clock);

        widgetView.setTextViewText(R.id.timeTextView, time);
        widgetView.setTextViewText(R.id.dateTextView, date);

        /* Register an onClickListener */
        Intent refreshIntent = new Intent(context, ClockWidget.class);
        // Tapping refresh sends the standard update broadcast to this provider for this single
        // widget id, so onUpdate runs updateWidget for it alone.
        refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetID });
        // Using widgetID as the request code keeps each widget's PendingIntent distinct. With a
        // shared code and flag 0, the extras of whichever widget registered first would be reused
        // for all of them.
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, widgetID, refreshIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.refreshImageButton, refreshPendingIntent);

        /* Register an onClickListener */
        Intent weatherIntent = new Intent(context, MainActivity.class);
        weatherIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetID });
        PendingIntent weatherPendingIntent = PendingIntent.getActivity(context, widgetID, weatherIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.weatherImageView, weatherPendingIntent);

        /* Register an onClickListener */
        Intent clockIntent = new Intent(Intent.ACTION_MAIN);
        clockIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        clockIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{ widgetID });
        PendingIntent clockPendingIntent = PendingIntent.getActivity(context, widgetID, clockIntent, 0);
        widgetView.setOnClickPendingIntent(R.id.timeTextView, clockPendingIntent);

        // From Honeycomb on, partiallyUpdateAppWidget changes only the time, date and click
        // handlers, leaving in place the weather fields the refresh task wrote. Older releases
        // only support full updates, which replace the whole layout, so the weather fields are
        // refilled from preferences first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            appWidgetManager.partiallyUpdateAppWidget(widgetID, widgetView);
        } else {
            // The ClockWidget-suffixed keys are used once the temperature key exists; otherwise
            // the general city, flag, temperature, cloudiness, icon and last-update keys are
            // shown. Flag and icon values are drawable names turned into android.resource URIs.
            if(mSharedPreferences.contains("temperatureClockWidget")) {
                widgetView.setTextViewText(R.id.cityTextView, mSharedPreferences.getString("cityClockWidget", ""));
                widgetView.setImageViewUri(R.id.flagImageView, Uri.parse("android.resource://com.cymelio.weather/drawable/" + mSharedPreferences.getString("flagClockWidget", "")));
                widgetView.setTextViewText(R.id.temperatureTextView, mSharedPreferences.getString("temperatureClockWidget", ""));
                widgetView.setTextViewText(R.id.cloudinessTextView, mSharedPreferences.getString("cloudinessClockWidget", ""));
                widgetView.setImageViewUri(R.id.weatherImageView, Uri.parse("android.resource://com.cymelio.weather/drawable/" + mSharedPreferences.getString("iconClockWidget", "")));
                widgetView.setTextViewText(R.id.lastupdateTextView, mSharedPreferences.getString("lastupdateClockWidget", ""));
            } else {
                widgetView.setTextViewText(R.id.cityTextView, mSharedPreferences.getString("city", ""));
                widgetView.setImageViewUri(R.id.flagImageView, Uri.parse("android.resource://com.cymelio.weather/drawable/" + mSharedPreferences.getString("flag", "")));
                widgetView.setTextViewText(R.id.temperatureTextView, mSharedPreferences.getString("temperature", ""));
                widgetView.setTextViewText(R.id.cloudinessTextView, mSharedPreferences.getString("cloudiness", ""));
                widgetView.setImageViewUri(R.id.weatherImageView, Uri.parse("android.resource://com.cymelio.weather/drawable/" + mSharedPreferences.getString("icon", "")));
                widgetView.setTextViewText(R.id.lastupdateTextView, mSharedPreferences.getString("lastupdate", ""));
            }
            appWidgetManager.updateAppWidget(widgetID, widgetView);
        }
    }
	
	static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetID) {
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		RefreshClockWidgetAsyncTask refreshWidgetAsyncTask = new RefreshClockWidgetAsyncTask();
		refreshWidgetAsyncTask.setContext(context, appWidgetManager, widgetID);
		// Parameters reach the task in the order city, units, language. A new task is built on
		// every call because an AsyncTask executes only once.
		refreshWidgetAsyncTask.execute(new String[]{getCity(mSharedPreferences), UNITS, getLang(mSharedPreferences)});
	}
	
	/**
	 * Returns the language code sent with the request. A stored default becomes the device
	 * locale's language part, so en_US gives en, and a bare es or cn locale gives sp or zh_tw.
	 * Stored sp and zh_tw come back unchanged after passing through es and cn, and any other
	 * value, including an empty preference, is returned as stored.
	 */
	static String getLang(SharedPreferences mSharedPreferences) {
		String lang = mSharedPreferences.getString("langListPreference", "");
		String langSave = null;
		
		if (lang.equals("default")) {
			lang = Locale.getDefault().toString();
			langSave = lang;
			if (lang.contains("_")) 
				langSave = (lang.split("_"))[0];
		} else if (lang.equals("sp")) {
			langSave = lang;
			lang = "es";
		} else if (lang.equals("zh_tw")) {
			langSave = lang;
			lang = "cn";
		}
		
		if (lang.equals("es")) {
			langSave = "sp";
		} else if (lang.equals("cn")) {
			langSave = "zh_tw";
		}
	
		if (langSave == null)
			langSave = lang;
		
		return langSave;
	}
	
	/**
	 * The stored city, or the empty string if the preference is absent, goes through
	 * Converters.cityRequestConverter before use.
	 */
	static String getCity(SharedPreferences mSharedPreferences) {
		return Converters.cityRequestConverter(mSharedPreferences.getString("city", ""));
	}
}
