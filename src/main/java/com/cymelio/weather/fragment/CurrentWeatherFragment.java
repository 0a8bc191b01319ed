/*
 * Shows the current weather readings in a pull-to-refresh layout and keeps them across recreation
 * and restarts. The readings live in static strings. onCreateView fills them from the saved Bundle
 * when there is one, otherwise from default SharedPreferences, then binds them to static view
 * references. When the last GetWeatherAsyncTask reported its exception field as "NULL",
 * onSaveInstanceState and onDestroy first copy that task's static results over the strings, then
 * write them to the Bundle or to preferences. animateCompass uses the compassImageView set by the
 * latest onCreateView, so that call must have run first.
 */
package com.cymelio.weather.fragment;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cymelio.weather.R;
import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.util.Converters;
import com.cymelio.weather.util.asynctask.GetWeatherAsyncTask;
import com.cymelio.weather.view.widget.MySwipeRefreshLayoutBuilder;

public class CurrentWeatherFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, so shared by every instance of the fragment; the most recent onCreate or
     * onCreateView overwrites these references.
     */
    public static FragmentManager mFragmentManager;
    /**
     * Set in onCreate, so onCreateView and onDestroy depend on onCreate having run before them.
     */
    public SharedPreferences mSharedPreferences;

    public static MySwipeRefreshLayoutBuilder mSwipeRefreshLayout;

    public static RelativeLayout currentWeatherRoot;
    public static ProgressBar loadWeatherProgressBar;
    public static TableLayout currentWeatherTableLayout;

    public static ImageView flagImageView;
    public static TextView cityTextView;
    public static TextView lastupdateTextView;
    public static TextView temperatureTextView;
    public static TextView windTextView;
    public static TextView cloudinessTextView;
    public static TextView pressureTextView;
    public static TextView humidityTextView;
    public static TextView sunriseTextView;
    public static TextView sunsetTextView;
    public static ImageView weatherImageView;
    public static ImageView compassImageView;

    /**
     * Last task started by getWeather; it stays null until the first fetch, and the save paths
     * check it before reading the task's static results.
     */
    public static GetWeatherAsyncTask getWeatherAT;

    /**
     * Cached display strings shared by all instances; each one uses a key of the same name in both
     * the saved Bundle and SharedPreferences, except lastupdateExtended, which is rebuilt from
     * lastupdate and never stored.
     */
    public static String flag, city, lastupdate, lastupdateExtended, temperature, wind, windDirection, cloudiness, pressure, humidity, sunrise, sunset, icon;

    /**
     * Factory that stores the given position in the fragment's arguments under the key "position".
     */
    public static CurrentWeatherFragment init(int position) {
        CurrentWeatherFragment currentFragment = new CurrentWeatherFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        currentFragment.setArguments(args);
        return currentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFragmentManager = getFragmentManager();
        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getBaseContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A non-null Bundle means the fragment is being recreated, so the values saved by
        // onSaveInstanceState take priority over the copy committed to preferences in onDestroy.
        if (savedInstanceState != null) {
            flag = savedInstanceState.getString("flag");
            city = savedInstanceState.getString("city");
            lastupdate = savedInstanceState.getString("lastupdate");
            temperature = savedInstanceState.getString("temperature");
            wind = savedInstanceState.getString("wind");
            windDirection = savedInstanceState.getString("windDirection");
            cloudiness = savedInstanceState.getString("cloudiness");
            pressure = savedInstanceState.getString("pressure");
            humidity = savedInstanceState.getString("humidity");
            sunrise = savedInstanceState.getString("sunrise");
            sunset = savedInstanceState.getString("sunset");
            icon = savedInstanceState.getString("icon");
        } else {
            flag = mSharedPreferences.getString("flag", "");
            city = mSharedPreferences.getString("city", "");
            lastupdate = mSharedPreferences.getString("lastupdate", "");
            temperature = mSharedPreferences.getString("temperature", "");
            wind = mSharedPreferences.getString("wind", "");
            // Defaults to "0" rather than "" because windDirection is later passed to
            // Integer.parseInt, which throws NumberFormatException on an empty string.
            windDirection = mSharedPreferences.getString("windDirection", "0");
            cloudiness = mSharedPreferences.getString("cloudiness", "");
            pressure = mSharedPreferences.getString("pressure", "");
            humidity = mSharedPreferences.getString("humidity", "");
            sunrise = mSharedPreferences.getString("sunrise", "");
            sunset = mSharedPreferences.getString("sunset", "");
            icon = mSharedPreferences.getString("icon", "");
        }

        // The converter runs only on a non-empty timestamp; a first launch with nothing stored
        // gives an empty label.
        if (lastupdate != null && !lastupdate.equals("")) {
            lastupdateExtended = Converters.lastupdateConverter(lastupdate, getActivity().getBaseContext());
        } else {
            lastupdateExtended = "";
        }

        View currentWeatherFragment = inflater.inflate(R.layout.fragment_current_weather, null, false);

        currentWeatherRoot = (RelativeLayout) currentWeatherFragment.findViewById(R.id.currentWeatherRoot);
        loadWeatherProgressBar = (ProgressBar) currentWeatherFragment.findViewById(R.id.loadWeatherProgressBar);
        currentWeatherTableLayout = (TableLayout) currentWeatherFragment.findViewById(R.id.currentWeatherTableLayout);
        flagImageView = (ImageView) currentWeatherFragment.findViewById(R.id.flagImageView);
        cityTextView = (TextView) currentWeatherFragment.findViewById(R.id.cityTextView);
        lastupdateTextView = (TextView) currentWeatherFragment.findViewById(R.id.lastupdateTextView);
        temperatureTextView = (TextView) currentWeatherFragment.findViewById(R.id.temperatureTextView);
        windTextView = (TextView) currentWeatherFragment.findViewById(R.id.windTextView);
        cloudinessTextView = (TextView) currentWeatherFragment.findViewById(R.id.cloudinessTextView);
        pressureTextView = (TextView) currentWeatherFragment.findViewById(R.id.pressureTextView);
        humidityTextView = (TextView) currentWeatherFragment.findViewById(R.id.humidityTextView);
        sunriseTextView = (TextView) currentWeatherFragment.findViewById(R.id.sunriseTextView);
        sunsetTextView = (TextView) currentWeatherFragment.findViewById(R.id.sunsetTextView);
        weatherImageView = (ImageView) currentWeatherFragment.findViewById(R.id.weatherImageView);
        compassImageView = (ImageView) currentWeatherFragment.findViewById(R.id.compassImageView);

        // Connects the pull-to-refresh gesture of the inflated layout to this fragment's
        // onRefresh.
        mSwipeRefreshLayout = new MySwipeRefreshLayoutBuilder(currentWeatherFragment, this);

        // Auto-refresh runs only on a fresh creation, not on recreation from saved state, and only
        // when MainActivity.autoRefresh is set. The root is hidden and the progress bar shown
        // while the task runs, and the cached values below still fill the views in the meantime.
        if (savedInstanceState == null) {
            if (MainActivity.autoRefresh == true) {
                loadWeatherProgressBar.setVisibility(View.VISIBLE);
                currentWeatherRoot.setVisibility(View.INVISIBLE);
                getWeather();
            }
        }

        // flag and icon hold drawable resource names, which are resolved through an
        // android.resource URI inside this package.
        Uri imageURI = Uri.parse("android.resource://com.cymelio.weather/drawable/" + flag);
        flagImageView.setImageURI(imageURI);
        cityTextView.setText(city);
        lastupdateTextView.setText(lastupdateExtended);
        temperatureTextView.setText(temperature);
        windTextView.setText(wind);
        // Rotates the compass from 0 to the stored bearing; with the default "0" it does not move.
        animateCompass(Integer.parseInt(windDirection));
        cloudinessTextView.setText(cloudiness);
        pressureTextView.setText(pressure);
        humidityTextView.setText(humidity);
        sunriseTextView.setText(sunrise);
        sunsetTextView.setText(sunset);
        imageURI = Uri.parse("android.resource://com.cymelio.weather/drawable/" + icon);
        weatherImageView.setImageURI(imageURI);

        return currentWeatherFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Take the values of the last fetch when it reported no error
        if (getWeatherAT != null && GetWeatherAsyncTask.exception != null) {
            // Success is reported as the literal string "NULL", not a null reference. The outer
            // check keeps equals from being called on null and stops results from being read
            // before any task has started.
            if (GetWeatherAsyncTask.exception.equals("NULL")) {
                flag = GetWeatherAsyncTask.flag;
                city = GetWeatherAsyncTask.city;
                lastupdate = GetWeatherAsyncTask.lastupdate;
                temperature = GetWeatherAsyncTask.temperature;
                wind = GetWeatherAsyncTask.wind;
                windDirection = GetWeatherAsyncTask.windDirection;
                cloudiness = GetWeatherAsyncTask.cloudiness;
                pressure = GetWeatherAsyncTask.pressure;
                humidity = GetWeatherAsyncTask.humidity;
                sunrise = GetWeatherAsyncTask.sunrise;
                sunset = GetWeatherAsyncTask.sunset;
                icon = GetWeatherAsyncTask.icon;
            }
        }

        // Only the raw lastupdate is saved; onCreateView recomputes the extended label from it.
        outState.putString("flag", flag);
        outState.putString("city", city);
        outState.putString("lastupdate", lastupdate);
        outState.putString("temperature", temperature);
        outState.putString("wind", wind);
        outState.putString("windDirection", windDirection);
        outState.putString("cloudiness", cloudiness);
        outState.putString("pressure", pressure);
        outState.putString("humidity", humidity);
        outState.putString("sunrise", sunrise);
        outState.putString("sunset", sunset);
        outState.putString("icon", icon);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Take the values of the last fetch when it reported no error
        if (getWeatherAT != null && GetWeatherAsyncTask.exception != null) {
            // Same merge as in onSaveInstanceState, so preferences get the newest successful fetch
            // even when no state save happened first.
            if (GetWeatherAsyncTask.exception.equals("NULL")) {
                flag = GetWeatherAsyncTask.flag;
                city = GetWeatherAsyncTask.city;
                lastupdate = GetWeatherAsyncTask.lastupdate;
                temperature = GetWeatherAsyncTask.temperature;
                wind = GetWeatherAsyncTask.wind;
                windDirection = GetWeatherAsyncTask.windDirection;
                cloudiness = GetWeatherAsyncTask.cloudiness;
                pressure = GetWeatherAsyncTask.pressure;
                humidity = GetWeatherAsyncTask.humidity;
                sunrise = GetWeatherAsyncTask.sunrise;
                sunset = GetWeatherAsyncTask.sunset;
                icon = GetWeatherAsyncTask.icon;
            }
        }

        // commit writes synchronously, so the values are stored before destruction continues, and
        // the next launch without a saved Bundle reads them back in onCreateView.
        mSharedPreferences
                .edit()
                .putString("flag", flag)
                .putString("city", city)
                .putString("lastupdate", lastupdate)
                .putString("temperature", temperature)
                .putString("wind", wind)
                .putString("windDirection", windDirection)
                .putString("cloudiness", cloudiness)
                .putString("pressure", pressure)
                .putString("humidity", humidity)
                .putString("sunrise", sunrise)
                .putString("sunset", sunset)
                .putString("icon", icon).commit();
    }

    @Override
    public void onRefresh() {
        // Refresh handling is passed to MainActivity rather than starting a task here.
        MainActivity.getFromFragments();
    }

    /**
     * Each call creates a new task, because an AsyncTask instance can execute only once. It passes
     * city, units and language from MainActivity as the task's three parameters.
     */
    public static void getWeather() {
        getWeatherAT = new GetWeatherAsyncTask();
        getWeatherAT.execute(MainActivity.cityPref, MainActivity.unitsPref, MainActivity.langPref);
    }

    public static void animateCompass(int angle) {
        // Duration grows by 10 ms per degree: a bearing of 270 takes 2700 ms, and 0 gives a
        // zero-length animation.
        int msAngle = angle * 10;

        // Pivots at the centre of the image (0.5 of its own width and height) and always starts
        // from 0, so each call rotates from the unrotated image rather than from the previous
        // bearing.
        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, angle, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(msAngle);
        // fillAfter keeps the final rotation on screen after the animation ends; clearAnimation
        // then cancels any rotation still running before the new one starts.
        rotateAnimation.setFillAfter(true);
        compassImageView.clearAnimation();
        compassImageView.startAnimation(rotateAnimation);
    }
}
