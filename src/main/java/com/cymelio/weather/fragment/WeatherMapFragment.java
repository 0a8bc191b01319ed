/*
 * Shows a Google map centred on a marker at stored or freshly fetched coordinates, with one
 * spinner for the base map type and one for an optional weather tile layer. onCreateView restores
 * coordinates and spinner positions from saved state or preferences, wires both spinners and
 * builds two URL tile providers. onSaveInstanceState and onDestroy write the coordinates back.
 * Most state is static, so the static setMarker can redraw the map from other classes, using the
 * isOpenStreetMap, typeOfLayer and transparency values the spinner listeners last set to rebuild
 * overlays after clearing the map. Map work happens only once onCreateView has stored a non-null
 * GoogleMap.
 */
package com.cymelio.weather.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.cymelio.weather.R;
import com.cymelio.weather.util.TransparencyUrlTileProvider;
import com.cymelio.weather.util.asynctask.GetForecastAsyncTask;
import com.cymelio.weather.util.asynctask.GetWeatherAsyncTask;
import com.cymelio.weather.view.adapter.CustomInfoWindowAdapter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class WeatherMapFragment extends Fragment {

    /**
     * Coordinates stay as strings because they travel through Bundle and SharedPreferences as
     * strings; they are parsed to doubles only when a marker is placed.
     */
    public static String latitude, longitude;
    public static Activity mActivity;
    public static SupportMapFragment mSupportMapFragment;
    public static GoogleMap mGoogleMap;
    /**
     * isInfoWindowShown mirrors the marker's info window so a marker tap can toggle it;
     * isOpenStreetMap is true only after map type item 4 is picked, and tells setMarker to re-add
     * the OSM base overlay.
     */
    public static Boolean isInfoWindowShown, isOpenStreetMap;
    View mapFragment;
    Spinner mapTypeSpinner, layerSpinner;
    /**
     * Providers are built in onCreateView; the overlay fields hold the layers currently on the map
     * so they can be removed before being replaced.
     */
    public static TileProvider pressureTileProvider, osmTileProvider;
    public static TileOverlay weatherTileOverlay, osmTileOverlay;
    /**
     * An empty string means no weather layer; any other value comes from the layer spinner and is
     * also spliced into pressureTileProvider's URL path when a tile is requested.
     */
    public static String typeOfLayer;
    public static int transparency;
    /**
     * Positions are read before the spinners exist and applied once their adapters are set.
     */
    int mapTypeSpinnerSelectedItem, layerSpinnerSelectedItem;
    SharedPreferences mSharedPreferences;

    /**
     * Stores the given position in the arguments bundle under "position".
     */
    public static WeatherMapFragment init(int position) {
        WeatherMapFragment mWeatherMapFragment = new WeatherMapFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        mWeatherMapFragment.setArguments(args);

        return mWeatherMapFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Saved instance state wins over preferences, so a recreated fragment keeps its last
        // coordinates and spinner choices.
        if (savedInstanceState != null) {
            latitude = savedInstanceState.getString("latitude");
            longitude = savedInstanceState.getString("longitude");

            mapTypeSpinnerSelectedItem = savedInstanceState.getInt("mapTypeSpinnerItem");
            layerSpinnerSelectedItem = savedInstanceState.getInt("layerSpinnerItem");
        }
        else {
            // These defaults apply only when no coordinates were ever committed by onDestroy.
            latitude = mSharedPreferences.getString("latitude", "55.75222");
            longitude = mSharedPreferences.getString("longitude", "37.615555");
            // A fetch made while the map was closed is newer than the persisted coordinates
            if (GetWeatherAsyncTask.exception != null && GetWeatherAsyncTask.exception.equals("NULL")) {
                latitude = GetWeatherAsyncTask.latitude;
                longitude = GetWeatherAsyncTask.longitude;
            }

            // A fresh start always begins on the first entry of each spinner, which the listeners
            // treat as the normal map type with no weather layer.
            mapTypeSpinnerSelectedItem = 0;
            layerSpinnerSelectedItem = 0;
        }

        mapFragment = inflater.inflate(R.layout.fragment_map, container, false);

        mapTypeSpinner = (Spinner) mapFragment.findViewById(R.id.mapTypeSpinner);
        layerSpinner = (Spinner) mapFragment.findViewById(R.id.layerSpinner);

        // The map is nested in this fragment's layout, so it is looked up through the child
        // fragment manager.
        mSupportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        Log.v("TAG", "" + mSupportMapFragment);

        // getMap can return null; the whole setup block below is then skipped and the layout is
        // returned with unconfigured spinners.
        mGoogleMap = mSupportMapFragment.getMap();

        // Reset on every view creation so overlay state starts out matching the default spinner
        // entries.
        isOpenStreetMap = false;
        typeOfLayer = "";
        transparency = 160;

        if (mGoogleMap != null) {
            mGoogleMap.setMyLocationEnabled(true);

            // Empty or missing strings are skipped because Double.parseDouble would throw on them.
            if (latitude != null && longitude != null && !latitude.equals("") && !longitude.equals("")) {
                setMarker(Double.parseDouble(latitude), Double.parseDouble(longitude));
            }

            String[] mapTypeArray = getActivity().getBaseContext().getResources().getStringArray(R.array.mapTypeArray);
            ArrayAdapter<String> mapTypeAdapter = new ArrayAdapter<>(getActivity().getBaseContext(), R.layout.item_map_spinner, mapTypeArray);
            mapTypeAdapter.setDropDownViewResource(R.layout.item_map_spinner_drop_down);

            mapTypeSpinner.setAdapter(mapTypeAdapter);
            mapTypeSpinner.setPrompt(mActivity.getResources().getString(R.string.map_type_prompt));
            mapTypeSpinner.setSelection(mapTypeSpinnerSelectedItem);

            mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions follow mapTypeArray order: 0 to 3 pick built-in Google map types,
                    // 4 switches to OpenStreetMap tiles.
                    switch (position) {
                        case 0:
                            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            isOpenStreetMap = false;
                            break;
                        case 1:
                            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                            isOpenStreetMap = false;
                            break;
                        case 2:
                            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                            isOpenStreetMap = false;
                            break;
                        case 3:
                            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                            isOpenStreetMap = false;
                            break;
                        case 4:
                            // MAP_TYPE_NONE hides Google's own tiles so the OSM overlay becomes
                            // the base map.
                            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                            isOpenStreetMap = true;
                            osmTileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(osmTileProvider));
                            // An active weather layer is removed and added again after the OSM
                            // overlay, choosing its provider the same way setMarker does:
                            // pressureTileProvider for "pressure_cntr", otherwise a new
                            // TransparencyUrlTileProvider with the current transparency.
                            if (weatherTileOverlay != null && typeOfLayer != "") {
                                weatherTileOverlay.clearTileCache();
                                weatherTileOverlay.remove();
								
								if (typeOfLayer == "pressure_cntr") {
									weatherTileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(pressureTileProvider));
								}
								else {
									weatherTileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new TransparencyUrlTileProvider(256, 256, transparency)));
								}
                            }
                            break;
                        default:
                            break;
                    }
                    // Choosing any Google map type drops the OSM overlay; the provider check skips
                    // this while the providers are not yet built.
                    if (!isOpenStreetMap && osmTileOverlay != null && osmTileProvider != null) {
                        osmTileOverlay.clearTileCache();
                        osmTileOverlay.remove();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            String[] layerArray = getActivity().getBaseContext().getResources().getStringArray(R.array.layerArray);
            ArrayAdapter<String> layerAdapter = new ArrayAdapter<>(getActivity().getBaseContext(), R.layout.item_map_spinner, layerArray);
            layerAdapter.setDropDownViewResource(R.layout.item_map_spinner_drop_down);

            layerSpinner.setAdapter(layerAdapter);
            layerSpinner.setPrompt(mActivity.getResources().getString(R.string.layer_prompt));
            layerSpinner.setSelection(layerSpinnerSelectedItem);

            layerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Every case removes the previous weather overlay before adding its own, so at
                    // most one weather overlay is on the map; case 0 only removes it. The
                    // listeners read the provider fields when an item is picked, not when they are
                    // registered.
                    switch (position) {
                        case 0:
                            typeOfLayer = "";
                            if (weatherTileOverlay != null) {
                                weatherTileOverlay.clearTileCache();
                                weatherTileOverlay.remove();
                            }
                            break;
                        case 1:
                            typeOfLayer = "temp";
                            transparency = 150;
                            if (weatherTileOverlay != null) {
                                weatherTileOverlay.clearTileCache();
                                weatherTileOverlay.remove();
                            }
                            weatherTileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new TransparencyUrlTileProvider(256, 256, transparency)));
                            break;
                        case 2:
                            typeOfLayer = "pressure";
                            transparency = 160;
                            if (weatherTileOverlay != null) {
                                weatherTileOverlay.clearTileCache();
                                weatherTileOverlay.remove();
                            }
                            weatherTileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new TransparencyUrlTileProvider(256, 256, transparency)));
                            break;
                        case 3:
                            // Unlike the other layers this case keeps the previous transparency
                            // and uses pressureTileProvider, whose URLs include this typeOfLayer
                            // value.
                            typeOfLayer = "pressure_cntr";
                            if (weatherTileOverlay != null) {
                                weatherTileOverlay.clearTileCache();
								weatherTileOverlay.remove();
                            }
                            weatherTileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(pressureTileProvider));
                            break;
                        case 4:
                            typeOfLayer = "wind";
                            transparency = 150;
                            if (weatherTileOverlay != null) {
                                weatherTileOverlay.clearTileCache();
                                weatherTileOverlay.remove();
                            }
                            weatherTileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new TransparencyUrlTileProvider(256, 256, transparency)));
                            break;
                        case 5:
                            typeOfLayer = "clouds";
                            transparency = 160;
                            if (weatherTileOverlay != null) {
                                weatherTileOverlay.clearTileCache();
                                weatherTileOverlay.remove();
                            }
                            weatherTileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new TransparencyUrlTileProvider(256, 256, transparency)));
                            break;
                        case 6:
                            typeOfLayer = "precipitation";
                            transparency = 140;
                            if (weatherTileOverlay != null) {
                                weatherTileOverlay.clearTileCache();
                                weatherTileOverlay.remove();
                            }
                            weatherTileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new TransparencyUrlTileProvider(256, 256, transparency)));
                            break;
                        case 7:
                            typeOfLayer = "rain";
                            transparency = 140;
                            if (weatherTileOverlay != null) {
                                weatherTileOverlay.clearTileCache();
                                weatherTileOverlay.remove();
                            }
                            weatherTileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new TransparencyUrlTileProvider(256, 256, transparency)));
                            break;
                        case 8:
                            typeOfLayer = "snow";
                            transparency = 140;
                            if (weatherTileOverlay != null) {
                                weatherTileOverlay.clearTileCache();
                                weatherTileOverlay.remove();
                            }
                            weatherTileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new TransparencyUrlTileProvider(256, 256, transparency)));
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // The URL is built per tile from typeOfLayer as read at request time; with
            // "pressure_cntr", zoom 3, x 4 and y 2 it requests map/pressure_cntr/3/4/2.png on the
            // OpenWeatherMap tile host.
            pressureTileProvider = new UrlTileProvider(256, 256) {
                @Override
                public URL getTileUrl(int x, int y, int zoom) {
                    String url = String.format(Locale.US, "http://tile.openweathermap.org/map/" + WeatherMapFragment.typeOfLayer + "/%d/%d/%d.png", zoom, x, y);

                    URL tileUrl = null;

                    // Returning null tells the map that no tile exists at this position.
                    if (!checkTileExists(x, y, zoom)) {
                        return null;
                    }

                    try {
                        tileUrl = new URL(url);
                    }
                    catch (MalformedURLException e) {
                        // getTileUrl cannot throw checked exceptions, so a malformed URL is
                        // rethrown unchecked.
                        throw new AssertionError(e);
                    }

                    return tileUrl;
                }

                // Only the zoom is checked: anything from -20 to 19 passes, so zoom 20 returns
                // null and shows no tile; x and y are ignored.
                private boolean checkTileExists(int x, int y, int zoom) {
                    int minZoom = -20;
                    int maxZoom = 19;

                    if (zoom < minZoom || zoom > maxZoom) {
                        return false;
                    }

                    return true;
                }
            };

            // Same pattern with a fixed host and no layer name: zoom 5, x 17, y 10 requests
            // 5/17/10.png, and zooms up to 21 are accepted.
            osmTileProvider = new UrlTileProvider(256, 256) {
                @Override
                public URL getTileUrl(int x, int y, int zoom) {
                    String url = String.format(Locale.US, "http://tile.openstreetmap.org/%d/%d/%d.png", zoom, x, y);

                    URL tileUrl = null;

                    if (!checkTileExists(x, y, zoom)) {
                        return null;
                    }

                    try {
                        tileUrl = new URL(url);
                    }
                    catch (MalformedURLException e) {
                        throw new AssertionError(e);
                    }

                    return tileUrl;
                }

                private boolean checkTileExists(int x, int y, int zoom) {
                    int minZoom = -20;
                    int maxZoom = 21;

                    if (zoom < minZoom || zoom > maxZoom) {
                        return false;
                    }

                    return true;
                }
            };
        }

        return mapFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // When the forecast task's exception field is "NULL" and the current coordinates are
        // non-empty, the coordinates last fetched by GetWeatherAsyncTask replace them before
        // saving.
        if (GetForecastAsyncTask.exception != null && GetForecastAsyncTask.exception == "NULL" && latitude != null && longitude != null && !latitude.equals("") && !longitude.equals("")) {
            latitude = GetWeatherAsyncTask.latitude;
            longitude = GetWeatherAsyncTask.longitude;
        }

        outState.putString("latitude", latitude);
        outState.putString("longitude", longitude);

        // Saved positions are read back in onCreateView, and setSelection then triggers the
        // matching listener cases again.
        outState.putInt("mapTypeSpinnerItem", mapTypeSpinner.getSelectedItemPosition());
        outState.putInt("layerSpinnerItem", layerSpinner.getSelectedItemPosition());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Same substitution as in onSaveInstanceState; commit writes synchronously, so the next
        // fresh onCreateView reads these values as its defaults.
        if (GetForecastAsyncTask.exception != null && GetForecastAsyncTask.exception == "NULL" && latitude != null && longitude != null && !latitude.equals("") && !longitude.equals("")) {
            latitude = GetWeatherAsyncTask.latitude;
            longitude = GetWeatherAsyncTask.longitude;
        }

        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        mEditor.putString("latitude", latitude);
        mEditor.putString("longitude", longitude);
        mEditor.commit();
    }

    /**
     * Clears the map and rebuilds it for the new coordinates: the OSM base and weather overlays
     * are re-added to match the current selections, the camera moves to the point at the current
     * zoom, and a single marker with its info window open is placed there. Does nothing until
     * onCreateView has stored a map.
     */
    public static void setMarker(double myLat, double myLng) {
        if (mGoogleMap != null) {
            // clear removes every marker and overlay, which is why the selected overlays are added
            // again below.
            mGoogleMap.clear();
            if (isOpenStreetMap) {
                osmTileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(osmTileProvider));
            }
            // The old handle is removed before a new overlay is created from the stored layer
            // choice; it is rebuilt only when a weather layer is selected.
            if (weatherTileOverlay != null && typeOfLayer != "") {
                weatherTileOverlay.clearTileCache();
                weatherTileOverlay.remove();
                if (typeOfLayer == "pressure_cntr") {
                    weatherTileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(pressureTileProvider));
                }
                else {
                    weatherTileOverlay = mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new TransparencyUrlTileProvider(256, 256, transparency)));
                }
            }

            mGoogleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

            final LatLng coordinate = new LatLng(myLat, myLng);
            // Only the centre changes; the zoom is taken from the current camera position.
            CameraUpdate newLocation = CameraUpdateFactory.newLatLngZoom(coordinate, mGoogleMap.getCameraPosition().zoom);
            mGoogleMap.animateCamera(newLocation);

            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.marker_city);

            // The marker opens with its info window showing, so isInfoWindowShown is set true to
            // match.
            Marker weatherMarker = mGoogleMap.addMarker(new MarkerOptions().position(coordinate).icon(icon));

            weatherMarker.showInfoWindow();
            isInfoWindowShown = true;
            // The listener captures this call's coordinate, so tapping the info window zooms to
            // level 14 on the newest marker.
            mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(coordinate, 14.0F);
                    mGoogleMap.animateCamera(zoom);
                }
            });

            // A tap toggles the info window using the shared flag; returning true consumes the
            // event, so the map's default marker handling (recentering and showing the window)
            // does not run.
            mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    if (isInfoWindowShown) {
                        marker.hideInfoWindow();
                        isInfoWindowShown = false;
                    }
                    else {
                        marker.showInfoWindow();
                        isInfoWindowShown = true;
                    }
                    return true;
                }
            });
        }
    }
}
