/*
 * Covers the options menu, the preference screen of PrefsActivity and the favourite cities screen.
 * Each test starts from AppRun.newProcess and builds its activity after seeding preferences. The
 * preference fragment is read through settings, which idles first.
 */
package com.cymelio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cymelio.weather.activity.CustomPrefsActivity;
import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.activity.PrefsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The options menu, the settings and the favourite cities screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void newProcess() throws Exception {
        AppRun.newProcess();
    }

    private static PrefsActivity.MyPreferenceFragment settings(PrefsActivity activity) {
        AppRun.idle();
        // Idling first runs pending fragment work, so the preference fragment can be found by its
        // container id.
        return (PrefsActivity.MyPreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activityPreference);
    }

    @Test
    public void optionsMenuOpensSettingsAndExits() {
        AppRun.saveCities("Paris");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // Settings starts PrefsActivity through an explicit component.
        assertEquals(PrefsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_exit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void listPreferencesShowTheirChoice() {
        // The values are stored before the screen is built, so the summaries are set from them at
        // start.
        AppRun.prefs().edit().putString("unitsListPreference", "fahrenheit").putString("langListPreference", "ru").commit();
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PrefsActivity.MyPreferenceFragment fragment = settings(activity);
        // With no stored count the summary shows 16, and an unset icon set shows Default.
        assertEquals("16", fragment.findPreference("countOfDaysListPreference").getSummary().toString());
        assertEquals("Fahrenheit (°F)", fragment.findPreference("unitsListPreference").getSummary().toString());
        assertEquals("Default", fragment.findPreference("iconsListPreference").getSummary().toString());
        assertEquals("Russian", fragment.findPreference("langListPreference").getSummary().toString());

        ((ListPreference) fragment.findPreference("iconsListPreference")).setValue("ic_weezle_");
        // Changing the value later updates the summary to the new entry's label.
        assertEquals("Weezle", fragment.findPreference("iconsListPreference").getSummary().toString());
    }

    @Test
    public void favouriteCitiesOpenFromSettings() {
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PrefsActivity.MyPreferenceFragment fragment = settings(activity);
        Preference favourites = fragment.findPreference("favoritesCityPreference");
        // The click listener is called directly, and it starts an activity by action.
        favourites.getOnPreferenceClickListener().onPreferenceClick(favourites);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.cymelio.weather.FAV_CITIES", intent.getAction());
        assertEquals(CustomPrefsActivity.class.getName(),
                activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    @Test
    public void aboutShowsVersionAndDeveloper() {
        PrefsActivity activity = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        ListView list = settings(activity).getListView();
        Preference about = settings(activity).findPreference("aboutDialogPreference");
        // The about item opens from a list click, so its row index is found by matching the
        // adapter's items.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == about) {
                list.performItemClick(null, i, 0);
            }
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.aboutVersionTextView)).getText().toString());
        assertEquals(activity.getString(R.string.developer), ((TextView) dialog.findViewById(R.id.aboutDeveloperNameTextView)).getText().toString());
    }

    @Test
    public void favouriteCitiesAreAddedDeletedAndKept() {
        AppRun.saveCities("Paris");
        CustomPrefsActivity activity = Robolectric.buildActivity(CustomPrefsActivity.class).setup().get();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.containerLinearLayout);
        EditText field = (EditText) activity.findViewById(R.id.addCityEditText);
        // The add button is taken as the second child of the field's parent, so the layout must
        // keep that order.
        View addButton = ((ViewGroup) field.getParent()).getChildAt(1);

        // Empty input, digits only and hyphens only are all refused with the same toast.
        for (String refused : new String[]{"", "123", "--"}) {
            ShadowToast.reset();
            field.setText(refused);
            addButton.performClick();
            assertEquals(activity.getString(R.string.enter_new_city), ShadowToast.getTextOfLatestToast());
        }
        field.setText("new york");
        addButton.performClick();
        field.setText("rio de-janeiro");
        // Pressing Enter on the field also adds the city, toasts the capitalised name and clears
        // the field.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Rio de-Janeiro added", ShadowToast.getTextOfLatestToast());
        assertEquals("", field.getText().toString());
        // Paris plus the two added names give three rows.
        assertEquals(3, list.getChildCount());

        // Row 0 is Paris, the saved city, so deleting it leaves the two added ones.
        list.getChildAt(0).findViewById(R.id.delete_button).performClick();
        assertEquals("Paris removed", ShadowToast.getTextOfLatestToast());

        // A new activity reads the saved list, which shows that adds and deletes were written and
        // their order kept.
        CustomPrefsActivity reopened = Robolectric.buildActivity(CustomPrefsActivity.class).setup().get();
        ViewGroup shown = (ViewGroup) reopened.findViewById(R.id.containerLinearLayout);
        assertEquals(2, shown.getChildCount());
        assertEquals("New York", ((TextView) shown.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Rio de-Janeiro", ((TextView) shown.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
    }
}
