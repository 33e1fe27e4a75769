package com.selbero.azimov.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selbero.azimov.model.Model;

/**
 * Utility class for checking internet connection status
 *
 *
 */
public class NetworkUtil {

    /**
     * Check if the mobile device is connected to the internet
     */
    public static boolean isInternetConnected() {
        // Check connections
        final ConnectivityManager cm = (ConnectivityManager) Model.CONTEXT.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Model.CONTEXT must be set before any of these checks run.
        final NetworkInfo activeNW = cm.getActiveNetworkInfo();

        // This is true while a connection is still being set up, not only once it is up.
        return (activeNW != null ? activeNW.isConnectedOrConnecting() : false);
    }

    public static boolean isMobileNetwork() {
        // This is false when there is no active network, because -1 matches neither type.
        return getActiveNetworkType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isWifiNetwork() {
        return getActiveNetworkType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * @return type of the active network, or -1 if there is no active network
     */
    public static int getActiveNetworkType() {
        // Check connections
        final ConnectivityManager cm = (ConnectivityManager) Model.CONTEXT.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNW = cm.getActiveNetworkInfo();

        // The -1 means no active network. It is never one of the ConnectivityManager type
        // constants.
        return activeNW != null ? activeNW.getType() : -1;
    }

}
