/*
 * Lists the stores and city groups nearest to the device, using a location requested from
 * LocationFinder. On its first call initDataset builds a merge adapter over two section adapters
 * and their backing lists, then starts a request. The listener's result goes to loadData; a
 * timeout, or a request that never starts, passes null instead. loadData sorts on a worker thread,
 * appends the rows on the UI thread and calls displayData, which either refreshes the list or
 * swaps the loader for a message. onPause cancels a running request, and resumes after the first
 * one request again.
 */
package com.selbero.bcliquor.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.AzimovList_F;
import com.selbero.azimov.util.Util;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.adapter.StoresDistanceByCityAdapter;
import com.selbero.bcliquor.adapter.StoresDistanceByStoreAdapter;
import com.selbero.bcliquor.model.Store;
import com.selbero.bcliquor.model.StoreCategory;
import com.selbero.bcliquor.util.LocationFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StoresTabDistanceContent_F extends AzimovList_F {
    
    /**
     * Number of store rows shown; loadStoresData copies this many from the front of the
     * nearest-first list.
     */
    private static final int MAX_STORES_NEAREST_ME = 4;
    
    /**
     * Set at the end of the first initDataset. Later calls re-attach the existing adapter instead
     * of rebuilding the lists and repeating the request.
     */
    private boolean mInitialized;
    private MergeAdapter mMergeAdapter;
    /**
     * Backing lists shared with the two section adapters. This class adds to them only on the UI
     * thread, in loadData.
     */
    private ArrayList<Object> mStoresData;
    private ArrayList<Object> mCitiesData;
    private LocationFinder mLocationFinder;
    
    /**
     * mLocationChecked turns true on the first loadData call and is never reset. mLocationObtained
     * keeps that call's location, which may be null.
     */
    private boolean mLocationChecked;
    private Location mLocationObtained;
    private boolean mRestarting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stores_distance, container, false);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The first onResume only sets the flag, because initDataset makes the first request.
        // Later resumes request again (onPause cancels) only when the finder is IDLE, so a request
        // already in flight is not repeated.
        if (mRestarting) {
            if (mLocationFinder.getStatus() == LocationFinder.Status.IDLE) {
                mLocationFinder.requestLocationUpdates(getOnLocationUpdateListener());
            }
        } else {
            mRestarting = true;
        }
    }
    
    @Override
    public void onPause() {
        // Checked first so that a finder in any status other than REQUESTING is not cancelled.
        if (mLocationFinder.getStatus() == LocationFinder.Status.REQUESTING) {
            mLocationFinder.cancelLocationUpdates();            
        }
        super.onPause();
    }

    @Override
    protected void initDataset() {
        
        Context context = getActivity();
        Resources r = context.getResources();
        
        // The adapters are built once and kept across calls, so rows loaded earlier survive when
        // the view is recreated. Each section adapter gets the merge adapter, its header string
        // and the list it reads.
        if (!mInitialized) {
            mStoresData = new ArrayList<Object>();
            mCitiesData = new ArrayList<Object>();
            mMergeAdapter = new MergeAdapter();
            StoresDistanceByStoreAdapter storesAdapter = new StoresDistanceByStoreAdapter(
                    context,
                    mMergeAdapter, 
                    R.string.stores_distance_header_stores, 
                    mStoresData);
            mMergeAdapter.addAdapter(storesAdapter);
            StoresDistanceByCityAdapter citiesAdapter = new StoresDistanceByCityAdapter(
                    context,
                    mMergeAdapter, 
                    R.string.stores_distance_header_cities, 
                    mCitiesData);
            mMergeAdapter.addAdapter(citiesAdapter);
        }
        
        ListView listView = getListView();
        // The adapter and the list styling are applied on every call, because the list view may be
        // new even when the data is not.
        listView.setAdapter(mMergeAdapter);
        
        listView.setDivider(
                new ColorDrawable(
                        r.getColor(R.color.divider_medium)));
        listView.setDividerHeight(
                Math.round(
                        r.getDimension(R.dimen.divider_size_thin)));
        listView.setSelector(
                new ColorDrawable(Color.TRANSPARENT));
        listView.setCacheColorHint(
                r.getColor(R.color.background_light));
        
        // Once the location is handled, loadData skips the worker and only redisplays. While a
        // request is still in flight nothing happens here, and the listener loads the data later.
        if (mInitialized) {
            if (mLocationChecked) {
                loadData(mLocationObtained);
            }
            return;
        }
        
        mLocationFinder = LocationFinder.getInstance(getActivity());
        // The timeout comes from Settings, with 300000 passed as the default value.
        mLocationFinder.setUpdateTimeOut(
                Settings.getInt("CONFIG_location_timeout", 300000).longValue());
        
        // A false return means no request started, so loadData(null) goes straight to the
        // no-location message.
        if (!mLocationFinder.requestLocationUpdates(getOnLocationUpdateListener())) {
            loadData(null);
        }
        mInitialized = true;
    }
    
    /**
     * Returns a new listener on each call. Both paths end in loadData, and a timeout passes null
     * so the message is shown instead of the list.
     */
    private LocationFinder.OnLocationUpdateListener getOnLocationUpdateListener() {
        return new LocationFinder.OnLocationUpdateListener() {
            @Override
            public void onLocationObtained(Location location) {
                loadData(location);
            }
            @Override
            public void onLocationTimedOut() {
                loadData(null);
            }
        };
    }
    
    /**
     * Orders store categories nearest first from srcLocation, building a Location from each
     * category's coordinates. Both distances are recomputed on every comparison. Example:
     * distances of 1200 and 800 return 1, so the second category sorts first.
     */
    private Comparator<Pair<StoreCategory, Integer>> getStoreCategoryCountDistanceComparator(final Location srcLocation) {
        return new Comparator<Pair<StoreCategory, Integer>>() {            
            @Override
            public int compare(Pair<StoreCategory, Integer> storeCategoryCount1, Pair<StoreCategory, Integer> storeCategoryCount2) {
                StoreCategory storeCategory1 = storeCategoryCount1.first;
                StoreCategory storeCategory2 = storeCategoryCount2.first;
                Location dstLocation1 = new Location("");
                dstLocation1.setLongitude(storeCategory1.gps_longitude());
                dstLocation1.setLatitude(storeCategory1.gps_latitude());
                float distance1 = srcLocation.distanceTo(dstLocation1);
                Location dstLocation2 = new Location("");
                dstLocation2.setLongitude(storeCategory2.gps_longitude());
                dstLocation2.setLatitude(storeCategory2.gps_latitude());
                float distance2 = srcLocation.distanceTo(dstLocation2);
                return distance1 < distance2 ? -1 : distance1 > distance2 ? 1 : 0;
            }
        };
    }
    
    /**
     * A null location adds nothing and leaves the stores section empty. Otherwise every store from
     * Store.getStores(0) is sorted by distance, and the first MAX_STORES_NEAREST_ME, which are the
     * nearest, are copied into storesData.
     */
    private void loadStoresData(Location location, ArrayList<Object> storesData) {
        if (location != null) {
            ArrayList<Store> stores = Store.getStores(0);
            Collections.sort(stores, Store.getStoreDistanceComparator(location));
            
            for (int i = 0; i < MAX_STORES_NEAREST_ME; i++) {
                Store store = stores.get(i);
                storesData.add(store);
            }
        }
    }
    
    /**
     * Unlike the store section, every category pair is kept, in nearest-first order. A null
     * location adds nothing.
     */
    private void loadCitiesData(Location location, ArrayList<Object> citiesData) {
        if (location != null) {
            ArrayList<Pair<StoreCategory, Integer>> storeCategoryCounts = StoreCategory.getStoreCategoryCounts();
            Collections.sort(storeCategoryCounts, getStoreCategoryCountDistanceComparator(location));
            
            final int numStoreCategories = storeCategoryCounts.size();
            for (int i = 0; i < numStoreCategories; i++) {
                Pair<StoreCategory, Integer> storeCategoryCount = storeCategoryCounts.get(i);
                citiesData.add(storeCategoryCount);
            }
        }
    }
    
    /**
     * Only the first call loads data, on a background thread because it reads and sorts every
     * store, into lists of its own. The lists behind the adapters take those rows on the UI thread,
     * where the list reads them. The flag is set before the thread starts, so a second callback
     * cannot start a second load. Later calls only redisplay.
     */
    private void loadData(final Location location) {
        if (!mLocationChecked) {
            mLocationChecked = true;
            // Kept so that a later initDataset can redisplay the same outcome without loading
            // again.
            mLocationObtained = location;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<Object> storesData = new ArrayList<Object>();
                    final ArrayList<Object> citiesData = new ArrayList<Object>();
                    loadStoresData(location, storesData);
                    loadCitiesData(location, citiesData);
                    // Posting to the UI thread puts both addAll calls before displayData, so
                    // notifyDataSetChanged sees the new rows.
                    Util.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mStoresData.addAll(storesData);
                            mCitiesData.addAll(citiesData);
                            displayData(location);
                        }
                    });
                }
            }).start();
        } else {
            // A restarted request or initDataset lands here. It shows only the rows loaded the
            // first time, and the location passed now decides which branch displayData takes.
            displayData(location);
        }
    }
    
    /**
     * Runs on the UI thread, after the worker's rows are in the lists. It returns when the activity
     * or view is gone.
     */
    private void displayData(final Location location) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (getView() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View emptyView = getActivity().findViewById(R.id.empty);
                // A location means rows were loaded: the merge adapter refreshes both sections and
                // the list replaces the empty view.
                if (location != null) {
                    // update dataset
                    mMergeAdapter.notifyDataSetChanged();
                    // update UI
                    getListView().setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    // Without a location the list is left as it is; inside the empty view the
                    // loader is hidden and the message is shown.
                    View messageView = emptyView.findViewById(R.id.message);
                    messageView.setVisibility(View.VISIBLE);
                    View loaderView = emptyView.findViewById(R.id.loader);
                    loaderView.setVisibility(View.GONE);
                }
            }
        });
    }

}
