package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Stand-in for the Google Maps v1 Overlay, used by the project's store maps: a layer of a
 * {@link MapView} that is drawn over the map and offered its touches and taps. This base draws
 * nothing and handles nothing.
 */
public abstract class Overlay {

    /**
     * Google Maps v1 reaches this through a timed four-argument draw, which this stub lacks, so an
     * override of that form is never called here.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * @return true if the event was handled, which keeps it from the overlays below and the map
     */
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }

    /**
     * @return true if the tap was handled, which keeps it from the overlays below
     */
    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
