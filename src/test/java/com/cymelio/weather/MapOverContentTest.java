package com.cymelio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.fragment.CurrentWeatherFragment;
import com.cymelio.weather.fragment.WeatherMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: a tap on the city name opens the map over the content; Back returns. */
@RunWith(RobolectricTestRunner.class)
public class MapOverContentTest {

    @Test
    public void cityNameOpensTheMapAndBackReturns() throws Exception {
        AppRun.newProcess();
        AppRun.saveCities("Paris");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.idle();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        AppRun.awaitFetches();

        CurrentWeatherFragment.cityTextView.performClick();
        AppRun.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof WeatherMapFragment);
        assertNotNull(WeatherMapFragment.mGoogleMap);
        assertEquals(48.8534, WeatherMapFragment.mGoogleMap.getMarkers().get(0).getPosition().latitude, 1e-9);

        activity.onBackPressed();
        AppRun.idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(activity.findViewById(R.id.mainViewPager).isShown());
    }
}
