/*
 * Shows every store that has coordinates as a marker on a map, plus one marker at the device's
 * position that is rebuilt on each location fix. onCreate sets up the shared LocationFinder once.
 * onStart attaches a map view, adds the overlays, restores zoom and center, then starts location
 * updates. onPause stops the updates and saves zoom, center and a snapshot of the map. The overlay
 * objects outlive start/pause cycles, so stores are loaded into them only once. Each of these
 * steps is skipped when the base class's requiresInit flag is set.
 */
package com.selbero.bcliquor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.bcliquor.model.Store;
import com.selbero.bcliquor.util.LocationFinder;
import com.selbero.bcliquor.view.maps.CustomMapItemizedOverlay;
import com.selbero.bcliquor.view.maps.CustomMapOverlay;
import com.selbero.bcliquor.view.maps.CustomMapView;
import com.selbero.bcliquor.view.maps.MyLocationItemizedOverlay;
import com.selbero.bcliquor.view.maps.StoresItemizedOverlay;
import com.selbero.bcliquor.view.maps.StoresOverlayItem;

public class StoresMap_Activity extends BCLiquor_Activity {
	//
	// private-members
	//
	private LocationFinder mLocationFinder;
	/**
	 * Taken from CustomMapView.getInstance and added to the container on every onStart.
	 */
	private MapView mMapView;
	/**
	 * Created on the first start and reused afterwards, so its click listener is attached only
	 * once.
	 */
	private CustomMapOverlay mMapOverlay;
	/**
	 * Filled with stores on the first start only; later starts just restore its balloons.
	 */
	private StoresItemizedOverlay mStoresItemizedOverlay;
	/**
	 * Null until the first location fix, then replaced by a new overlay on each fix;
	 * hideAllBalloons checks for null.
	 */
	private MyLocationItemizedOverlay mMyLocationItemizedOverlay;
	//
	// statics
	//
	private static final double LOCATION_UPDATE_MINIMUM_DISTANCE = 15;
	private static final int LOCATION_UPDATE_MINIMUM_TIME = 30000;
	private static final int DEFAULT_MAP_ZOOM = 15;
	//
	// private-members
	//
	private LocationFinder.OnLocationUpdateListener mOnLocationUpdateListener;
	/**
	 * Null until the first onPause, which saves the map's state here so the next onStart reopens
	 * the map at the same zoom and center.
	 */
	private Integer mMapZoomLevel;
	private GeoPoint mMapCenter;
	/**
	 * Looked up once; besides holding the map view, its background receives the snapshot taken in
	 * cacheMap.
	 */
	private ViewGroup mMapViewContainer;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// base
		super.onCreate(savedInstanceState);
		// set
		setContentView(R.layout.stores_map);
		//
		// initialize if required
		//
		if (!super.requiresInit) {
			// Only the finder is configured here; the map itself is built in onStart.
			initialize();
		}
	}

	@Override
	protected void onStart() {
		// base
		super.onStart();
		//
		// initialize if required
		//
		if (!super.requiresInit) {
			initializeMap();
			// Updates start only after initializeMap, so mMapView is set when onLocationObtained
			// uses it.
			mLocationFinder.requestLocationUpdates(mOnLocationUpdateListener);
		}
	}

	@Override
	public void onPause() {
		//
		// initialize if required
		//
		if (!super.requiresInit) {
			// Stopping updates first keeps fixes from redrawing the map while its state is being
			// saved.
			mLocationFinder.cancelLocationUpdates();
			cacheMap();
		}
		// base
		super.onPause();
	}

	@Subscribe
	public void finish(final Azimov_Activity.FinishActivity event) {
		// Otto handler: any FinishActivity event posted on the bus closes this screen.
		finish();
	}

	/**
	 * Initializes the location finder
	 */
	private void initialize() {
		initializeLocationFinder();
	}

	private void initializeLocationFinder() {
		// One shared instance, so the settings below apply to whatever else uses it.
		mLocationFinder = LocationFinder.getInstance(this);
		mLocationFinder.setUpdateMinimumDistance(Settings.getDouble("CONFIG_stores_map_location_update_minimum_distance",
				LOCATION_UPDATE_MINIMUM_DISTANCE).floatValue());
		mLocationFinder.setUpdateMinimumTime(Settings.getInt("CONFIG_stores_map_location_update_minimum_time",
				LOCATION_UPDATE_MINIMUM_TIME));
		// we don't expect updates to time out
		mLocationFinder.setUpdateTimeOut(-1L);
		// we expect continuous updates
		mLocationFinder.setContinuousUpdates(true);
		// create listener
		mOnLocationUpdateListener = getOnLocationUpdateListener();
	}

	/** Initializes the map */
	private void initializeMap() {
		if (mMapViewContainer == null) {
			mMapViewContainer = (ViewGroup) findViewById(R.id.map);
		}
		mMapView = CustomMapView.getInstance(this);
		mMapViewContainer.addView(mMapView);
		// initialize overlays
		initializeMapOverlays();
		// initialize map controller
		initializeMapController();
	}

	/** Initializes all overlays */
	private void initializeMapOverlays() {
		initializeMapOverlay();
		initializeMapStoresOverlay();
	}

	private void initializeMapOverlay() {
		if (mMapOverlay == null) {
			mMapOverlay = new CustomMapOverlay(this);
			mMapOverlay.setOnClickListener(getOnMapOverlayClickListener());
		}
		// Added before the stores overlay, so it comes first in the map's overlay list.
		mMapView.getOverlays().add(mMapOverlay);
	}

	private void initializeMapStoresOverlay() {
		if (mStoresItemizedOverlay == null) {
			mStoresItemizedOverlay = new StoresItemizedOverlay(this, mMapView,
					getOnStoresOverlayItemClickListener());
			// set flags
			mStoresItemizedOverlay.setShowFlags(0);
			mStoresItemizedOverlay.setHideFlags(0);
			// add it
			for (Store store : Store.getStores(0)) {
				// A store with no coordinates has no place on the map.
				if (store.gps_latitude() != null && store.gps_longitude() != null) {
					// Items are only collected here; populateOverlayBatch after the loop loads
					// them in one pass.
					mStoresItemizedOverlay.addOverlayBatch(new StoresOverlayItem(store));
				}
			}
			// populate from batch
			mStoresItemizedOverlay.populateOverlayBatch();
		} else {
			// just restore balloons
			mStoresItemizedOverlay.restoreBalloons();
		}
		// add the overlay
		mMapView.getOverlays().add(mStoresItemizedOverlay);
	}

	/**
	 * Adds an overlay at the point specified by the location passed as
	 * parameter
	 * 
	 * @param location
	 */
	private void initializeMapMyLocationOverlay(final Location location) {
		// Removing the old overlay keeps at most one position marker on the map.
		if (mMyLocationItemizedOverlay != null) {
			// remove it since we are re-adding it
			mMapView.getOverlays().remove(mMyLocationItemizedOverlay);
		}
		mMyLocationItemizedOverlay = new MyLocationItemizedOverlay(this, mMapView,
				getOnMyLocationOverlayItemClickListener());
		// set flags
		mMyLocationItemizedOverlay.setShowFlags(0);
		mMyLocationItemizedOverlay.setHideFlags(0);
		GeoPoint geoPoint = LocationUtil.geoPointFromLocation(location);
		OverlayItem overlayItem = new OverlayItem(geoPoint, null, null);
		// add
		mMyLocationItemizedOverlay.addOverlay(overlayItem);
		// add the overlay
		mMapView.getOverlays().add(mMyLocationItemizedOverlay);
	}

	private void initializeMapController() {
		// controllers
		MapController mapController = mMapView.getController();
		// Zoom comes from the value saved at the last pause, else the setting, else 15.
		if (mMapZoomLevel == null) {
			mMapZoomLevel = Settings.getInt("CONFIG_stores_map_default_map_zoom",
					DEFAULT_MAP_ZOOM);
		}
		// set zoom level
		mapController.setZoom(mMapZoomLevel);
		// Center comes from the saved value, else the finder's current location.
		if (mMapCenter == null) {
			Location location = LocationFinder.getInstance(this).getLocation();
			mMapCenter = LocationUtil.geoPointFromLocation(location);
		}
		// center to location
		mapController.setCenter(mMapCenter);
	}

	@Override
	protected String getHeaderTitle() {
		return Settings.getString("SEMANTICS_header_title_stores");
	}

	/*
	 * Listeners
	 */
	private CustomMapOverlay.OnClickListener getOnMapOverlayClickListener() {
		return new CustomMapOverlay.OnClickListener() {
			@Override
			public boolean onClick(GeoPoint geoPoint, MapView view) {
				// Tapping bare map closes any open balloon in both overlays and reports the tap as
				// handled.
				hideAllBalloons();
				return true;
			}
		};
	}

	private CustomMapItemizedOverlay.OnOverlayItemClickListener getOnStoresOverlayItemClickListener() {
		return new CustomMapItemizedOverlay.OnOverlayItemClickListener() {
			@Override
			public void onMarkerClick(OverlayItem overlayItem, ItemizedOverlay parent) {
				hideAllBalloons();
				// Hiding everything first leaves at most one balloon open across both overlays.
				mStoresItemizedOverlay.showBalloon(overlayItem);
			}

			@Override
			public void onBalloonClick(View balloon, OverlayItem overlayItem, ItemizedOverlay parent) {
				// anti-double clicker
				if (registerClickable(balloon)) {
					Store store = ((StoresOverlayItem) overlayItem).getStore();
					// The availability is worked out here and sent as extras with the serial, so
					// the details screen receives it ready-made.
					Store.Availability availability = store.getAvailability(StoresMap_Activity.this);
					//
					// tracking
					//
					String storeName = store.name();
					int storeSerial = store.serial();
					// Logged with category "Clicks", action "Map Balloon", the store name as label
					// and its serial as value.
					AnalyticsUtils.getInstance(StoresMap_Activity.this).trackEvent("Clicks",
							"Map Balloon", storeName, storeSerial);
					//
					// send intent to store details activity
					//
					Bundle arguments = new Bundle();
					arguments.putInt("serial", store.serial());
					arguments.putBoolean("available", availability.available);
					arguments.putString("availability", availability.label);
					Intent intent = new Intent(StoresMap_Activity.this, StoreDetails_Activity.class);
					intent.putExtras(arguments);
					startActivity(intent);
				}
			}
		};
	}

	private CustomMapItemizedOverlay.OnOverlayItemClickListener getOnMyLocationOverlayItemClickListener() {
		return new CustomMapItemizedOverlay.OnOverlayItemClickListener() {
			@Override
			public void onMarkerClick(OverlayItem overlayItem, ItemizedOverlay parent) {
				hideAllBalloons();
				mMyLocationItemizedOverlay.showBalloon(overlayItem);
			}

			@Override
			public void onBalloonClick(View balloon, OverlayItem bubble, ItemizedOverlay parent) {
				// Tapping the position balloon simply closes it.
				mMyLocationItemizedOverlay.hideBalloon(bubble);
			}
		};
	}

	private LocationFinder.OnLocationUpdateListener getOnLocationUpdateListener() {
		return new LocationFinder.OnLocationUpdateListener() {
			@Override
			public void onLocationObtained(Location location) {
				// add overlay
				initializeMapMyLocationOverlay(location);
				// invalidate
				mMapView.invalidate();
			}

			@Override
			public void onLocationTimedOut() {
				// no-op
			}
		};
	}

	@Override
	protected boolean addActionBarSherlockMenu(Menu menu) {
		MenuItem search = menu.add(R.string.header_button_label_search);
		search.setIcon(R.drawable.search_icon_light);
		search.setOnMenuItemClickListener(getOnSearchMenuItemClickListener());
		// The search action always shows in the action bar.
		search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	private void cacheMap() {
		// Saved for initializeMapController on the next onStart.
		mMapZoomLevel = mMapView.getZoomLevel();
		mMapCenter = mMapView.getMapCenter();
		//
		// capture the map and cache it
		//
		Bitmap bitmap = ViewUtil.captureBitmap(mMapView);
		final BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
		mMapViewContainer.setBackgroundDrawable(bitmapDrawable);
	}

	private void hideAllBalloons() {
		mStoresItemizedOverlay.hideAllBalloons();
		// The position overlay exists only after the first fix.
		if (mMyLocationItemizedOverlay != null) {
			mMyLocationItemizedOverlay.hideAllBalloons();
		}
	}
}
