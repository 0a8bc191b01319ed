/*
 * Provides a placeholder fragment that only inflates the fragment_empty layout and has no state or
 * behaviour of its own.
 */
package com.cymelio.weather.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cymelio.weather.R;

public class EmptyFragment extends Fragment {

    public EmptyFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the container passed in is not used.
        return inflater.inflate(R.layout.fragment_empty, null);
    }
}
