/*
 * Supplies a ViewPager with three fragments that are created elsewhere and passed in at
 * construction, along with their page titles. The static flag MainActivity.weatherMapIsShow
 * decides whether the map page exists. getCount reports 3 or 2 pages, and getItem follows the same
 * order: current weather at 0, forecast at 1, map at 2. Titles are read through a static Context,
 * so setContext must run before any title is requested.
 */
package com.cymelio.weather.view.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cymelio.weather.R;
import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.fragment.CurrentWeatherFragment;
import com.cymelio.weather.fragment.ForecastFragment;
import com.cymelio.weather.fragment.WeatherMapFragment;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    private final Fragment mCurrentWeatherFragment;
    private final Fragment mForecastFragment;
    private final Fragment mWeatherMapFragment;
    /**
     * Shared by every adapter instance; getPageTitle dereferences it without a null check.
     */
    private static Context context;

    /**
     * Keeps the first non-null Context it receives and ignores later calls, so that Context stays
     * referenced by the class from then on.
     */
    public static void setContext(Context mcontext) {
        if(context == null) {
            context = mcontext;
        }
    }

    public MyFragmentPagerAdapter(FragmentManager mFragmentManager, CurrentWeatherFragment mCurrentWeatherFragment,
                                  ForecastFragment mForecastFragment, WeatherMapFragment mWeatherMapFragment) {
        super(mFragmentManager);
        this.mCurrentWeatherFragment = mCurrentWeatherFragment;
        this.mForecastFragment = mForecastFragment;
        this.mWeatherMapFragment = mWeatherMapFragment;
    }

    /**
     * Returns the same fragment instances on every call rather than creating new ones. A position
     * outside the current range, such as 2 while the map is hidden, leaves the result null.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        if(MainActivity.weatherMapIsShow) {
            switch (position) {
                case 0:
                    fragment = mCurrentWeatherFragment;
                    break;
                case 1:
                    fragment = mForecastFragment;
                    break;
                case 2:
                    fragment = mWeatherMapFragment;
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    fragment = mCurrentWeatherFragment;
                    break;
                case 1:
                    fragment = mForecastFragment;
                    break;
            }
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return (MainActivity.weatherMapIsShow) ? 3 : 2;
    }

    /**
     * Maps the position to a localized string resource; any position other than 0, 1 or 2 returns
     * null.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        String name = null;
        switch (position) {
            case 0:
                name = context.getResources().getString(R.string.current_weather);
                break;
            case 1:
                name = context.getResources().getString(R.string.forecast_weather);
                break;
            case 2:
                name = context.getResources().getString(R.string.map_weather);
                break;
        }
        return name;
    }
}
