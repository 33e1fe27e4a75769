package com.google.android.maps;

import android.graphics.Point;

/**
 * Stand-in for the Google Maps v1 Projection, used by the project to place pins and balloons:
 * converts between points and the pixels of a {@link MapView}, by a plain linear projection around
 * the map's centre. At zoom level z, 360 degrees of longitude or latitude span 256 * 2^z pixels.
 */
public class Projection {

    private final MapView mMapView;

    Projection(MapView mapView) {
        mMapView = mapView;
    }

    /**
     * Pixels per microdegree at the current zoom.
     */
    private double scale() {
        return 256.0 * Math.pow(2, mMapView.getZoomLevel()) / 360e6;
    }

    /**
     * @param out receives the pixels; null makes a new Point
     * @return the pixel position of the point in the map view
     */
    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        GeoPoint center = mMapView.getMapCenter();
        double scale = scale();
        out.x = mMapView.getWidth() / 2
                + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * scale);
        // Latitude is scaled like longitude, so points away from the equator sit closer to the
        // centre than under the Mercator projection of Google Maps v1.
        out.y = mMapView.getHeight() / 2
                - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * scale);
        return out;
    }

    /**
     * @return the point shown at the pixel position of the map view
     */
    public GeoPoint fromPixels(int x, int y) {
        GeoPoint center = mMapView.getMapCenter();
        double scale = scale();
        return new GeoPoint(
                center.getLatitudeE6() - (int) Math.round((y - mMapView.getHeight() / 2) / scale),
                center.getLongitudeE6() + (int) Math.round((x - mMapView.getWidth() / 2) / scale));
    }
}
