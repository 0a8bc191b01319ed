/*
 * Stand-in for Google Maps (a renderer on Google Play services that cannot be had here): a plain
 * map that draws nothing and keeps what the app sets on it, so that it can be read back.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> mapOverlays;
    private final TileProvider tileProvider;

    /**
     * Google's TileOverlay has no public constructor or getTileProvider; here remove only drops
     * this overlay from the list given at construction.
     */
    public TileOverlay(List<TileOverlay> mapOverlays, TileProvider tileProvider) {
        this.mapOverlays = mapOverlays;
        this.tileProvider = tileProvider;
    }

    /** Nothing is drawn, so no tile is cached. */
    public void clearTileCache() {
    }

    public void remove() {
        mapOverlays.remove(this);
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
