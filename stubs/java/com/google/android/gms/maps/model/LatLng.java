/*
 * Stand-in for Google Maps (a renderer on Google Play services that cannot be had here): a plain
 * map that draws nothing and keeps what the app sets on it, so that it can be read back.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Stored as given, where Google's LatLng clamps latitude to ±90 and wraps longitude into
        // [-180, 180).
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
