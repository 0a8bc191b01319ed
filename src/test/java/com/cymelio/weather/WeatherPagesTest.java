/*
 * Tests the two weather pages end to end: each test writes cities and preferences through AppRun,
 * starts MainActivity, triggers a fetch, waits for it, and reads the results from static views and
 * fields of CurrentWeatherFragment, ForecastFragment, GetWeatherAsyncTask and MainActivity.
 * Because those are static, AppRun.newProcess runs before every test and again wherever a restart
 * is acted out. The time zone is pinned to UTC+3 for every test and, with the locale, put back
 * afterwards, since both are JVM-wide and the app itself changes the locale.
 */
package com.cymelio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.view.animation.Transformation;

import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.fragment.CurrentWeatherFragment;
import com.cymelio.weather.fragment.ForecastFragment;
import com.cymelio.weather.util.Converters;
import com.cymelio.weather.util.asynctask.GetWeatherAsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Locale;
import java.util.TimeZone;

/** The weather and forecast pages against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WeatherPagesTest {
    /**
     * Read when JUnit builds the instance for a single test, so they hold the values from before
     * that test changed anything.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();
    private ActivityController<MainActivity> controller;

    @Before
    public void newProcess() throws Exception {
        AppRun.newProcess();
        // A fixed offset makes converted times such as sunrise and sunset come out the same on any
        // machine.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
    }

    @After
    public void restore() {
        TimeZone.setDefault(timeZone);
        // The language setting makes the app change the default locale, which would otherwise leak
        // into later tests.
        Locale.setDefault(locale);
    }

    private MainActivity start() {
        // Kept in the field so tests can later pause, stop and destroy this same activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppRun.idle();
        return controller.get();
    }

    private MainActivity startAndRefresh() throws InterruptedException {
        MainActivity activity = start();
        // Goes through the options menu, as a tap on refresh would.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        AppRun.awaitFetches();
        return activity;
    }

    private static String text(View view) {
        return ((android.widget.TextView) view).getText().toString();
    }

    @Test
    public void weatherPageShowsTheFetchedValuesConverted() throws Exception {
        AppRun.saveCities("Paris");
        // The icon name is this prefix followed by the server's icon code, as the ic_gn_04d check
        // below shows.
        AppRun.prefs().edit().putString("iconsListPreference", "ic_gn_").commit();
        startAndRefresh();

        assertEquals("Paris", text(CurrentWeatherFragment.cityTextView));
        // The hour may have one or two digits and the clock time varies, so only the shape is
        // checked.
        assertTrue(text(CurrentWeatherFragment.lastupdateTextView).matches("Today at \\d{1,2}:\\d\\d"));
        assertEquals("5 °C", text(CurrentWeatherFragment.temperatureTextView));
        assertEquals("Light breeze 3.1 m/s", text(CurrentWeatherFragment.windTextView));
        assertEquals("Overcast clouds", text(CurrentWeatherFragment.cloudinessTextView));
        assertEquals("759.81 mmHg", text(CurrentWeatherFragment.pressureTextView));
        assertEquals("81 %", text(CurrentWeatherFragment.humidityTextView));
        // The server gives UTC; the page shows the phone's time (here UTC+3)
        assertEquals("10:38", text(CurrentWeatherFragment.sunriseTextView));
        assertEquals("18:54", text(CurrentWeatherFragment.sunsetTextView));
        assertEquals("ic_gn_04d", GetWeatherAsyncTask.icon);
        assertEquals("fr", GetWeatherAsyncTask.flag);
        assertNotNull(CurrentWeatherFragment.weatherImageView.getDrawable());
        assertNotNull(CurrentWeatherFragment.flagImageView.getDrawable());
        // The wind comes from 250°, so the compass points to 70°
        Transformation end = new Transformation();
        // A time far past the end gives the animation's final state; half of Long.MAX_VALUE leaves
        // room for the time arithmetic inside the animation without overflowing.
        CurrentWeatherFragment.compassImageView.getAnimation().getTransformation(Long.MAX_VALUE / 2, end);
        float[] m = new float[9];
        end.getMatrix().getValues(m);
        // A rotation matrix holds the cosine at index 0 and the sine at index 3, so atan2 gives
        // the angle: for 70° these are 0.342 and 0.940.
        assertEquals(70, Math.toDegrees(Math.atan2(m[3], m[0])), 0.01);
    }

    @Test
    public void fahrenheitSetting() throws Exception {
        AppRun.saveCities("Paris");
        AppRun.prefs().edit().putString("unitsListPreference", "fahrenheit").commit();
        startAndRefresh();
        assertEquals("40 °F", text(CurrentWeatherFragment.temperatureTextView));
        assertEquals("38 °F", text(ForecastFragment.temperatureTextView[0]));
    }

    @Test
    public void forecastShowsTheAskedDaysAndOpensADay() throws Exception {
        AppRun.saveCities("Paris");
        // Asking for three days should give three day views in the forecast layout.
        AppRun.prefs().edit().putString("countOfDaysListPreference", "3").commit();
        startAndRefresh();

        assertEquals(3, ForecastFragment.forecastLinearLayout.getChildCount());
        // Day 0 is today's date as an ISO yyyy-MM-dd string, passed through the app's own
        // converter.
        assertEquals(Converters.dateConverter(LocalDate.now().toString()), text(ForecastFragment.dayTextView[0]));
        assertEquals("3 °C", text(ForecastFragment.temperatureTextView[0]));
        assertEquals("Gale 19.1 m/s (NW)", text(ForecastFragment.windTextView[0]));
        assertEquals("Clear sky", text(ForecastFragment.cloudinessTextView[0]));
        assertEquals("748.56 mmHg", text(ForecastFragment.pressureTextView[0]));
        assertEquals("72 %", text(ForecastFragment.humidityTextView[0]));
        assertEquals("2 °C", text(ForecastFragment.temperatureMornTextView[0]));
        assertEquals("0 °C", text(ForecastFragment.temperatureNightTextView[0]));

        ForecastFragment.oneDayForecastView[1].performClick();
        // Clicking starts an animation; a second of looper time lets it end before the visibility
        // is read, and a second click collapses the same row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View extended = ForecastFragment.dayTableLayout[1].findViewById(R.id.extendedTemperatureLinearLayout);
        assertEquals(View.VISIBLE, extended.getVisibility());
        ForecastFragment.oneDayForecastView[1].performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, extended.getVisibility());
    }

    @Test
    public void serverMayGiveFewerDaysThanAsked() throws Exception {
        AppRun.saveCities("London");
        startAndRefresh();
        assertEquals(5, ForecastFragment.forecastLinearLayout.getChildCount());
    }

    @Test
    public void calmWeatherWithoutADirectionAndANameBeyondAsciiWords() throws Exception {
        AppRun.saveCities("Zürich");
        // In English the name is taken from the answer (see the Madrid test), so this checks that
        // the umlaut comes through.
        AppRun.prefs().edit().putString("langListPreference", "en").commit();
        startAndRefresh();
        assertEquals("Calm 0.4 m/s", text(CurrentWeatherFragment.windTextView));
        // A calm wind carries no direction, which the task keeps as the text 0 and the wind text
        // leaves out.
        assertEquals("0", GetWeatherAsyncTask.windDirection);
        assertEquals("Zürich", text(ForecastFragment.cityTextView));
    }

    @Test
    public void dropdownSwitchesTheCityAndRemembersIt() throws Exception {
        AppRun.saveCities("Paris", "London");
        MainActivity activity = startAndRefresh();
        View dropdown = activity.getSupportActionBar().getCustomView().findViewById(R.id.favoriteCitiesDropdownSpinner);
        assertEquals(View.VISIBLE, dropdown.getVisibility());
        assertEquals("Paris", text(dropdown.findViewById(R.id.currentCityTextView)));

        dropdown.performClick();
        // listPopup is private; reading it by reflection ties this test to that field name.
        Field popupField = MainActivity.class.getDeclaredField("listPopup");
        popupField.setAccessible(true);
        ListPopupWindow popup = (ListPopupWindow) popupField.get(activity);
        assertTrue(popup.isShowing());
        // Index 1 is London, the second saved city.
        popup.performItemClick(1);
        AppRun.awaitFetches();
        assertEquals("London", text(dropdown.findViewById(R.id.currentCityTextView)));
        assertEquals("London", text(CurrentWeatherFragment.cityTextView));
        assertEquals("London", text(ForecastFragment.cityTextView));

        controller.pause().stop().destroy();
        // A new process and a fresh start show that the choice was stored; cityPref holds the
        // lower-case form also used in requests.
        AppRun.newProcess();
        activity = start();
        assertEquals("London", text(activity.getSupportActionBar().getCustomView().findViewById(R.id.currentCityTextView)));
        assertEquals("london", MainActivity.cityPref);
    }

    @Test
    public void refreshAndSwipeFetchAgain() throws Exception {
        AppRun.saveCities("Madrid");
        startAndRefresh();
        GetWeatherAsyncTask first = CurrentWeatherFragment.getWeatherAT;
        assertEquals("Madrid", text(CurrentWeatherFragment.cityTextView));

        SwipeRefreshLayout swipe = CurrentWeatherFragment.mSwipeRefreshLayout.getSwipeRefreshLayout();
        // No swipe gesture is made: the ForecastFragment's private listener is called directly,
        // and the current weather's layout turning to refreshing shows that one swipe refreshes
        // both pages.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(ForecastFragment.mSwipeRefreshLayout.getSwipeRefreshLayout())).onRefresh();
        assertTrue(swipe.isRefreshing());
        AppRun.awaitFetches();
        // A new task object is expected, as an AsyncTask can be executed only once.
        assertNotEquals(first, CurrentWeatherFragment.getWeatherAT);
        assertTrue(!swipe.isRefreshing() && !ForecastFragment.mSwipeRefreshLayout.getSwipeRefreshLayout().isRefreshing());
    }

    @Test
    public void languageSetsTheLocaleAndTheLangSent() throws Exception {
        AppRun.saveCities("Madrid");
        // The stored value sp is sent as is, while the app sets the default locale to es.
        AppRun.prefs().edit().putString("langListPreference", "sp").commit();
        startAndRefresh();
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("sp", MainActivity.langPref);
        // The newest logged request is this refresh; the log is passed as the assertion message so
        // a failure shows it.
        String log = AppRun.serverLog().get(AppRun.serverLog().size() - 1);
        assertTrue(log, log.contains("q=madrid") && log.endsWith("&lang=sp"));
        // For any language but English the city keeps the name it was saved under
        assertEquals("Madrid", text(CurrentWeatherFragment.cityTextView));
    }

    @Test
    public void shownValuesAreKeptForTheNextStart() throws Exception {
        AppRun.saveCities("Tokyo");
        startAndRefresh();
        // Destroying the activity and then calling AppRun.newProcess leaves only stored data to
        // fill the pages.
        controller.pause().stop().destroy();

        AppRun.newProcess();
        // Counted after the new process, so any fetch made by start() alone would show as a longer
        // log.
        int requests = AppRun.serverLog().size();
        start();
        assertEquals("Tokyo", text(CurrentWeatherFragment.cityTextView));
        assertEquals("8 °C", text(CurrentWeatherFragment.temperatureTextView));
        assertEquals("Tokyo", text(ForecastFragment.cityTextView));
        assertEquals("Moderate breeze 6.9 m/s (E)", text(ForecastFragment.windTextView[0]));
        // No weather task exists after this start, so the texts can only come from what was
        // stored.
        assertNull(CurrentWeatherFragment.getWeatherAT);
        assertEquals(requests, AppRun.serverLog().size());
    }

    @Test
    public void autoRefreshFetchesAtOnceAndShowsTheResult() throws Exception {
        AppRun.saveCities("Sydney");
        AppRun.prefs().edit().putBoolean("autoRefreshCheckBoxPreference", true).commit();
        // Unlike the other tests there is no refresh click: the stored setting alone makes start()
        // create both tasks.
        start();
        assertNotNull(CurrentWeatherFragment.getWeatherAT);
        assertNotNull(ForecastFragment.getForecastAT);
        AppRun.awaitFetches();
        assertEquals("Sydney", text(CurrentWeatherFragment.cityTextView));
        // Once the fetch is done, the content replaces the progress bars on both pages.
        assertEquals(View.VISIBLE, CurrentWeatherFragment.currentWeatherRoot.getVisibility());
        assertEquals(View.GONE, CurrentWeatherFragment.loadWeatherProgressBar.getVisibility());
        assertEquals(View.VISIBLE, ForecastFragment.forecastRelativeLayout.getVisibility());
        assertEquals(View.GONE, ForecastFragment.loadForecasProgressBar.getVisibility());
        assertEquals(3, ForecastFragment.forecastLinearLayout.getChildCount());
    }

    @Test
    public void unknownCityLeavesTheWeatherAsItWasAndToasts() throws Exception {
        AppRun.saveCities("Paris", "Atlantis");
        MainActivity activity = startAndRefresh();
        // Cleared so the toast read below can only come from the failed refresh.
        ShadowToast.reset();
        // Set directly instead of through the dropdown, to pick the second saved city.
        MainActivity.cityPref = "atlantis";
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        AppRun.awaitFetches();
        assertEquals("Paris", text(CurrentWeatherFragment.cityTextView));
        assertEquals("5 °C", text(CurrentWeatherFragment.temperatureTextView));
        // The error answer has no sunrise to convert
        assertEquals(activity.getString(R.string.exception_out_of_bounds), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkErrorKeepsTheValuesAndToasts() throws Exception {
        AppRun.saveCities("Paris");
        MainActivity activity = startAndRefresh();
        // The task is not run: the exception text is set on the static field and onPostExecute is
        // called by reflection with false, as after a failed background step; the page keeps 5 °C
        // and the UnknownHostException text maps to exception_unknown_host.
        GetWeatherAsyncTask.exception = "java.net.UnknownHostException: api.openweathermap.org";
        Method onPostExecute = GetWeatherAsyncTask.class.getDeclaredMethod("onPostExecute", Boolean.class);
        onPostExecute.setAccessible(true);
        onPostExecute.invoke(new GetWeatherAsyncTask(), false);
        assertEquals("5 °C", text(CurrentWeatherFragment.temperatureTextView));
        assertEquals(activity.getString(R.string.exception_unknown_host), ShadowToast.getTextOfLatestToast());
    }
}
