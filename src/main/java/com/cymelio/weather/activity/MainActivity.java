package com.cymelio.weather.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ListPopupWindow;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymelio.weather.R;
import com.cymelio.weather.fragment.CurrentWeatherFragment;
import com.cymelio.weather.fragment.EmptyFragment;
import com.cymelio.weather.fragment.ForecastFragment;
import com.cymelio.weather.fragment.WeatherMapFragment;
import com.cymelio.weather.util.Converters;
import com.cymelio.weather.util.asynctask.GetForecastAsyncTask;
import com.cymelio.weather.util.asynctask.GetWeatherAsyncTask;
import com.cymelio.weather.view.adapter.MyFragmentPagerAdapter;
import com.cymelio.weather.view.widget.EnterCityAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Hosts the weather, forecast and map pages in a ViewPager, plus the favorite-city dropdown in the
 * action bar. Settings are kept in static fields so they can be read without an instance.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener {
    // Constants data for preferences
    public static final String unitsPref = "metric";
    /**
     * After getPrefs this holds the request form made by Converters.cityRequestConverter.
     * currentCity keeps the name as shown.
     */
    public static String cityPref;
    public static String iconsPref;
    public static boolean autoRefresh;
    public static String langPref;
    public static int days_count;
    public static String unitOfTemperature;
    // Position of current item
    private int currentItemPosition;
    /**
     * The same key is used both for the saved-state Bundle and for SharedPreferences.
     */
    private final String CURRENT_ITEM_POSITION_TAG = "currentItemPosition";
    public static String currentCity;
    private TextView currentCityTextView;
    // Favorite cities
    ArrayList<String> citiesArrayList;
    public static boolean weatherMapIsShow;
    private ViewPager mainViewPager;
    // UI
    private ActionBar mActionBar;
    private LinearLayout favoriteCitiesDropdownSpinner;
    private ListPopupWindow listPopup;                          // Popup menu for select city
    // Fragments
    private final String TAG_WEATHER_FRAGMENT = "mCurrentWeatherFragment";        // Current weather data
    private final String TAG_FORECAST_FRAGMENT = "mForecastFragment";             // Forecast weather data
    private final String TAG_MAP_FRAGMENT = "mWeatherMapFragment";                // Weather map
    private CurrentWeatherFragment mCurrentWeatherFragment;
    private ForecastFragment mForecastFragment;
    private WeatherMapFragment mWeatherMapFragment;
    private FragmentManager mFragmentManager;
    // Temporary fragment added to the content view while the city input dialog is shown
    private EmptyFragment mEmptyFragment;
    // SharedPreferences
    private SharedPreferences mSharedPreferences;
    private String locale;
    // City input
    private AlertDialog mCityAlertDialog;
    // Custom shared preferences for the cities
    private CustomPrefsActivity customPrefsActivity;

    //====================BUILT-IN METHODS====================//

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This sets appropriate default values from the preference screen
        // to the shared preference variables on the very first time the app is run
        PreferenceManager.setDefaultValues(this, R.xml.preference_screen, false);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The locale is applied before setContentView so the layout inflates with the chosen
        // language resources.
        setLang();
        setContentView(R.layout.activity_main);
        createCustomActionBar();
        mFragmentManager = getSupportFragmentManager();
        mEmptyFragment = new EmptyFragment();
        // The position comes from preferences first. onRestoreInstanceState may replace it after a
        // recreation.
        currentItemPosition = mSharedPreferences.getInt(CURRENT_ITEM_POSITION_TAG, 0);
        citiesArrayList = new ArrayList<>();
        cityPref = "";
        // List preferences store strings, so the value is parsed. A value that is not numeric
        // throws NumberFormatException.
        days_count = Integer.parseInt(mSharedPreferences.getString("countOfDaysListPreference", "16"));
        weatherMapIsShow = mSharedPreferences.getBoolean("weatherMapIsShowCheckBoxPreference", false);
        // Each helper gets the application context, so the activity itself is not held.
        GetWeatherAsyncTask.setContext(getApplicationContext());
        GetForecastAsyncTask.setContext(getApplicationContext());
        MyFragmentPagerAdapter.setContext(getApplicationContext());
        // Create or restart fragments
        mCurrentWeatherFragment = (CurrentWeatherFragment) mFragmentManager.findFragmentByTag(TAG_WEATHER_FRAGMENT);
        mForecastFragment = (ForecastFragment) mFragmentManager.findFragmentByTag(TAG_FORECAST_FRAGMENT);
        mWeatherMapFragment = (WeatherMapFragment) mFragmentManager.findFragmentByTag(TAG_MAP_FRAGMENT);
        // After a recreation the fragment manager restores the old fragments by tag. Those
        // instances are reused for the new adapter, so they are removed from the manager first.
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        if (mCurrentWeatherFragment == null) {
            mCurrentWeatherFragment = CurrentWeatherFragment.init(0);
        } else {
            fragmentTransaction.remove(mCurrentWeatherFragment);
        }
        if (mForecastFragment == null) {
            mForecastFragment = ForecastFragment.init(1);
        } else {
            fragmentTransaction.remove(mForecastFragment);
        }
        if (mWeatherMapFragment == null) {
            mWeatherMapFragment = WeatherMapFragment.init(2);
        } else {
            fragmentTransaction.remove(mWeatherMapFragment);
        }
        if (!fragmentTransaction.isEmpty()) {
            fragmentTransaction.commit();
            // The removal runs now, before the new adapter is set.
            mFragmentManager.executePendingTransactions();
        }
        // Set the ViewPager adapter
        mainViewPager = (ViewPager) findViewById(R.id.mainViewPager);
        mainViewPager.setAdapter(new MyFragmentPagerAdapter(mFragmentManager, mCurrentWeatherFragment, mForecastFragment, mWeatherMapFragment));
        mainViewPager.setCurrentItem(0);
        // With the map page shown all three pages stay loaded. Otherwise the limit is 2.
        if (weatherMapIsShow) {
            mainViewPager.setOffscreenPageLimit(3);
        } else {
            mainViewPager.setOffscreenPageLimit(2);
            mCurrentWeatherFragment = null;
        }
    }        // end onCreate()

    // Save activity state
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_ITEM_POSITION_TAG, currentItemPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentItemPosition = savedInstanceState.getInt(CURRENT_ITEM_POSITION_TAG);
    }

    // Get preferences, custom dropdown menu
    @Override
    protected void onResume() {
        super.onResume();
        // Get and save Shared Preferences
        getPrefs();
        // Show custom dropdown menu
        favoriteCitiesIsShow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remove the temporary empty fragment
        mFragmentManager.beginTransaction().remove(mEmptyFragment).commit();
        // This pairs with the fragment added and the dialog created in getPrefs, which runs again
        // on every onResume while no city is saved.
        if (mCityAlertDialog != null) {
            mCityAlertDialog.dismiss();
        }
    }

    // Create popup menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.popup_menu, menu);
        return true;
    }

    // Action bar item click listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Skip refreshing while the forecast AsyncTask is running
                if (ForecastFragment.getForecastAT == null ||
                        ForecastFragment.getForecastAT.getStatus().equals(AsyncTask.Status.FINISHED) ||
                        ForecastFragment.getForecastAT.getStatus().equals(AsyncTask.Status.PENDING)) {
                    // A new fetch starts only when no task exists or the last one is not RUNNING,
                    // so fetches never overlap.
                    getFromFragments();
                }
                break;
            case R.id.action_settings:
                // Start settings activity
                Intent settingsActivity = new Intent(getBaseContext(), PrefsActivity.class);
                startActivity(settingsActivity);
                break;
            case R.id.action_exit:
                finish();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    //===========================================================//

    //====================USER-DEFINED METHODS===================//
    // Create custom action bar
    public void createCustomActionBar() {
        // Get the ActionBar
        mActionBar = getSupportActionBar();
        // Inflate custom action bar layout
        View mCustomView = getLayoutInflater().inflate(R.layout.actionbar, null);
        // Panel for dropdown menu
        favoriteCitiesDropdownSpinner = (LinearLayout) mCustomView.findViewById(R.id.favoriteCitiesDropdownSpinner);
        // TextView of current city
        currentCityTextView = (TextView) mCustomView.findViewById(R.id.currentCityTextView);
        // Add dropdown menu click listener
        favoriteCitiesDropdownSpinner.setOnClickListener(this);
        // Add custom view to action bar
        mActionBar.setCustomView(mCustomView);
        mActionBar.setDisplayShowCustomEnabled(true);
    }

    // Show/hide dropdown menu (included arrow and textView)
    public boolean favoriteCitiesIsShow() {
        // In case of more than one city show the dropdown menu
        // and the current city name
        if (citiesArrayList.size() > 1) {
            // The dropdown is needed only to choose between two or more cities.
            favoriteCitiesDropdownSpinner.setVisibility(View.VISIBLE);
            // Fall back to the first city if the saved position is out of range
            if (currentItemPosition >= citiesArrayList.size()) {
                currentItemPosition = 0;
            }
            // Show current city name
            currentCity = citiesArrayList.get(currentItemPosition);
            currentCityTextView.setText(currentCity);
            return true;
        } else {
            // With one city or none, the position is reset to 0 and saved, so a later restart does
            // not point past the list.
            favoriteCitiesDropdownSpinner.setVisibility(View.INVISIBLE);
            // Set and save default value of index
            currentItemPosition = 0;
            mSharedPreferences.edit().putInt(CURRENT_ITEM_POSITION_TAG, currentItemPosition).commit();
            return false;
        }
    }

    // Click handler for the dropdown menu list
    public void onDropdownSpinnerMenuClick(View v) {
        // Check if there is more than one city > init popup menu
        if (favoriteCitiesIsShow()) {
            // Init popup only once
            if (listPopup == null) {
                // Create popup menu
                listPopup = new ListPopupWindow(this);
                // The adapter wraps the same list object that getPrefs refills in place.
                listPopup.setAdapter(
                        new ArrayAdapter<>(this, R.layout.item_list_navigation, citiesArrayList));
                listPopup.setAnchorView(v);
                // The popup is 1.3 times the anchor width, e.g. a 200 px anchor gives 260 px.
                listPopup.setWidth(Math.round(v.getWidth() * 1.3f));
                // Add click listener for popup menu
                listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        listPopup.dismiss();
                        currentItemPosition = position;
                        // cityPref briefly holds the shown name, then its request form.
                        // currentCity keeps the shown name. The position is saved so the next
                        // launch restores this city.
                        cityPref = citiesArrayList.get(currentItemPosition);
                        currentCity = cityPref;
                        cityPref = Converters.cityRequestConverter(cityPref);
                        mSharedPreferences.edit().putInt(CURRENT_ITEM_POSITION_TAG, currentItemPosition).commit();
                        currentCityTextView.setText(currentCity);
                        getFromFragments();
                    }
                });
            }
            listPopup.show();
        } else {
            currentItemPosition = 0;
            mSharedPreferences.edit().putInt(CURRENT_ITEM_POSITION_TAG, currentItemPosition).commit();
        }
    }

    // Get weather and forecast from fragments
    public static boolean getFromFragments() {
        // Both fragments' static swipe layouts must already exist. The spinners are set before the
        // requests start.
        CurrentWeatherFragment.mSwipeRefreshLayout.getSwipeRefreshLayout().setRefreshing(true);
        ForecastFragment.mSwipeRefreshLayout.getSwipeRefreshLayout().setRefreshing(true);
        // Get weather
        CurrentWeatherFragment.getWeather();
        // Get forecast
        ForecastFragment.getForecast();
        return true;
    }

    // Get settings
    public void getPrefs() {
        // Get custom prefs
        customPrefsActivity = new CustomPrefsActivity(mSharedPreferences, citiesArrayList);
        // Load custom prefs
        if (customPrefsActivity.loadArrayFromSharedPreferences()) {
            // Check if last used city is already present in city list
            if (currentItemPosition < citiesArrayList.size()) {
                cityPref = citiesArrayList.get(currentItemPosition);
            } else {
                // The saved position is past the list, for example after a city was removed, so
                // the first city is used.
                cityPref = citiesArrayList.get(0);
            }
        } else {
            // Show city input dialog
            mCityAlertDialog = new EnterCityAlertDialogBuilder(this, mFragmentManager, mEmptyFragment, citiesArrayList, customPrefsActivity).getCityDialog();
            // Add the empty fragment to the content view
            mFragmentManager.beginTransaction().add(android.R.id.content, mEmptyFragment).commit();
        }
        // When no city is saved, cityPref keeps its earlier value ("" after onCreate) while the
        // dialog asks for a city.
        currentCity = cityPref;
        cityPref = Converters.cityRequestConverter(cityPref);
        days_count = Integer.parseInt(mSharedPreferences.getString("countOfDaysListPreference", "16"));
        autoRefresh = mSharedPreferences.getBoolean("autoRefreshCheckBoxPreference", false);
        unitOfTemperature = mSharedPreferences.getString("unitsListPreference", "celsius");
        iconsPref = mSharedPreferences.getString("iconsListPreference", "ic_");
        setLang();
    }

    // Set program locale
    public void setLang() {
        // locale drives the app resources, and langPref is kept separately. Examples: "sp" gives
        // locale "es" and langPref "sp". "zh_tw" gives "cn" and "zh_tw". A system "ru_RU" gives
        // "ru" and "ru". A system "en_US" gives locale "en_US" and langPref "en".
        locale = mSharedPreferences.getString("langListPreference", "default");
        langPref = null;
        // default > default_language (system language)
        if (locale.equals("default")) {
            locale = Locale.getDefault().toString();
            langPref = locale;
            // Keep only the language part for langPref
            if (locale.contains("_")) {
                langPref = langPref.split("_")[0];
            }
        }
        // In case of spanish locale
        else if (locale.equals("sp")) {
            locale = "es";
            langPref = "sp";
        }
        // In case of taiwanese locale
        else if (locale.equals("zh_tw")) {
            locale = "cn";
            langPref = "zh_tw";
        }
        // These also cover a stored "es" or "cn", which map to the same langPref as "sp" and
        // "zh_tw".
        if (locale.equals("es")) {
            langPref = "sp";
        } else if (locale.equals("cn")) {
            langPref = "zh_tw";
        }
        // Russian language
        if (locale.equalsIgnoreCase("ru_ru")) {
            locale = "ru";
        }
        // In case of unknown language
        if (langPref == null) {
            // Any other stored value is used as it is for both.
            langPref = locale;
        }
        // A system locale such as "en_US" holds a country, which new Locale(String) would take as
        // part of the language
        String[] localeParts = locale.split("_");
        Locale newLocale = localeParts.length > 1 ? new Locale(localeParts[0], localeParts[1]) : new Locale(locale);
        Locale.setDefault(newLocale);
        Configuration config = new Configuration();
        config.locale = newLocale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext()
                .getResources().getDisplayMetrics());
    }

    // OnClick listener for Map fragment starter
    public void openMapOnClick(View v) {
        // With the map page shown the fragment already stands in the pager, so the pager turns to it
        if (weatherMapIsShow) {
            mainViewPager.setCurrentItem(2);
            return;
        }
        // The map replaces the whole content view. The back stack entry lets Back return to the
        // pager.
        mFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.slide, R.anim.alpha)
                .replace(android.R.id.content, mWeatherMapFragment)
                .addToBackStack(null).commit();
    }
    //===========================================================//

    //====================INTERFACES==========================//
    @Override
    public void onClick(View v) {
        // Only the dropdown panel registers this activity as its click listener.
        switch (v.getId()) {
            case R.id.favoriteCitiesDropdownSpinner:
                onDropdownSpinnerMenuClick(v);
                break;
        }
    }
    //===========================================================//
}
