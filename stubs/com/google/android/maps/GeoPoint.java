package com.google.android.maps;

/**
 * Stand-in for the Google Maps v1 GeoPoint, used by the project's store maps and location
 * helpers: a latitude and longitude in microdegrees.
 */
public class GeoPoint {

    private final int mLatitudeE6;
    private final int mLongitudeE6;

    /**
     * Both values are kept as given, while Google Maps v1 clamps latitude to 80 degrees either
     * side and wraps longitude to within 180 degrees.
     */
    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }
}
