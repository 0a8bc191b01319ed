/*
 * Stand-in for Google Maps (a renderer on Google Play services that cannot be had here): a plain
 * map that draws nothing and keeps what the app sets on it, so that it can be read back.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private View infoWindow;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }

    /** Asks the map's info window adapter for the window, then for its contents, as a map does. */
    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
        View view = adapter == null ? null : adapter.getInfoWindow(this);
        if (view == null && adapter != null) {
            view = adapter.getInfoContents(this);
        }
        // With no adapter, or when both adapter calls give null, nothing is kept and
        // isInfoWindowShown stays false, where Google's map falls back to its default info window.
        infoWindow = view;
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null;
    }

    /** The view the adapter gave for the open info window, or null when it is closed. */
    public View getInfoWindow() {
        return infoWindow;
    }
}
