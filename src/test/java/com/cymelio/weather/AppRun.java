/*
 * Shared helpers for the Robolectric tests. newProcess clears static state left by an earlier
 * test, and saveCities and prefs seed settings before an activity is built. idle, until and
 * awaitFetches drive the main looper while background fetches finish, and texts walks a view tree
 * into readable lines.
 */
package com.cymelio.weather;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymelio.weather.activity.CustomPrefsActivity;
import com.cymelio.weather.fragment.CurrentWeatherFragment;
import com.cymelio.weather.fragment.ForecastFragment;
import com.cymelio.weather.fragment.WeatherMapFragment;
import com.cymelio.weather.util.asynctask.GetForecastAsyncTask;
import com.cymelio.weather.util.asynctask.GetWeatherAsyncTask;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers that run the app under Robolectric as the phone would. */
public final class AppRun {
    /**
     * Each name, taken under com.cymelio.weather, must be a class with a static field called
     * context; a missing class or field makes newProcess throw.
     */
    private static final String[] CONTEXT_HOLDERS = {
            "util.asynctask.GetWeatherAsyncTask", "util.asynctask.GetForecastAsyncTask",
            "util.asynctask.RefreshClockWidgetAsyncTask", "util.asynctask.RefreshWeatherWidgetAsyncTask",
            "view.adapter.MyFragmentPagerAdapter", "activity.PrefsActivity"};

    /**
     * The app's classes keep the first context they are given, and Robolectric keeps classes loaded
     * from one test to the next: forget them, as a new process would.
     */
    public static void newProcess() throws Exception {
        for (String holder : CONTEXT_HOLDERS) {
            Field field = Class.forName("com.cymelio.weather." + holder).getDeclaredField("context");
            field.setAccessible(true);
            // The field is static, so the receiver is null; setAccessible lets this reach a
            // private field.
            field.set(null, null);
        }
        // Clearing the task fields makes awaitFetches wait only for fetches started in this test.
        // Clearing the exceptions stops the info window from using the results of an earlier test.
        CurrentWeatherFragment.getWeatherAT = null;
        ForecastFragment.getForecastAT = null;
        WeatherMapFragment.mGoogleMap = null;
        GetWeatherAsyncTask.exception = null;
        GetForecastAsyncTask.exception = null;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Saves the favourite cities as the favourite cities screen does. */
    public static void saveCities(String... cities) {
        // Going through the activity's own save method writes keys such as citiesPref_0 and
        // citiesPref_size the way the app reads them.
        new CustomPrefsActivity(prefs(), new ArrayList<>(Arrays.asList(cities))).saveArrayToSharedPreferences();
    }

    /** The requests the stand-in weather server has had so far. */
    public static List<String> serverLog() throws IOException {
        // The path is relative, so it resolves against the working directory of the test run.
        return Files.readAllLines(Paths.get("target/weather-server.log"));
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or 20 s have passed. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        do {
            // The condition is checked only after an idle, so even a condition that is already
            // true costs one pass. The 20 ms sleep leaves time for background threads between
            // passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        throw new AssertionError("timed out");
    }

    /** Runs the main looper until the weather and forecast fetches have returned. */
    public static void awaitFetches() throws InterruptedException {
        until(() -> done(CurrentWeatherFragment.getWeatherAT) && done(ForecastFragment.getForecastAT));
    }

    private static boolean done(AsyncTask<?, ?, ?> task) {
        // A null task counts as done, so a page that never started a fetch does not hold up
        // awaitFetches.
        return task == null || task.getStatus() == AsyncTask.Status.FINISHED;
    }

    /** The texts a person sees under root, one per line, behind the id of their view. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Views that are GONE or INVISIBLE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // A view without an id gives a line that starts with ": ".
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            out.append(id).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
