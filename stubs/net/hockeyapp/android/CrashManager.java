package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for HockeyApp's CrashManager, used by the project's Loader: registering only logs a
 * line; no crash reports are collected or sent.
 */
public class CrashManager {

    static final String TAG = "CrashManager";

    /**
     * Installs no uncaught-exception handler, unlike HockeyApp's register, which does.
     */
    public static void register(Context context, String url, String appIdentifier) {
        Log.i(TAG, "Crash reports for " + appIdentifier + " at " + url + " are not sent in this build");
    }
}
