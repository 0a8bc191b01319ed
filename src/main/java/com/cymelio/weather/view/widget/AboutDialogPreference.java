/*
 * Preference that opens an about dialog showing the installed app version and the developer name.
 * When the dialog closes, it records whether the positive button was used.
 */
package com.cymelio.weather.view.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.cymelio.weather.R;

public class AboutDialogPreference extends DialogPreference {
	private TextView versionTextView, developerTextView;

	public AboutDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Passing null text removes the negative button, leaving only the positive one.
		setNegativeButtonText(null);
		setDialogLayoutResource(R.layout.dialog_about);
	}

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        versionTextView = (TextView) view.findViewById(R.id.aboutVersionTextView);
        developerTextView = (TextView) view.findViewById(R.id.aboutDeveloperNameTextView);

        String version;
		try {
			// The label is the version string resource, a space, then the versionName of this
			// installed package.
			version = getContext().getResources().getString(R.string.version)
					+ " "
					+ getContext().getPackageManager().getPackageInfo(
							getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the label falls back to the fixed number 0.0.
            e.printStackTrace();
			version = getContext().getResources().getString(R.string.version)
					+ " 0.0";
		}
        versionTextView.setText(version);
        
        String developer = getContext().getResources().getString(R.string.developer);
        developerTextView.setText(developer);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Stores true under this preference's key when the dialog closes through the positive
        // button, and false for any other way of closing it.
        persistBoolean(positiveResult);
    }
}
