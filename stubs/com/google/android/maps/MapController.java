package com.google.android.maps;

/**
 * Stand-in for the Google Maps v1 MapController, used by the project's store maps: moves and zooms
 * its {@link MapView}. animateTo moves at once, with no animation.
 */
public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mMapView.setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mMapView.setCenter(point);
    }

    /**
     * Any level is stored and used by Projection unchecked. Google Maps v1 instead keeps the zoom
     * within its supported range and returns the level it set.
     */
    public void setZoom(int zoomLevel) {
        mMapView.setZoom(zoomLevel);
    }
}
