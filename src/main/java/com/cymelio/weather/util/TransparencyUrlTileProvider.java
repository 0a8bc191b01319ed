/*
 * Downloads weather map tiles and makes them see-through. getTile builds the tile path from
 * WeatherMapFragment.typeOfLayer, which it reads on every call, and from zoom, x and y. It then
 * redraws the image at the fixed size through a Paint carrying the constructor's alpha and returns
 * the result as PNG.
 */
package com.cymelio.weather.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.cymelio.weather.fragment.WeatherMapFragment;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Tile provider of the weather layers: fetches the tile of WeatherMapFragment.typeOfLayer and
 * draws it at the given transparency (alpha 0 to 255).
 */
public class TransparencyUrlTileProvider implements TileProvider {
    private final int width;
    private final int height;
    private final Paint paint = new Paint();

    public TransparencyUrlTileProvider(int width, int height, int transparency) {
        this.width = width;
        this.height = height;
        paint.setAlpha(transparency);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // The path order is zoom/x/y, so getTile(4, 2, 3) asks for 3/4/2.png.
        String url = String.format(Locale.US, "http://tile.openweathermap.org/map/" + WeatherMapFragment.typeOfLayer + "/%d/%d/%d.png", zoom, x, y);
        Bitmap tile;
        try (InputStream inputStream = new URL(url).openStream()) {
            tile = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            return NO_TILE;
        }
        // Undecodable data gives NO_TILE, just as a failed download does, so an unknown layer name
        // shows nothing.
        if (tile == null) {
            return NO_TILE;
        }
        Bitmap transparentTile = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Drawing onto a blank ARGB_8888 bitmap multiplies each pixel's alpha by the paint's, so
        // an opaque tile drawn at alpha 140 ends at alpha 140.
        new Canvas(transparentTile).drawBitmap(Bitmap.createScaledBitmap(tile, width, height, true), 0, 0, paint);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        transparentTile.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        return new Tile(width, height, outputStream.toByteArray());
    }
}
