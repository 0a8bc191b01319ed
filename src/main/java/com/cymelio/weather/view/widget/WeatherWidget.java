/*
 * Widget provider that, on each update, starts one RefreshWeatherWidgetAsyncTask per widget id.
 * Each task gets the stored city, fixed metric units and a language code derived from the default
 * shared preferences.
 */
package com.cymelio.weather.view.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cymelio.weather.util.Converters;
import com.cymelio.weather.util.asynctask.RefreshWeatherWidgetAsyncTask;

import java.util.Locale;

public class WeatherWidget extends AppWidgetProvider {
	final static String UNITS = "metric";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int widgetID : appWidgetIds) {
			updateWidget(context, appWidgetManager, widgetID);
		}
	}
	
	/**
	 * Static and given the widget id explicitly. A new task is created on every call because an
	 * AsyncTask executes only once, and the parameters go in the order city, units, language.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetID) {
		SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		RefreshWeatherWidgetAsyncTask refreshWeatherWidgetAsyncTask = new RefreshWeatherWidgetAsyncTask();
		refreshWeatherWidgetAsyncTask.setContext(context, appWidgetManager, widgetID);
		refreshWeatherWidgetAsyncTask.execute(new String[]{getCity(mSharedPreferences), UNITS, getLang(mSharedPreferences)});
	}
	
	/**
	 * A stored default becomes the locale's language part, so fr_FR gives fr and a bare es gives
	 * sp. Stored sp and zh_tw return unchanged. Anything else, including an empty preference, is
	 * returned as stored.
	 */
	private static String getLang(SharedPreferences mSharedPreferences) {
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
	
	static String getCity(SharedPreferences mSharedPreferences) {
		return Converters.cityRequestConverter(mSharedPreferences.getString("city", ""));
	}
}
