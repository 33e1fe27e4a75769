/*
 * Marks stores on a map and builds their tap balloons. Each item starts with the closed pin given
 * to the superclass, and initializeMarker swaps in the open pin when the store reports itself
 * available. createBalloonView fills a layout with the store name and its availability label in
 * that availability's color. Both hooks cast the item to StoresOverlayItem, so other item types
 * cannot be added.
 */
package com.selbero.bcliquor.view.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.model.Store;

/**
 * A {@link CustomMapItemizedOverlay} that shows store details
 */
public class StoresItemizedOverlay extends CustomMapItemizedOverlay {

    public StoresItemizedOverlay(Context context, MapView mapView,
            OnOverlayItemClickListener listener) {
        // The closed pin is the default marker for every item; initializeMarker replaces it only
        // for available stores.
        super(context, context.getResources().getDrawable(R.drawable.pin_closed), mapView,
                listener);
    }

    @Override
    protected void initializeMarker(OverlayItem item) {

        // Throws ClassCastException if a plain OverlayItem is added.
        final StoresOverlayItem statusItem = (StoresOverlayItem)item;
        final Store store = statusItem.getStore();

        final Store.Availability availability = store.getAvailability(mContext);

        if (availability.available) {
            final Drawable marker = mContext.getResources().getDrawable(R.drawable.pin_open);
            // Sets the drawable's bounds so its bottom center sits on the item's point, matching
            // the default pin's anchoring.
            boundCenterBottom(marker);
            item.setMarker(marker);
        }

    }

    /**
     * Create a view to be used as the balloon for the specified
     * {@link OverlayItem}.
     */
    @Override
    protected View createBalloonView(OverlayItem item) {
        final StoresOverlayItem overlayItem = (StoresOverlayItem)item;
        final Store store = overlayItem.getStore();

        final Store.Availability availability = store.getAvailability(mContext);

        final LayoutInflater inflater = LayoutInflater.from(mContext);
        // Passing mMapView as parent with attachToRoot false lets layout parameters resolve
        // without adding the balloon here.
        final View v = inflater.inflate(R.layout.store_map_pin_balloon_store, mMapView, false);

        final TextView title = (TextView)v.findViewById(R.id.title);
        title.setText(store.name());

        final TextView subtitle = (TextView)v.findViewById(R.id.subtitle);
        subtitle.setText(availability.label);
        subtitle.setTextColor(availability.color);

        return v;
    }

}
