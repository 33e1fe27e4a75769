package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Stand-in for the Google Maps v1 ItemizedOverlay, used by the project's store and location pins:
 * an overlay of items, each drawn as a marker (its own, else the default one) placed by its bounds
 * at the item's pixel position. A tap that falls on a marker goes to onTap(index) of the topmost
 * such item. The items are read from createItem when populate is called.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;
    private ArrayList<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /**
     * Sets the marker's bounds so that the middle of its bottom edge is on the item's point.
     */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads size() items from createItem.
     */
    protected final void populate() {
        int size = size();
        ArrayList<Item> items = new ArrayList<Item>(size);
        for (int i = 0; i < size; i++) {
            items.add(createItem(i));
        }
        mItems = items;
    }

    public final Item getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Called when the marker of the item at index is tapped.
     *
     * @return true if the tap was handled
     */
    protected boolean onTap(int index) {
        return false;
    }

    private Drawable getMarker(Item item) {
        return (item.mMarker != null) ? item.mMarker : mDefaultMarker;
    }

    /**
     * The shadow flag is ignored, so a call with true would draw the markers again, unskewed.
     * Google Maps v1 draws only their shadows on that pass.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Projection projection = mapView.getProjection();
        for (Item item : mItems) {
            Point point = projection.toPixels(item.getPoint(), null);
            canvas.save();
            canvas.translate(point.x, point.y);
            getMarker(item).draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(point, null);
        ArrayList<Item> items = mItems;
        // The last item is drawn on top, so it is hit first.
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            Point at = projection.toPixels(item.getPoint(), null);
            Rect bounds = getMarker(item).getBounds();
            if (bounds.contains(tap.x - at.x, tap.y - at.y)) {
                return onTap(i);
            }
        }
        return false;
    }
}
