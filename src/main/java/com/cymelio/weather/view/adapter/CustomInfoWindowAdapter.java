/*
 * Builds the marker's info window contents as one TextView with city, temperature and cloudiness
 * on separate lines. The values are read from static fields of the weather page and of its fetch
 * task.
 */
package com.cymelio.weather.view.adapter;

import android.view.View;
import android.widget.TextView;

import com.cymelio.weather.fragment.CurrentWeatherFragment;
import com.cymelio.weather.fragment.WeatherMapFragment;
import com.cymelio.weather.util.asynctask.GetWeatherAsyncTask;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window of the weather marker: city, temperature and cloudiness as the weather page holds
 * them, taken from the last fetch when it reported no error, as CurrentWeatherFragment does.
 */
public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    // The default window frame is kept
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        String city = CurrentWeatherFragment.city;
        String temperature = CurrentWeatherFragment.temperature;
        String cloudiness = CurrentWeatherFragment.cloudiness;
        // The fetch task's values are used only when a task exists and its exception field holds
        // the text "NULL"; otherwise the page's own fields are shown.
        if (CurrentWeatherFragment.getWeatherAT != null && GetWeatherAsyncTask.exception != null
                && GetWeatherAsyncTask.exception.equals("NULL")) {
            city = GetWeatherAsyncTask.city;
            temperature = GetWeatherAsyncTask.temperature;
            cloudiness = GetWeatherAsyncTask.cloudiness;
        }
        // WeatherMapFragment.mActivity must be set before the map asks for contents, because it is
        // the view's context.
        TextView infoTextView = new TextView(WeatherMapFragment.mActivity);
        infoTextView.setText(city + "\n" + temperature + "\n" + cloudiness);
        return infoTextView;
    }
}
