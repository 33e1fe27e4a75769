/*
 * Keeps a static reference to the running Application so any code can reach it and its application
 * context, and initializes Settings once at startup.
 */
package com.selbero.azimov;

import android.app.Application;
import android.content.Context;

/**
 * The application controller
 */
public class Controller extends Application {
    public static final String TAG = "Controller";

    private static Controller INSTANCE = null;

    public static Controller getInstance() {
        // Calls made before onCreate has run fail with IllegalStateException instead of returning
        // null.
        checkInstance();
        return INSTANCE;
    }

    private static void checkInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("Application not created yet!");
        }
    }

    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        Settings.initialize(getApplicationContext());
    }
}
