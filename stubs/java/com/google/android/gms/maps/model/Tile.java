/*
 * Stand-in for Google Maps (a renderer on Google Play services that cannot be had here): a plain
 * map that draws nothing and keeps what the app sets on it, so that it can be read back.
 */
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
