/*
 * Runs MainActivity under Robolectric with native graphics, so drawing the decor view into a
 * bitmap gives real pixels at the configured 360x640dp xhdpi size. The steps must come in order:
 * set the activity up, call AppRun.idle, answer the first-start dialog only when it is showing and
 * a city was given, await the fetches, then print the texts and draw. The widget part runs after
 * the activity is destroyed and reads each widget's views back from the shadow of
 * AppWidgetManager.
 */
package com.cymelio.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.view.widget.ClockWidget;
import com.cymelio.weather.view.widget.WeatherWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The app's start, as the phone would run it (not part of the test run): launches MainActivity,
 * types -Dcity into the first-start dialog when given, waits for the fetches, prints the texts on
 * the screen and writes the screen to -Dscreenshot (target/screen.png). With -Dwidgets=true it also
 * places a clock widget and a weather widget as a home screen does and prints what they show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HomeScreenShadow.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so any first-start dialog
        // already exists when AppRun.idle runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        AppRun.idle();
        // Null when no dialog was shown; the cast takes the latest dialog to be the app's
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no -Dcity the default is empty, so nothing is typed and an open dialog stays open
        // to be printed and drawn below.
        String city = System.getProperty("city", "");
        if (dialog != null && dialog.isShowing() && !city.isEmpty()) {
            ((EditText) dialog.findViewById(R.id.enterCityEditText)).setText(city);
            // The click runs the dialog's own positive handler, as a tap would; idling afterwards
            // lets the work it posts run.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.idle();
        }
        AppRun.awaitFetches();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== Screen");
        System.out.print(AppRun.texts(screen));
        // The bitmap takes the decor view's laid-out size, which for this configuration at 2
        // pixels per dp is 720 by 1280.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // Checked again because the click above may have closed the dialog; only a dialog that is
        // still open is drawn over the page.
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            System.out.println("== Dialog");
            System.out.print(AppRun.texts(dialogView));
            // Centres the dialog by moving the canvas: a 720-pixel-wide screen and a
            // 600-pixel-wide dialog give a shift of 60 pixels, and dividing by 2f keeps the half
            // pixel on odd differences.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
        }
        String screenshot = System.getProperty("screenshot", "target/screen.png");
        // Try-with-resources closes the stream even if compress throws; the folder of the path
        // must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screen written to " + screenshot);

        // Boolean.getBoolean is true only when the property is the text true, in any case; an
        // absent or other value skips the widgets.
        if (Boolean.getBoolean("widgets")) {
            // The person leaves the app (which keeps its values) and places the widgets
            controller.pause().stop().destroy();
            Application app = RuntimeEnvironment.getApplication();
            // The enable broadcast is addressed to ClockWidget by class and sent before any clock
            // widget exists, as happens for the first widget a home screen places.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, ClockWidget.class));
            int clock = showWidget(ClockWidget.class, R.layout.widget_clock);
            // An explicit clock update after placing, with idling, so the clock texts are set
            // before they are printed.
            app.sendBroadcast(new Intent(ClockWidget.CLOCK_WIDGET_UPDATE));
            AppRun.idle();
            System.out.println("== ClockWidget");
            System.out.print(AppRun.texts(host().getViewFor(clock)));
            int weather = showWidget(WeatherWidget.class, R.layout.widget_weather);
            System.out.println("== WeatherWidget");
            System.out.print(AppRun.texts(host().getViewFor(weather)));
        }
    }

    /**
     * Looked up on each call; getInstance for the same application gives the shadow that holds the
     * widgets created here.
     */
    private static ShadowAppWidgetManager host() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** Places one widget as a home screen does and waits until its fetch is drawn. */
    private static int showWidget(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        // createWidget inflates the layout and runs the provider's update for the new id, as
        // placing it on a home screen would.
        int id = host().createWidget(provider, layout);
        String updating = RuntimeEnvironment.getApplication().getString(R.string.widget_update);
        // Waits while the last-update view still shows the widget_update string; contentEquals
        // compares it with whatever CharSequence the view holds, styled or not.
        AppRun.until(() -> !updating.contentEquals(((TextView) host().getViewFor(id).findViewById(R.id.lastupdateTextView)).getText()));
        return id;
    }
}
