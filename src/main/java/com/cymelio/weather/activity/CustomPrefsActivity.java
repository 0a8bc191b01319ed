package com.cymelio.weather.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymelio.weather.R;
import com.cymelio.weather.util.Converters;

import java.util.ArrayList;

/**
 * Screen for editing the favorite city list. MainActivity also builds it with the two-argument
 * constructor, without starting it, only to reuse the load and save methods on its own list. Views
 * exist only after onCreate, so an instance built that way must not call the view methods.
 */
public class CustomPrefsActivity extends ActionBarActivity {
    private EditText addCityEditText;
    private SharedPreferences mSharedPreferences;
    // Main Layout View Container
    private ViewGroup mContainerView;
    // Names of favorite cities (each one has a view in mContainerView)
    private ArrayList<String> citiesArrayList;
    LinearLayout favoriteCitiesLinearLayout;
    TableLayout favoriteCityTableLayout;

    public CustomPrefsActivity() {
    }

    /**
     * Shares the caller's list, so loadArrayFromSharedPreferences refills that same list.
     */
    public CustomPrefsActivity(SharedPreferences mSharedPreferences, ArrayList<String> citiesArrayList) {
        this.mSharedPreferences = mSharedPreferences;
        this.citiesArrayList = citiesArrayList;
    }

    /**
     * Returns the live list, so changes made through it affect this object.
     */
    public ArrayList<String> getCitiesArrayList() {
        return citiesArrayList;
    }

    //====================BUILT-IN METHODS====================//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_cities);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        LayoutInflater layoutInflater = getLayoutInflater();
        favoriteCitiesLinearLayout = (LinearLayout) findViewById(R.id.favoriteCitiesLinearLayout);
        favoriteCityTableLayout = (TableLayout) layoutInflater.inflate(R.layout.day_forecast, null, false);
        addCityEditText = (EditText) findViewById(R.id.addCityEditText);
        // Container view is where we will dynamically add/remove city views
        mContainerView = (ViewGroup) findViewById(R.id.containerLinearLayout);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        citiesArrayList = new ArrayList<>();
        // Views are built only when at least one city was saved.
        if (loadArrayFromSharedPreferences()) {
            loadCityView();
        }
        // Acting only on ACTION_DOWN adds the city once per key press. Returning true consumes
        // Enter, so it never reaches the EditText.
        addCityEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    addCity();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
    //===========================================================//

    //====================USER-DEFINED METHODS===================//
    // Event handler for "Add City" button
    public void onClickAddCityButton(View v) {
        addCity();
    }

    // Check if new city is valid, then transform it, add it into array (and shared preferences)
    // and into linearLayout
    public void addCity() {
        // matches() tests the whole string, and \w also covers digits, so "12", "Paris2", "2Paris"
        // and "--" are all rejected. "New York" and "Paris 2" pass.
        String newCity = addCityEditText.getText().toString();
        // Check if new city not empty
        if (newCity.equals("") || newCity.matches("\\s+") || newCity.matches("\\W+") || newCity.matches("\\d+")
                || newCity.matches("\\w+\\d+") || newCity.matches("\\d+\\w+")) {
            Toast.makeText(getBaseContext(), getBaseContext().getResources().getString(R.string.enter_new_city), Toast.LENGTH_SHORT).show();
        } else {
            // Transform new city by converter
            newCity = Converters.newCityConverter(newCity);
            // Add the new city into array
            citiesArrayList.add(newCity);
            // Save array with new city into shared preferences
            saveArrayToSharedPreferences();
            // Add the new city into linearLayout
            addCityView(newCity);
            // Clear the EditText
            addCityEditText.setText("");
        }
    }

    // Save array of cities into shared preferences
    public boolean saveArrayToSharedPreferences() {
        // SharedPreferences.Editor
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        // Save size of array
        mEditor.putInt("citiesPref_size", citiesArrayList.size());
        // Save array itself
        for (int i = 0; i < citiesArrayList.size(); i++) {
            // Remove old item
            mEditor.remove("citiesPref_" + i);
            // Save new item
            mEditor.putString("citiesPref_" + i, citiesArrayList.get(i));
        }
        // Stored as "citiesPref_size" plus one "citiesPref_<i>" string per index. Keys beyond the
        // new size are not deleted: shrinking from 3 to 2 leaves "citiesPref_2" stored, so readers
        // must stop at the stored size. commit writes synchronously and returns whether the write
        // succeeded.
        return mEditor.commit();
    }

    // Load array of cities from shared preferences
    public Boolean loadArrayFromSharedPreferences() {
        // Clearing first lets this run on every resume without duplicating entries. A missing
        // index key adds null to the list. Returns false when the size is absent or 0.
        citiesArrayList.clear();
        // Read size of array
        int size = mSharedPreferences.getInt("citiesPref_size", 0);
        if (size > 0) {
            // Read array itself
            for (int i = 0; i < size; i++) {
                citiesArrayList.add(mSharedPreferences.getString("citiesPref_" + i, null));
            }
        } else {
            return false;
        }
        return true;
    }

    // Load views of cities
    public Boolean loadCityView() {
        // Check if citiesArrayList is empty
        if (citiesArrayList.isEmpty()) {
            return false;
        } else {
            // Inserting at i keeps view i matched to list entry i, which removeCity depends on.
            // This assumes the container starts with no city views.
            for (int i = 0; i < citiesArrayList.size(); i++) {
                // Create LayoutInflater and get data from XML-resource (`item_favorite_city`) by inflater
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                final ViewGroup newView = (ViewGroup) layoutInflater.inflate(R.layout.item_favorite_city, mContainerView, false);
                // Show city name
                TextView textView = (TextView) newView.findViewById(android.R.id.text1);
                textView.setText(citiesArrayList.get(i));
                mContainerView.addView(newView, i);
                // Set Event handler for delete button
                newView.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeCity(newView);
                    }
                });
            }
        }
        return true;
    }

    // Delete city view
    public Boolean removeCity(View newView) {
        // Check if array of cities is empty
        if (citiesArrayList.isEmpty()) {
            return false;
        } else {
            // List index and view index must stay equal, because indexOfChild is used for both.
            // The name is read before anything is removed, and the list entry is removed before
            // the view, since indexOfChild no longer finds a view once it has been removed.
            Toast.makeText(getBaseContext(), citiesArrayList.get(mContainerView.indexOfChild(newView)) + " " + getBaseContext().getResources().getString(R.string.city_removed), Toast.LENGTH_SHORT).show();
            // Remove city from array
            citiesArrayList.remove(mContainerView.indexOfChild(newView));
            // Remove city from view
            mContainerView.removeView(newView);
            // Save new array into shared preferences
            saveArrayToSharedPreferences();
        }
        return true;
    }

    // Add city view
    public Boolean addCityView(final String newCity) {
        // Check if array of cities is empty
        if (citiesArrayList.isEmpty()) {
            return false;
        } else {
            // Create LayoutInflater and get data from XML-resource (`item_favorite_city`) by inflater
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // Called after the city is appended to the list, so the list is never empty here. The
            // view is appended at the end, matching the list order.
            final ViewGroup newView = (ViewGroup) layoutInflater.inflate(R.layout.item_favorite_city, mContainerView, false);
            // Show city name
            TextView textView = (TextView) newView.findViewById(android.R.id.text1);
            textView.setText(newCity);
            // Set Event handler for delete button
            newView.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeCity(newView);
                }
            });
            // Add city
            mContainerView.addView(newView, mContainerView.getChildCount());
            Toast.makeText(getBaseContext(), newCity + " " + getBaseContext().getResources().getString(R.string.city_added), Toast.LENGTH_SHORT).show();
        }
        return true;
    }
    //===========================================================//
}
