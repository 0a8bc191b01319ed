/*
 * Stand-in for Google Maps (a renderer on Google Play services that cannot be had here): a plain
 * map that draws nothing and keeps what the app sets on it, so that it can be read back.
 */
package com.google.android.gms.maps.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);

    /** Fetches the bytes at getTileUrl; no tile when there is no URL or the fetch fails. */
    @Override
    public final Tile getTile(int x, int y, int zoom) {
        URL url = getTileUrl(x, y, zoom);
        if (url == null) {
            return NO_TILE;
        }
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new Tile(width, height, out.toByteArray());
        } catch (IOException e) {
            // A failed fetch gives NO_TILE here, so the map treats the tile as absent, where
            // Google's UrlTileProvider gives null, which lets the map ask for that tile again
            // later.
            return NO_TILE;
        }
    }
}
