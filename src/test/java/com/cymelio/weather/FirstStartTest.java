/*
 * Starts MainActivity with no saved city and drives the enter-city dialog. A valid name closes the
 * dialog, is saved capitalised and is fetched for both pages. Bad names keep the dialog open with
 * a toast, and Cancel finishes the activity.
 */
package com.cymelio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.fragment.CurrentWeatherFragment;
import com.cymelio.weather.fragment.EmptyFragment;
import com.cymelio.weather.fragment.ForecastFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** With no city saved, the enter-city dialog asks for one. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    private MainActivity activity;
    private AlertDialog dialog;

    @Before
    public void start() throws Exception {
        AppRun.newProcess();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling first runs whatever setup left queued on the main looper before the latest dialog
        // is taken.
        AppRun.idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void enter(String city) throws InterruptedException {
        ((EditText) dialog.findViewById(R.id.enterCityEditText)).setText(city);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the button's handling, including any toast or fragment change, finish before
        // the caller checks.
        AppRun.idle();
    }

    @Test
    public void validCityIsSavedShownAndFetched() throws Exception {
        assertTrue(dialog.isShowing());
        // Until a city exists the pager shows an EmptyFragment, which must be gone after a valid
        // entry.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof EmptyFragment));

        enter("new york");
        AppRun.awaitFetches();

        assertFalse(dialog.isShowing());
        assertFalse(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof EmptyFragment));
        // The typed "new york" is stored capitalised under the first cities key.
        assertEquals("New York", PreferenceManager.getDefaultSharedPreferences(activity).getString("citiesPref_0", null));
        assertEquals("New York", CurrentWeatherFragment.cityTextView.getText().toString());
        assertEquals("-2 °C", CurrentWeatherFragment.temperatureTextView.getText().toString());
        assertEquals("New York", ForecastFragment.cityTextView.getText().toString());
        assertEquals(7, ForecastFragment.forecastLinearLayout.getChildCount());
    }

    @Test
    public void emptyOrDigitsAreRefusedAndTheDialogStays() throws Exception {
        // Empty input, digits only, digits inside a name and blanks only are all refused.
        for (String city : new String[]{"", "12", "Paris2", "  "}) {
            ShadowToast.reset();
            enter(city);
            // The input is the assertion message, so a failure names its case.
            assertEquals(city, activity.getString(R.string.enter_new_city), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // A missing size key reads as 0, so this also holds if nothing was ever written.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("citiesPref_size", 0));
    }

    @Test
    public void cancelClosesTheApp() {
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.idle();
        assertTrue(activity.isFinishing());
    }
}
