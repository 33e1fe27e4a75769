/*
 * A lazily created singleton whose two tracking methods each write one log line. getInstance and
 * clearAnalyticsInstance are synchronized on the class, so creating and clearing the instance do
 * not race. The tracking methods keep no state.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.util.Log;

/**
 * Page views and events of the app. No analytics service is used: each page view and event is
 * written to the log (tag "AnalyticsUtils") and goes nowhere else. Usable from any thread and
 * before the settings and the database exist. It must not call Logger.e, which calls trackEvent.
 */
public class AnalyticsUtils {
	private static final String TAG = "AnalyticsUtils";

	/**
	 * Created on the first getInstance and cleared by clearAnalyticsInstance; it holds no data, so
	 * a new instance behaves the same as the old one.
	 */
	private static AnalyticsUtils sInstance;

	private AnalyticsUtils() {
	}

	/**
	 * @param context not used, may be null
	 */
	public static synchronized AnalyticsUtils getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AnalyticsUtils();
		}
		return sInstance;
	}

	/**
	 * Drops the instance, so that the next getInstance makes a new one (called once the model is
	 * loaded).
	 */
	public static synchronized void clearAnalyticsInstance() {
		sInstance = null;
	}

	public void trackEvent(String category, String action, String label, int value) {
		// Concatenation prints null parts as "null", e.g. a null label logs "c / a / null / 3".
		Log.i(TAG, "event: " + category + " / " + action + " / " + label + " / " + value);
	}

	public void trackPageView(String page) {
		// Uses android.util.Log directly, never Logger.
		Log.i(TAG, "page view: " + page);
	}
}
