/*
 * With the map page turned on and Paris fetched, checks the third page's marker, info window and
 * camera. It also checks the marker and info window taps, the base map and weather layer spinners,
 * and how a weather layer tile is built. Tests reach the map through the static
 * WeatherMapFragment.mGoogleMap and call the spinner listeners directly.
 */
package com.cymelio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;
import android.widget.TextView;

import com.cymelio.weather.activity.MainActivity;
import com.cymelio.weather.fragment.CurrentWeatherFragment;
import com.cymelio.weather.fragment.WeatherMapFragment;
import com.cymelio.weather.util.TransparencyUrlTileProvider;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The weather map. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    private MainActivity activity;

    @Before
    public void startWithTheMapPage() throws Exception {
        AppRun.newProcess();
        AppRun.saveCities("Paris");
        // This setting adds the map as the pager's third page, so it is written before the
        // activity is built.
        AppRun.prefs().edit().putBoolean("weatherMapIsShowCheckBoxPreference", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppRun.idle();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        AppRun.awaitFetches();
    }

    private static GoogleMap map() {
        return WeatherMapFragment.mGoogleMap;
    }

    /** Picks an item as the spinner's dropdown does (Robolectric's setSelection tells the listener twice). */
    private void select(int spinnerId, int position) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        // The listener is told once, with no view and the position as the id, as a real pick
        // would.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    private static TileProvider weatherLayer() {
        for (TileOverlay overlay : map().getTileOverlays()) {
            // Any overlay not using the OpenStreetMap provider counts as the weather layer; the
            // method returns null when there is none.
            if (overlay.getTileProvider() != WeatherMapFragment.osmTileProvider) {
                return overlay.getTileProvider();
            }
        }
        return null;
    }

    @Test
    public void mapIsTheThirdPageWithTheFetchedCity() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainViewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Map", pager.getAdapter().getPageTitle(2));
        assertNotNull(map());

        assertEquals(1, map().getMarkers().size());
        Marker marker = map().getMarkers().get(0);
        assertEquals(48.8534, marker.getPosition().latitude, 1e-9);
        assertEquals(2.3488, marker.getPosition().longitude, 1e-9);
        assertEquals(R.drawable.marker_city, marker.getIcon().resourceId);
        assertEquals(48.8534, map().getCameraPosition().target.latitude, 1e-9);
        assertTrue(marker.isInfoWindowShown());
        // The lines come from CustomInfoWindowAdapter: city, converted temperature, then
        // cloudiness.
        assertEquals("Paris\n5 °C\nOvercast clouds", ((TextView) marker.getInfoWindow()).getText().toString());
    }

    @Test
    public void cityNameTurnsThePagerToTheMap() {
        CurrentWeatherFragment.cityTextView.performClick();
        // With the map as a page, the name turns the pager to index 2 instead of opening the map
        // over the content.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.mainViewPager)).getCurrentItem());
    }

    @Test
    public void markerTapTogglesTheInfoWindowAndItsTapZoomsIn() {
        Marker marker = map().getMarkers().get(0);
        // Returning true consumes the click so the map's own handling does not run: the first tap
        // hides the window and the next shows it again.
        assertTrue(map().getOnMarkerClickListener().onMarkerClick(marker));
        assertFalse(marker.isInfoWindowShown());
        map().getOnMarkerClickListener().onMarkerClick(marker);
        assertTrue(marker.isInfoWindowShown());

        map().getOnInfoWindowClickListener().onInfoWindowClick(marker);
        // Tapping the window zooms to level 14 centred on the marker.
        assertEquals(14f, map().getCameraPosition().zoom, 0);
        assertEquals(2.3488, map().getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void mapTypeSpinnerSetsEachType() {
        int[] types = {GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN};
        for (int i = 0; i < types.length; i++) {
            // Spinner positions 1 to 3 give hybrid, satellite and terrain, and position 0 gives
            // normal.
            select(R.id.mapTypeSpinner, i + 1);
            assertEquals(types[i], map().getMapType());
        }
        select(R.id.mapTypeSpinner, 4);
        // Position 4 turns the base map off and lays the OpenStreetMap tiles as the only overlay.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map().getMapType());
        assertEquals(1, map().getTileOverlays().size());
        assertSame(WeatherMapFragment.osmTileProvider, map().getTileOverlays().get(0).getTileProvider());
            // getTileUrl takes x, y and zoom while the path is zoom/x/y, so (4, 2, 3) ends in
            // 3/4/2.png.
            assertEquals("http://tile.openstreetmap.org/3/4/2.png",
                    ((UrlTileProvider) WeatherMapFragment.osmTileProvider).getTileUrl(4, 2, 3).toString());
        select(R.id.mapTypeSpinner, 0);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
        assertTrue(map().getTileOverlays().isEmpty());
    }

    @Test
    public void layerSpinnerLaysOneWeatherOverlay() {
        select(R.id.layerSpinner, 1);
        // Layer position 1 gives a transparency provider for the temp layer; the base type is
        // still normal, so this is the only overlay.
        assertEquals(1, map().getTileOverlays().size());
        assertTrue(weatherLayer() instanceof TransparencyUrlTileProvider);
        assertEquals("temp", WeatherMapFragment.typeOfLayer);

        select(R.id.layerSpinner, 3);
        // Choosing another layer replaces the first one rather than stacking on it, and position 3
        // reuses the shared pressure provider.
        assertEquals(1, map().getTileOverlays().size());
        assertSame(WeatherMapFragment.pressureTileProvider, weatherLayer());
        assertEquals("http://tile.openweathermap.org/map/pressure_cntr/3/4/2.png",
                ((UrlTileProvider) WeatherMapFragment.pressureTileProvider).getTileUrl(4, 2, 3).toString());

        select(R.id.layerSpinner, 0);
        assertTrue(map().getTileOverlays().isEmpty());
    }

    @Test
    public void aNewFetchKeepsTheChosenLayers() throws Exception {
        select(R.id.mapTypeSpinner, 4);
        select(R.id.layerSpinner, 5);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        AppRun.awaitFetches();
        assertEquals(1, map().getMarkers().size());
        // After a refresh the marker is not doubled and both overlays are there again,
        // OpenStreetMap first and then the weather layer.
        assertEquals(2, map().getTileOverlays().size());
        assertSame(WeatherMapFragment.osmTileProvider, map().getTileOverlays().get(0).getTileProvider());
        assertTrue(weatherLayer() instanceof TransparencyUrlTileProvider);
        assertEquals("clouds", WeatherMapFragment.typeOfLayer);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weatherTileComesFromTheServerAtTheLayersTransparency() {
        select(R.id.layerSpinner, 6);
        Tile tile = weatherLayer().getTile(4, 2, 3);
        assertEquals(256, tile.width);
        Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
        // The stand-in's precipitation tiles are #1E88E5, drawn here at alpha 140
        assertEquals(140, bitmap.getPixel(10, 10) >>> 24);
        // The values are compared as numbers, so 0x030303 is a tolerance on the whole packed RGB
        // value, not on each channel.
        assertEquals(0x1E88E5, bitmap.getPixel(10, 10) & 0xFFFFFF, 0x030303);

        WeatherMapFragment.typeOfLayer = "no_such_layer";
        // The layer name is read on each request, so renaming it makes this provider fetch a path
        // that fails and return NO_TILE.
        assertSame(TileProvider.NO_TILE, weatherLayer().getTile(4, 2, 3));
    }
}
