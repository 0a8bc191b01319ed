/*
 * Without the map page, tapping the city name puts WeatherMapFragment over android.R.id.content on
 * the back stack. The test checks that the map shows the fetched city, that the map swallows a tap
 * over the hidden name, and that Back brings the pager back.
 */
package com.cymelio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.fragment.CurrentWeatherFragment;
import com.cymelio.weather.fragment.WeatherMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A tap on the city name opens the map over the content, which takes the taps; Back returns. */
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

        View city = CurrentWeatherFragment.cityTextView;
        int[] at = new int[2];
        // The name's position is taken before the click, while the name is still on top.
        city.getLocationInWindow(at);
        city.performClick();
        AppRun.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof WeatherMapFragment);
        assertNotNull(WeatherMapFragment.mGoogleMap);
        assertEquals(48.8534, WeatherMapFragment.mGoogleMap.getMarkers().get(0).getPosition().latitude, 1e-9);

        // A tap on the map where the city name lies behind it does not reach the page
        View screen = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // A down and an up at one pixel inside the name's corner, sent through the window's root
        // view as a real tap would be.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));
        AppRun.idle();
        // Had the tap reached the name, it would have opened the map again, so a single back stack
        // entry shows the map took the tap.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        AppRun.idle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // isShown is true only if the pager and every one of its parents are visible and attached.
        assertTrue(activity.findViewById(R.id.mainViewPager).isShown());
    }
}
