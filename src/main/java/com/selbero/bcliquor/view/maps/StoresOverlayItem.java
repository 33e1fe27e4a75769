package com.selbero.bcliquor.view.maps;

import com.google.android.maps.OverlayItem;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.bcliquor.model.Store;

/**
 * {@link OverlayItem} for a store
 */
public class StoresOverlayItem extends OverlayItem {

    private Store mStore;

    /**
     * The store must be non-null, since its coordinates are read at once.
     */
    public StoresOverlayItem(Store store) {
        // Put the location in the super
        super(LocationUtil.geoPointFromLatLon(store.gps_latitude(), store.gps_longitude()), null,
                null);
        mStore = store;
    }

    /**
     * @return the store for this overlay
     */
    public Store getStore() {
        return mStore;
    }

}
