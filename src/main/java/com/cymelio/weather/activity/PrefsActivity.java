/*
 * Hosts a settings screen: the activity puts a preference fragment built from the
 * preference_screen XML into its layout. For three list preferences the fragment shows the chosen
 * entry's label as the summary. It sets those labels in onResume and again when one of those keys
 * changes, through a listener that is registered in onResume and removed in onPause. Tapping the
 * favorites-city preference starts an activity by action string.
 */
package com.cymelio.weather.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.ActionBarActivity;

import com.cymelio.weather.R;

public class PrefsActivity extends ActionBarActivity {
    /**
     * The favorites screen is reached by this action through an implicit Intent, not by naming a
     * class.
     */
    static final String ACTION_FAV_CITIES = "com.cymelio.weather.FAV_CITIES";
    // Favorites cities
    static PreferenceScreen favoritesCityPreferenceScreen;
    /**
     * Static, so it outlives any single activity instance; it receives the application context,
     * not the activity.
     */
    private static Context context;

    //====================BUILT-IN METHODS====================//
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference);
        setContext(this.getApplicationContext());
        // Enable home buttons
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Using replace, not add, means a fragment restored after recreation is swapped out rather
        // than stacked under the new one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.activityPreference, new MyPreferenceFragment())
                .commit();
    }

    public static void setContext(Context mcontext) {
        // Only the first stored context is kept: once it is non-null, later calls change nothing.
        if (context == null) {
            context = mcontext;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
    //===========================================================//

    //====================NESTED CLASSES====================//
    // Fragment-class for preferences
    public static class MyPreferenceFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static final String KEY_PREF_COUNT_OF_DAYS = "countOfDaysListPreference";
        private static final String KEY_PREF_UNITS = "unitsListPreference";
        private static final String KEY_PREF_ICONS = "iconsListPreference";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_screen);
        }

        @Override
        public void onResume() {
            // Summaries are set here as well as in the change listener, so values changed while
            // the screen was hidden show up on return.
            super.onResume();
            // List preferences
            findPreference(KEY_PREF_COUNT_OF_DAYS).setSummary(
                    ((ListPreference) findPreference(KEY_PREF_COUNT_OF_DAYS)).getEntry());
            findPreference(KEY_PREF_UNITS).setSummary(
                    ((ListPreference) findPreference(KEY_PREF_UNITS)).getEntry());
            findPreference(KEY_PREF_ICONS).setSummary(
                    ((ListPreference) findPreference(KEY_PREF_ICONS)).getEntry());
            // Preference for cities
            final Preference favoritesCityPreference = findPreference("favoritesCityPreference");
            // Set on each resume, so the listener from the previous resume is replaced.
            favoritesCityPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Open the favorite cities screen
                    startActivity(new Intent(ACTION_FAV_CITIES));
                    return true;
                }
            });
            // Set up a listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            // Unregistering here pairs with registering in onResume, so changes reach the
            // summaries only while the fragment is resumed.
            super.onPause();
            // Unregister the listener whenever a key changes
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The cast below holds for these three list preferences, so other keys are skipped.
            if (key.equals(KEY_PREF_COUNT_OF_DAYS) || key.equals(KEY_PREF_UNITS)
                    || key.equals(KEY_PREF_ICONS)) {
                findPreference(key).setSummary(((ListPreference) findPreference(key)).getEntry());
            }
        }
    }
}
