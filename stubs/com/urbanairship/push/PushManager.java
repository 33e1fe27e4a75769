package com.urbanairship.push;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Urban Airship's PushManager, used by the project's AppPreferences_Activity. No push
 * service is reached: enablePush and disablePush record the state for this process (off at
 * start), and deliverPush hands a push to the app as the service would, while push is enabled,
 * as the broadcast ACTION_PUSH_RECEIVED with the text in EXTRA_ALERT, sent only to the app's own
 * package so that the app's manifest receiver gets it.
 */
public class PushManager {

    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";

    private static volatile boolean mPushEnabled;

    public static void enablePush() {
        mPushEnabled = true;
    }

    public static void disablePush() {
        mPushEnabled = false;
    }

    public static boolean isPushEnabled() {
        return mPushEnabled;
    }

    /**
     * Sends the push to the app if push is enabled; otherwise it is dropped.
     */
    public static void deliverPush(Context context, String alert) {
        if (mPushEnabled) {
            Intent intent = new Intent(ACTION_PUSH_RECEIVED);
            intent.putExtra(EXTRA_ALERT, alert);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
}
