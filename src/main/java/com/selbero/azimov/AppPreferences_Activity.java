/*
 * Shows the preference screen backed by the private "prefs" file and turns push delivery on or off
 * whenever the airmail-enabled preference changes. The listener is registered on the same file
 * that the screen writes, so each toggle on the screen reaches it.
 */
package com.selbero.azimov;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.urbanairship.push.PushManager;

public class AppPreferences_Activity extends PreferenceActivity {

    /**
     * SharedPreferences holds its listeners weakly: the field keeps this one alive.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceManager prefsManager = getPreferenceManager();
        // Without naming the file here, the screen would write to a different preferences file and
        // the listener registered below would never fire.
        prefsManager.setSharedPreferencesName("prefs");
        prefsManager.setSharedPreferencesMode(MODE_PRIVATE);
        addPreferencesFromResource(R.xml.app_preferences);

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key )
            {
                // Only the airmail key matters; every other preference change is ignored.
                if (key.equals(getString(R.string.pref_airmail_enabled))) {
                    // A missing value reads as false, so a removed key disables push.
                    if (!sharedPreferences.getBoolean(key, false)) {
                        // Any failure from the push library is logged as a warning instead of
                        // escaping the callback.
                        try {
                            PushManager.disablePush();
                        } catch (Throwable t) {
                            Log.w("AppPreferences_Activity", t);
                        }
                    } else {
                        try {
                            PushManager.enablePush();
                        } catch (Throwable t) {
                            Log.w("AppPreferences_Activity", t);
                        }
                    }
                }
            }

        });
    }


}
