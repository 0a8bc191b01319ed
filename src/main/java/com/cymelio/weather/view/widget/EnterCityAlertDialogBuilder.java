/*
 * Builds and immediately shows a modal dialog asking for a city name. A valid entry is converted,
 * appended to the given city list and saved, and copied into MainActivity's static city fields.
 * Weather is then reloaded and the given EmptyFragment removed. Cancel finishes the activity
 * instead.
 */
package com.cymelio.weather.view.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cymelio.weather.R;
import com.cymelio.weather.activity.CustomPrefsActivity;
import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.fragment.EmptyFragment;
import com.cymelio.weather.util.Converters;

import java.util.ArrayList;

public class EnterCityAlertDialogBuilder {
	private AlertDialog mAlertDialog;

	public EnterCityAlertDialogBuilder(final Context context, final FragmentManager mFragmentManager, final EmptyFragment mEmptyFragment,
                                       final ArrayList<String> citiesArrayList, final CustomPrefsActivity customPrefsActivity) {

        final Resources res = context.getResources();
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        mBuilder.setTitle(res.getString(R.string.dialog_title));
        LayoutInflater dialogInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = dialogInflater.inflate(R.layout.dialog_enter_city, null, false);
		mBuilder.setView(view);

        // The dialog is not cancelable, so back presses and outside taps cannot close it; the user
        // must enter a city or quit.
        mBuilder.setCancelable(false);
		mBuilder.setNegativeButton(res.getString(R.string.dialog_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
                        ((MainActivity)context).finish();
					}
				});
		// No listener is set here because the builder's handler would close the dialog after any
		// click. The real handler is attached after show, so invalid input leaves the dialog open.
		mBuilder.setPositiveButton(res.getString(R.string.dialog_ok), null);

		mAlertDialog = mBuilder.create();
        mAlertDialog.show();
        // getButton returns the button only once the dialog has been shown, so this step must
        // follow show().
        mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText mCityEditText = (EditText) view.findViewById(R.id.enterCityEditText);
                String newCity = mCityEditText.getText().toString();

                // matches tests the whole text. Rejected input is empty, only whitespace, only
                // non-word characters, only digits, or word characters ending or starting with a
                // digit, such as 12, London2 or 1a. New York passes.
                if(newCity.equals("") || newCity.matches("\\s+") || newCity.matches("\\W+")
                        || newCity.matches("\\d+") || newCity.matches("\\w+\\d+") || newCity.matches("\\d+\\w+")) {
                    Toast.makeText(context, res.getString(R.string.enter_new_city), Toast.LENGTH_SHORT).show();
                } else {
                    MainActivity.cityPref = Converters.newCityConverter(newCity);
                    // The city is added before saving so the saved array includes it.
                    citiesArrayList.add(MainActivity.cityPref);
                    customPrefsActivity.saveArrayToSharedPreferences();
                    // currentCity takes the converted display form before cityPref is overwritten
                    // with the request form used for the fetch.
                    MainActivity.currentCity = MainActivity.cityPref;
                    MainActivity.cityPref = Converters.cityRequestConverter(MainActivity.cityPref);
                    MainActivity.getFromFragments();
                    mAlertDialog.dismiss();
                    mFragmentManager.beginTransaction().remove(mEmptyFragment).commit();
                }
            }
        });
	}

	public AlertDialog getCityDialog() {
		return mAlertDialog;
	}
}
