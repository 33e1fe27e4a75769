/*
 * Converts between Android Location objects, GeoPoints holding degrees times one million as ints,
 * and raw latitude/longitude values. Distances are measured in meters through Location.distanceTo.
 * location() and the String-returning distance() delegate to the static LOCATION_SERVICE, which
 * must be assigned before either is called.
 */
package com.selbero.azimov.util;

import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.selbero.azimov.services.LocationService;

public final class LocationUtil {
    public static LocationService LOCATION_SERVICE;

    public static GeoPoint geoPointFromLocation(Location loc) {
        // A null location gives null instead of throwing.
        return (loc == null) ? null : geoPointFromLatLon(loc.getLatitude(), loc.getLongitude());
    }
    
    public static Location locationFromGeoPoint(GeoPoint geoPoint) {
    	// The provider name is empty; only the coordinates are set.
    	Location loc = new Location("");
    	loc.setLatitude(((double)geoPoint.getLatitudeE6())/1E6);
    	loc.setLongitude(((double)geoPoint.getLongitudeE6())/1E6);
    	return loc;
    }

    public static GeoPoint geoPointFromLatLon(double lat, double lon) {
        // The int cast truncates toward zero, so 12.3456789 becomes 12345678 and the fraction of a
        // microdegree is lost.
        return new GeoPoint((int) (lat*1e6), (int) (lon*1e6));
    }

    public static float distance(GeoPoint gp1, GeoPoint gp2) {
        Location loc1 = new Location("gp1");
        loc1.setLatitude(((double) gp1.getLatitudeE6()) / 1e6);
        loc1.setLongitude(((double) gp1.getLongitudeE6()) / 1e6);

        Location loc2 = new Location("gp2");
        loc2.setLatitude(((double) gp2.getLatitudeE6()) / 1e6);
        loc2.setLongitude(((double) gp2.getLongitudeE6()) / 1e6);

        return loc1.distanceTo(loc2);
    }
    
    public static float distance(double latFrom, double lonFrom, double latTo, double lonTo) {
    	Location locFrom = new Location("loc1");
    	locFrom.setLatitude(latFrom);
    	locFrom.setLongitude(lonFrom);
    	
    	Location locTo = new Location("loc2");
    	locTo.setLatitude(latTo);
    	locTo.setLongitude(lonTo);
    	
    	return locFrom.distanceTo(locTo);
    }

    public static Location location() {
        return LOCATION_SERVICE.location();
    }

    public static String distance(Location coordinates) {
        return LOCATION_SERVICE.distance(coordinates);
    }
}
