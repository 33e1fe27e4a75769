/*
 * Shows every store that has coordinates as a map marker, plus a marker for the device location as
 * updates arrive. onActivityCreated sets LocationFinder up for continuous updates. Each onResume
 * re-adds the map view and its overlays, restores the saved zoom and center, and requests updates
 * when this tab is visible. onPause cancels a running request and caches the zoom, the center and
 * a bitmap of the map, and tab visibility changes also start or cancel updates. Marker taps open
 * balloons, and a tap on a store balloon opens the store details screen.
 */
package com.selbero.bcliquor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.Azimov_F;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.bcliquor.BCLiquor_Activity;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.StoreDetails_Activity;
import com.selbero.bcliquor.model.Store;
import com.selbero.bcliquor.util.LocationFinder;
import com.selbero.bcliquor.view.maps.CustomMapItemizedOverlay;
import com.selbero.bcliquor.view.maps.CustomMapOverlay;
import com.selbero.bcliquor.view.maps.CustomMapView;
import com.selbero.bcliquor.view.maps.MyLocationItemizedOverlay;
import com.selbero.bcliquor.view.maps.StoresItemizedOverlay;
import com.selbero.bcliquor.view.maps.StoresOverlayItem;

import java.util.ArrayList;

public class StoresTabMapContent_F extends Azimov_F {

    /**
     * Defaults passed to Settings for the finder's minimum distance and minimum time between
     * updates and for the initial zoom. The Settings keys can replace them.
     */
    private static final double LOCATION_UPDATE_MINIMUM_DISTANCE = 15.0;
    private static final int LOCATION_UPDATE_MINIMUM_TIME = 30000;
    private static final int DEFAULT_MAP_ZOOM = 15;

    /**
     * mMapView comes from CustomMapView.getInstance on each resume. mMapViewContainer is the
     * inflated root that receives the map view and, after a pause, the cached map bitmap as its
     * background.
     */
    private MapView mMapView;
    private ViewGroup mMapViewContainer;
    private LocationFinder mLocationFinder;
    /**
     * Both are saved by cacheMap on pause and reused on resume. While still null, mMapCenter is
     * set by the first location fix and mMapZoomLevel by Settings.
     */
    private GeoPoint mMapCenter;
    private Integer mMapZoomLevel;
    /**
     * Created once in initializeLocationFinder and reused for every request, whether it comes from
     * onResume or from a tab visibility change.
     */
    private LocationFinder.OnLocationUpdateListener mOnLocationUpdateListener;

    /**
     * The overlays are created once and kept across pauses, and initializeMap adds them back to
     * the map's overlay list on each resume. mMyLocationItemizedOverlay stays null until the first
     * location fix.
     */
    private CustomMapOverlay mMapOverlay;
    private StoresItemizedOverlay mStoresItemizedOverlay;
    private MyLocationItemizedOverlay mMyLocationItemizedOverlay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_stores_map, container, false);
        // The root is kept as the container that onResume adds the map view to.
        mMapViewContainer = (ViewGroup) v;
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The finder is set up here, before the first onResume needs mLocationFinder.
        initialize();
    }

    @Override
    public void onResume() {
        super.onResume();
        initializeMap();
        // A request is made only when this tab is the visible one and none is already running, and
        // again on each resume, since onPause cancels it.
        if (getUserVisibleHint() && mLocationFinder.getStatus() != LocationFinder.Status.REQUESTING) {
            mLocationFinder.requestLocationUpdates(mOnLocationUpdateListener);
        }
    }

    @Override
    public void onPause() {
        if (mLocationFinder.getStatus() == LocationFinder.Status.REQUESTING) {
            mLocationFinder.cancelLocationUpdates();
        }
        // Caching happens on every pause, so the saved zoom, center and image reflect the last
        // pause.
        cacheMap();
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds one string entry to outState before the superclass saves; nothing in this class
        // reads it back.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    private void initialize() {
        initializeLocationFinder();
    }

    private void initializeLocationFinder() {
        mLocationFinder = LocationFinder.getInstance(getActivity());
        // The minimum distance and minimum time come from Settings, converted with floatValue and
        // longValue to match the setters.
        mLocationFinder.setUpdateMinimumDistance(
                Settings
                        .getDouble("CONFIG_stores_map_location_update_minimum_distance", LOCATION_UPDATE_MINIMUM_DISTANCE)
                        .floatValue());
        mLocationFinder.setUpdateMinimumTime(
                Settings
                        .getInt("CONFIG_stores_map_location_update_minimum_time", LOCATION_UPDATE_MINIMUM_TIME)
                        .longValue());
        // The timeout is set to -1 together with continuous updates; this tab's listener ignores
        // timeouts either way.
        mLocationFinder.setUpdateTimeOut(-1L);
        mLocationFinder.setContinuousUpdates(true);
        mOnLocationUpdateListener = getOnLocationUpdateListener();
    }

    /**
     * Runs on every onResume. It adds the map view to the container again and re-adds overlays,
     * reusing overlay objects that already exist.
     */
    private void initializeMap() {
        Activity activity = getActivity();
        mMapView = CustomMapView.getInstance(activity);
        mMapViewContainer.addView(mMapView);
        initializeMapOverlays();
        initializeMapController();
    }

    private void initializeMapOverlays() {
        initializeMapOverlay();
        initializeMapStoresOverlay();
    }

    private void initializeMapOverlay() {
        // The click listener is attached once, when the overlay is created; later resumes only add
        // the same overlay to the list again.
        if (mMapOverlay == null) {
            mMapOverlay = new CustomMapOverlay(getActivity());
            mMapOverlay.setOnClickListener(getOnMapOverlayClickListener());
        }
        mMapView.getOverlays().add(mMapOverlay);
    }

    /**
     * On the first call the overlay is created and filled off the UI thread, and it joins the map
     * only in onPostExecute. On later calls it restores its balloons and is added at once.
     */
    private void initializeMapStoresOverlay() {
        AsyncTask<StoresItemizedOverlay, Void, StoresItemizedOverlay> task = 
            new AsyncTask<StoresItemizedOverlay, Void, StoresItemizedOverlay>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }
                @Override
                protected StoresItemizedOverlay doInBackground(StoresItemizedOverlay... params) {
                    // The overlay arrives as the single argument given to execute.
                    StoresItemizedOverlay storesItemizedOverlay = params[0];
                    ArrayList<Store> stores = Store.getStores(0);
                    for (Store store : stores) {
                        // Items are added in a batch, and populateOverlayBatch runs once after all
                        // stores are in. A store with no coordinates has no place on the map.
                        if (store.gps_latitude() != null && store.gps_longitude() != null) {
                            storesItemizedOverlay.addOverlayBatch(
                                    new StoresOverlayItem(store));
                        }
                    }
                    storesItemizedOverlay.populateOverlayBatch();
                    return storesItemizedOverlay;
                }
                @Override
                protected void onPostExecute(StoresItemizedOverlay overlay) {
                    // onPostExecute runs on the UI thread, and the map's overlay list is changed
                    // there.
                    mStoresItemizedOverlay = overlay;
                    mMapView.getOverlays().add(mStoresItemizedOverlay);
                }
            };
        if (mStoresItemizedOverlay == null) {
            mStoresItemizedOverlay = new StoresItemizedOverlay(
                    getActivity(), 
                    mMapView, 
                    getOnStoresOverlayItemClickListener());
            mStoresItemizedOverlay.setShowFlags(0);
            mStoresItemizedOverlay.setHideFlags(0);
            task.execute(mStoresItemizedOverlay);
        } else {
            mStoresItemizedOverlay.restoreBalloons();
            mMapView.getOverlays().add(mStoresItemizedOverlay);
        }
    }

    private void initializeMapMyLocationOverlay(Location location) {
        // Each fix replaces the marker overlay with a new one holding a single item at the new
        // location, so only the latest position is drawn.
        if (mMyLocationItemizedOverlay != null) {
            mMapView.getOverlays().remove(mMyLocationItemizedOverlay);
        }
        mMyLocationItemizedOverlay = new MyLocationItemizedOverlay(
                getActivity(), 
                mMapView, 
                getOnMyLocationOverlayItemClickListener());
        mMyLocationItemizedOverlay.setShowFlags(0);
        mMyLocationItemizedOverlay.setHideFlags(0);
        GeoPoint geoPoint = LocationUtil.geoPointFromLocation(location);
        OverlayItem overlayItem = new OverlayItem(geoPoint, null, null);
        mMyLocationItemizedOverlay.addOverlay(overlayItem);
        mMapView.getOverlays().add(mMyLocationItemizedOverlay);
        // The map is centered here only when no center was cached or found earlier; later fixes
        // move the marker without panning.
        if (mMapCenter == null) {
            MapController mapController = mMapView.getController();
            mMapCenter = LocationUtil.geoPointFromLocation(location);
            mapController.setCenter(mMapCenter);
        }
    }

    /**
     * The zoom falls back to Settings, default 15, only when none was cached. Without a cached
     * center the finder's current location is used, and if that gives no point the zoom is still
     * set but the map is not centered.
     */
    private void initializeMapController() {
        MapController mapController = mMapView.getController();
        if (mMapZoomLevel == null) {
            mMapZoomLevel = Settings.getInt("CONFIG_stores_map_default_map_zoom", DEFAULT_MAP_ZOOM);
        }
        mapController.setZoom(mMapZoomLevel);
        if (mMapCenter == null) {
            LocationFinder locationFinder = LocationFinder.getInstance(getActivity());
            Location location = locationFinder.getLocation();
            mMapCenter = LocationUtil.geoPointFromLocation(location);
            if (mMapCenter == null) {
                return;
            }
        }
        mapController.setCenter(mMapCenter);
    }

    private CustomMapOverlay.OnClickListener getOnMapOverlayClickListener() {
        return new CustomMapOverlay.OnClickListener() {
            @Override
            public boolean onClick(GeoPoint point, MapView mapView) {
                // A tap that reaches this overlay closes every balloon.
                hideAllBalloons();
                return true;
            }
        };
    }

    private CustomMapItemizedOverlay.OnOverlayItemClickListener getOnStoresOverlayItemClickListener() {
        return new CustomMapItemizedOverlay.OnOverlayItemClickListener() {
            @Override
            public void onMarkerClick(OverlayItem item, ItemizedOverlay overlay) {
                // Hiding the balloons of both overlays first leaves only the tapped store's
                // balloon open.
                hideAllBalloons();
                mStoresItemizedOverlay.showBalloon(item);
            }
            @Override
            public void onBalloonClick(View v, OverlayItem item, ItemizedOverlay overlay) {
                // registerClickable gates the tap. Only when it returns true is the store's
                // availability computed, an analytics event sent and the details screen opened.
                if (((BCLiquor_Activity) v.getContext()).registerClickable(v)) {
                    Activity activity = getActivity();
                    StoresOverlayItem overlayItem = (StoresOverlayItem) item;
                    Store store = overlayItem.getStore();
                    Store.Availability availability = store.getAvailability(activity);

                    // Tracker event
                    AnalyticsUtils.getInstance(
                            StoresTabMapContent_F.this.getActivity()).trackEvent(
                                    "Clicks", "Map Balloon", store.name(), store.serial());

                    // The details activity receives the store serial, along with the availability
                    // flag and label computed above.
                    Bundle extras = new Bundle();
                    extras.putInt("serial", store.serial());
                    extras.putBoolean("available", availability.available);
                    extras.putString("availability", availability.label);
                    Intent intent = new Intent(activity, StoreDetails_Activity.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            }
        };
    }

    private CustomMapItemizedOverlay.OnOverlayItemClickListener getOnMyLocationOverlayItemClickListener() {
        return new CustomMapItemizedOverlay.OnOverlayItemClickListener() {
            @Override
            public void onMarkerClick(OverlayItem item, ItemizedOverlay overlay) {
                // Hiding the balloons of both overlays first leaves only the location balloon
                // open.
                hideAllBalloons();
                mMyLocationItemizedOverlay.showBalloon(item);
            }
            @Override
            public void onBalloonClick(View view, OverlayItem item, ItemizedOverlay overlay) {
                // Tapping the location balloon closes it.
                mMyLocationItemizedOverlay.hideBalloon(item);
            }
        };
    }

    private LocationFinder.OnLocationUpdateListener getOnLocationUpdateListener() {
        return new LocationFinder.OnLocationUpdateListener() {
            @Override
            public void onLocationObtained(Location location) {
                // Each fix rebuilds the location overlay, and invalidate redraws the map with it.
                initializeMapMyLocationOverlay(location);
                mMapView.invalidate();
            }
            @Override
            public void onLocationTimedOut() {
                // Do nothing
            }
        };
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before onActivityCreated, while mLocationFinder is still null. In that case
        // onResume makes the request using getUserVisibleHint. Leaving the tab cancels updates
        // unconditionally.
        if (mLocationFinder != null) {
            if (isVisibleToUser) {
                // Request location update when tab is visited
                if (mLocationFinder.getStatus() != LocationFinder.Status.REQUESTING) {
                    mLocationFinder.requestLocationUpdates(mOnLocationUpdateListener);
                }
            } else {
                // Cancel location update if this tab is not visited
                mLocationFinder.cancelLocationUpdates();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void cacheMap() {
        // These values are what initializeMapController restores on the next resume.
        mMapZoomLevel = mMapView.getZoomLevel();
        mMapCenter = mMapView.getMapCenter();
        // The captured bitmap becomes the container background, so the container keeps the last
        // map image.
        Bitmap bitmap = ViewUtil.captureBitmap(mMapView);
        BitmapDrawable bmp = new BitmapDrawable(getResources(), bitmap);
        mMapViewContainer.setBackgroundDrawable(bmp);
    }

    private void hideAllBalloons() {
        // Only the location overlay is null-checked, since it does not exist before the first
        // location fix.
        mStoresItemizedOverlay.hideAllBalloons();
        if (mMyLocationItemizedOverlay != null) {
            mMyLocationItemizedOverlay.hideAllBalloons();
        }        
    }

}
