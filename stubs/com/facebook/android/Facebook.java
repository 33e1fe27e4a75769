/*
 * authorize and dialog open nothing and call onCancel at once, unlike the Facebook SDK, which
 * shows its dialog and reports how it ended.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's Facebook class, used by the project's ShareUtil to post to a
 * wall. It NEVER SIGNS IN and never posts: authorize and dialog report a cancel (onCancel) to their
 * listener at once, as if the user had closed the dialog.
 */
public class Facebook {

    static final String TAG = "Facebook";

    /**
     * Asks authorize for the login dialog rather than another app.
     */
    public static final int FORCE_DIALOG_AUTH = -1;

    /**
     * Told how a sign-in or dialog ended.
     */
    public interface DialogListener {
        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();
    }

    private final String mAppId;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public void authorize(Activity activity, String[] permissions, int activityCode,
            DialogListener listener) {
        Log.i(TAG, "No sign-in for app " + mAppId + " in this build; reported as cancelled");
        listener.onCancel();
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Log.i(TAG, "No " + action + " dialog in this build; reported as cancelled");
        listener.onCancel();
    }
}
