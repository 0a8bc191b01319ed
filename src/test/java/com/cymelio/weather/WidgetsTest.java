/*
 * Tests ClockWidget and WeatherWidget through Robolectric's AppWidgetManager shadow, with
 * HomeScreenShadow configured alongside: each widget is created on the host, then the test waits
 * until its last-update view no longer shows the widget_update text before reading its views.
 * Preferences written through AppRun before placing decide the city and any cached values, and the
 * server log counts fetches. The clock tick is checked on ShadowAlarmManager, whose alarm is fired
 * by hand.
 */
package com.cymelio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.view.widget.ClockWidget;
import com.cymelio.weather.view.widget.WeatherWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The clock widget and the weather widget, called as a home screen calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreenShadow.class)
public class WidgetsTest {
    private Application app;
    /**
     * Shadow of the application's AppWidgetManager; it creates widgets and keeps their inflated
     * views for reading.
     */
    private ShadowAppWidgetManager host;

    @Before
    public void newProcess() throws Exception {
        AppRun.newProcess();
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(AppWidgetManager.getInstance(app));
    }

    private String text(int widget, int viewId) {
        return ((TextView) host.getViewFor(widget).findViewById(viewId)).getText().toString();
    }

    /** Places a widget as a home screen does and waits for its fetch to be drawn. */
    private int place(Class<? extends AppWidgetProvider> provider, int layout) throws InterruptedException {
        int widget = host.createWidget(provider, layout);
        awaitDrawn(widget);
        return widget;
    }

    private void awaitDrawn(int widget) throws InterruptedException {
        // Polled through AppRun.until; the widget_update text is the placeholder shown until a
        // fetch is drawn.
        AppRun.until(() -> !text(widget, R.id.lastupdateTextView).equals(app.getString(R.string.widget_update)));
    }

    @Test
    public void clockWidgetTicksWhileEnabled() throws Exception {
        // A provider built directly and fed broadcasts, so the alarm it sets can be checked before
        // any widget is placed.
        ClockWidget clock = new ClockWidget();
        clock.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm tick = alarms.getNextScheduledAlarm();
        // One tick a second on RTC, the wall-clock alarm type that does not wake the device.
        assertEquals(1000, tick.getIntervalMs());
        assertEquals(AlarmManager.RTC, tick.getType());

        int widget = place(ClockWidget.class, R.layout.widget_clock);
        // Fires the alarm's PendingIntent as the alarm would; idling lets the update it starts
        // finish.
        tick.operation.send();
        AppRun.idle();
        // The expected time and date are formatted here with the same patterns and the default
        // locale.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()), text(widget, R.id.timeTextView));
        assertEquals(new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(new Date()), text(widget, R.id.dateTextView));

        clock.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // Disabling, which is sent when the last clock widget goes, must cancel the tick.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void clockWidgetDrawsTheSavedCitysWeather() throws Exception {
        // Only the city is stored; the weather values below come from fetching it.
        AppRun.prefs().edit().putString("city", "Paris").commit();
        int widget = place(ClockWidget.class, R.layout.widget_clock);
        assertEquals("Paris", text(widget, R.id.cityTextView));
        assertEquals("5 °C", text(widget, R.id.temperatureTextView));
        assertEquals("Overcast clouds", text(widget, R.id.cloudinessTextView));
        // Day, month name and time; the digits vary with the clock, so only the shape is checked.
        assertTrue(text(widget, R.id.lastupdateTextView).matches("\\d{1,2} \\S+ at \\d{1,2}:\\d\\d"));
        assertNotNull(((ImageView) host.getViewFor(widget).findViewById(R.id.weatherImageView)).getDrawable());
        assertNotNull(((ImageView) host.getViewFor(widget).findViewById(R.id.flagImageView)).getDrawable());

        // The refresh control sends an update for this widget, which fetches again
        int requests = AppRun.serverLog().size();
        host.getViewFor(widget).findViewById(R.id.refreshImageButton).performClick();
        AppRun.until(() -> {
            try {
                // serverLog throws the checked IOException, which the lambda cannot pass on, so it
                // becomes an AssertionError.
                return AppRun.serverLog().size() > requests;
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        // The new answer is drawn once the placeholder goes away again.
        awaitDrawn(widget);

        // A tap on the icon opens the app
        host.getViewFor(widget).findViewById(R.id.weatherImageView).performClick();
        // The tap on the icon should have started MainActivity; the next started intent is read
        // from the application's shadow.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void failedFetchDrawsTheWidgetsCacheElseTheAppsValues() throws Exception {
        // Atlantis gets no answer, so with no widget cache the widget falls back to the app's
        // stored temperature and cloudiness.
        AppRun.prefs().edit().putString("city", "Atlantis").putString("temperature", "3 °C")
                .putString("cloudiness", "Mist").commit();
        int widget = place(ClockWidget.class, R.layout.widget_clock);
        assertEquals("3 °C", text(widget, R.id.temperatureTextView));
        assertEquals("Mist", text(widget, R.id.cloudinessTextView));

        // Once the widget's own keys exist they win over the app's values: 7 °C instead of 3 °C.
        AppRun.prefs().edit().putString("flagClockWidget", "gb").putString("temperatureClockWidget", "7 °C").commit();
        widget = place(ClockWidget.class, R.layout.widget_clock);
        assertEquals("7 °C", text(widget, R.id.temperatureTextView));
    }

    @Test
    public void weatherWidgetDrawsTheFetchOrItsCache() throws Exception {
        AppRun.prefs().edit().putString("city", "New York").putString("langListPreference", "en").commit();
        int widget = place(WeatherWidget.class, R.layout.widget_weather);
        assertEquals("New York", text(widget, R.id.cityTextView));
        assertEquals("-2 °C", text(widget, R.id.temperatureTextView));
        assertEquals("Clear sky", text(widget, R.id.cloudinessTextView));
        // This layout has no time view, so findViewById gives null.
        assertNull(host.getViewFor(widget).findViewById(R.id.timeTextView));

        // The failed fetch for Atlantis leaves the city and temperature from the first placement's
        // New York answer.
        AppRun.prefs().edit().putString("city", "Atlantis").commit();
        widget = place(WeatherWidget.class, R.layout.widget_weather);
        assertEquals("New York", text(widget, R.id.cityTextView));
        assertEquals("-2 °C", text(widget, R.id.temperatureTextView));
    }
}
