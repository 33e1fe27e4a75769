/*
 * Holds app-wide static state and drives startup. initDirectories stores the application context,
 * ids and folder paths. initialize records a listener and starts Database.init. initComplete
 * finishes the database setup, builds the NavigationTabs singleton and reports back through that
 * listener. initialize must run before initComplete, because initComplete calls the stored
 * listener without a null check. The toast helpers place messages near the bottom of the screen,
 * scaled by display density.
 */
package com.selbero.azimov.model;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import com.selbero.azimov.R;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.Logger;

import java.io.File;
import java.util.Timer;

/**
 * 
 * The 'Model' of the application
 * 
 */
public class Model {
	
	public static String msg = null;
	
	private final static String TAG = "Model";
	
	public final static Timer TIMER = new Timer();
	
	public static long nextBannerTime = -1;
	
	/** Global state **/

	public static boolean DEBUG_MODE = false;
	
	public static Context CONTEXT;
	public static Info INFO;
	public static String CID;
	public static String APP_FOLDER;
	public static FileCache Files;
	public static String PACKAGE;
	public static String CACHE_FOLDER;
	public static String PID;
	
	public static boolean requireInit() {
		// True until initDirectories has stored a context.
		return CONTEXT == null;
	}
	public static void initDirectories(final Context context) {
		
		// The application context is kept so this static field doesn't hold onto a short-lived
		// Activity.
		Model.CONTEXT = context.getApplicationContext();
		Model.CID = context.getString(R.string.cid);
		Model.PACKAGE = context.getPackageName();
		
		// For package "pkg" this is "/data/data/pkg/", giving DB_FOLDER
		// "/data/data/pkg/databases/" and CACHE_FOLDER "/data/data/pkg/cache/".
		String APP_FOLDER_INTERNAL = File.separator+"data"+File.separator+"data"+File.separator+PACKAGE+File.separator;
		if (isExternalStorageAvailable()) {		
			AnalyticsUtils.getInstance(context).trackEvent(TAG, "External Storage", "Available", 0);
			File database = new File(APP_FOLDER_INTERNAL + "databases" + File.separator + context.getString(R.string.pid) + ".sqlite");
			database.delete();
			APP_FOLDER = Environment.getExternalStorageDirectory().toString() + File.separator + "Android" + File.separator + "data" + File.separator + PACKAGE + File.separator;
		}
		else {
			AnalyticsUtils.getInstance(context).trackEvent(TAG, "External Storage", "Not Available", 0);
			APP_FOLDER = APP_FOLDER_INTERNAL;
		}
		Database.DB_FOLDER = APP_FOLDER + "databases" + File.separator;
		CACHE_FOLDER = APP_FOLDER + "cache" + File.separator;
		Files = new FileCache(context, CACHE_FOLDER);
	}

	/**
	 *
	 * UTILITY - Return platform app folder
	 *
	 */
	public static String getAppFolder( Context ctx ) {

		// Falls back to the internal files directory when external storage is reported unavailable
		// or getExternalFilesDir returns null.
		if( isExternalStorageAvailable() ) {
			final File path = ctx.getExternalFilesDir(null);
			if( path != null ) {
				return path.toString();
			}
		}

		return ctx.getFilesDir().toString();
	}

	// External storage is always treated as unavailable
	private static boolean isExternalStorageAvailable() {
		return false;
	}

	public static String getDbFolder(  Context context ) {
		return getAppFolder(context) + "databases" + File.separator;
	}
	
	/**
	* 
	* OnInitializeListener
	* 
	* Model.intialize(this)
	* 
	*/
	public interface OnModelInitializeListener {
		public void onComplete(boolean success, boolean expected, String errorMsg);
		public void onDbUpdateCanceled();
	}

	public static OnModelInitializeListener onInitializeListener;

	/**
	 * 
	 * initialize
	 * 
	 */
	public static void initialize(final Activity context, final OnModelInitializeListener listener) {
		Model.onInitializeListener = listener;
		
		Database.init(context);
	}

	/**
	 * 
	 * initializeComplete
	 * 
	 */
	public static void initComplete(boolean success, boolean expected,
									String errorMsg, boolean fullrefresh) {

		if (success) {
			try {
				// A failure in postDbInit or appInit is only logged; the listener below still
				// receives the original success flag.
				Database.postDbInit(fullrefresh);

				appInit(Model.CONTEXT);

			} catch (Exception e) {
				Logger.e(TAG, e);
			}
			
		}

		onInitializeListener.onComplete(success, expected, errorMsg);
	}

	/**
	 * 
	 * init
	 * 
	 */
	private static void appInit(final Context context) {
		// Builds the NavigationTabs singleton after postDbInit so its navigation query reads the
		// prepared database; later getInstance calls reuse it.
		NavigationTabs.getInstance(context); //init static table
	}

	/**
	 * 
	 * getDensity
	 * 
	 */
	public static float getDensity() {
		
		return Model.CONTEXT.getResources().getDisplayMetrics().density;
	}

	/**
	 * 
	 * showToastOnUiThread
	 * 
	 */
	public static void showToastOnUiThread(final Activity actvt, final String message, final int time) {
		
		actvt.runOnUiThread(new Runnable() {

			public void run() {
				Model.showToast(actvt, message, time);
			}
		});
	}

	/**
	 * 
	 * showToast
	 * 
	 */
	public static void showToast(final Activity actvt, final String message,
			final int time) {
		
		try {
			float yOffset = 40;
			Toast t = Toast.makeText(actvt, message, time);
			t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
					(int) (yOffset * Model.getDensity()));
			t.show();
		} catch (RuntimeException e) {
			// A toast failure is printed and not rethrown, so callers continue.
			e.printStackTrace();
		}
	}	
}
