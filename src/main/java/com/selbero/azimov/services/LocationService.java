package com.selbero.azimov.services;

import android.location.Location;

/**
 * Source of the device location used by {@link com.selbero.azimov.util.LocationUtil}.
 */
public interface LocationService {

    /**
     * @return the last known location, or null when none is known
     */
    public Location location();

    /**
     * @return the distance from the current location to coordinates, as display text
     */
    public String distance(Location coordinates);
}
