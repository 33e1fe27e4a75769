package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the Google Maps v1 OverlayItem, used by the project's store maps: a point with an
 * optional marker of its own. Title and snippet are not kept (the project passes none and reads
 * none).
 */
public class OverlayItem {

    private final GeoPoint mPoint;

    /**
     * Drawn instead of the overlay's default marker when set.
     */
    Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    /**
     * The marker is drawn at the item's point as its bounds place it.
     */
    public void setMarker(Drawable marker) {
        mMarker = marker;
    }
}
