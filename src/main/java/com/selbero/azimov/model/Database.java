/*
 * Manages the app's single local SQLite database: at startup it picks the database file named in
 * preferences, checks that it opens, and then downloads a fresh copy, swaps in one downloaded
 * earlier, or asks the server for updates. State is shared through static fields (DB, DB_PATH,
 * success, the progress dialogs) and Model statics (CONTEXT, PID, INFO, msg), so init must run
 * first; it sets DB_NAME and DB_PATH, which the temp and new path helpers and openDB rely on.
 * Downloaded content is read from a ".temp" sibling of DB_PATH and checked with isDbValid. It is
 * then renamed over DB_PATH (foreground) or to ".new" (silent), where SwitchDatabase later moves
 * it into place. Foreground paths end in Model.initComplete, and silent switches broadcast
 * INTENT_ACTION_URI.
 */
package com.selbero.azimov.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.util.TimerTask;

/**
 * 
 * Loads DB, and performs database operations (downloading, copying, etc).
 * 
 */
public class Database {

	/**
	 * tag for logging
	 */
	public static final String TAG = "Database";

	/**
	 * Created on the UI thread by downloadDb and dismissed by that download's callback; each
	 * download replaces it with a new dialog.
	 */
	public static ProgressDialog progressDialogDownload;
	/**
	 * Set and cleared only by updateDbIncremental, always through runOnUiThread.
	 */
	public static ProgressDialog progressDialogIncremental;

	/**
	 * Current database locale (set at startup)
	 */
	public static String DB_LOCALE;

	/**
	 * Current database filename (set at startup, always pid)
	 */
	public static String DB_NAME;

	/**
	 * Current database full path (set at startup)
	 */
	public static File DB_PATH;

	/**
	 * Current database folder
	 */
	public static String DB_FOLDER;

	/**
	 * Database wrapper. Access through getDB()
	 */
	private static SqliteDB DB = new SqliteDB();

	/**
	 * public (to Model) flag for error checking during initialization
	 */
	public static boolean success = true;
	/**
	 * name of shared preferences to access DB_PREFS_KEY_CURRENT_DB_NAME &
	 * DB_PREFS_KEY_CURRENT_DB_LOCALE
	 */
	public static final String DB_PREFS = "dbPrefs";
	/**
	 * key for shared preference storing name of current valid database
	 */
	public static final String DB_PREFS_KEY_CURRENT_DB_NAME = "currentDbName";

	/**
	 * key for shared preference storing locale of current valid database
	 */
	public static final String DB_PREFS_KEY_CURRENT_DB_LOCALE = "currentDbLocale";

	/**
	 * key for shared preference indicating last check for update
	 */
	public static final String DB_PREFS_KEY_LASTCHECKUPDATE = "lastCheckUpdate";

	/**
	 * Holds the app version code seen by the last init; a mismatch wipes every stored database.
	 */
	private static final String PREFS_LAST_VERSION_CODE = "lastversioncode";

	/**
	 * Order matters: wipe on version change, read the locale, store the "pid" setting as the
	 * current name (which also sets Model.PID), then loadCurrentDb, which reads that name back.
	 */
	public static void init(Activity activity) {
		// delete all databases when the app version code has changed
		int versionCode = Util.getVersionCode(activity);
		// With the default of 0, a first install also takes this branch, e.g. stored 0 against a
		// version code of 12 triggers the wipe.
		if (Prefs.getInstance(activity).get(PREFS_LAST_VERSION_CODE, 0) != versionCode) {
			Prefs.getInstance(activity).put(PREFS_LAST_VERSION_CODE,
					versionCode);
			// The new code is stored before deleting, so the wipe runs at most once per version
			// change even if it is interrupted.
			deleteAllDatabases(activity);
		}

		// load current database locale
		SharedPreferences preferences = activity.getSharedPreferences(
				DB_PREFS, Context.MODE_PRIVATE);
		// Falls back to an empty string when no locale was ever stored.
		DB_LOCALE = preferences.getString(DB_PREFS_KEY_CURRENT_DB_LOCALE, "");
		// load last known good database
		String pid = Settings.getString("pid");
		// Overwrites the stored name on every start, so the current name always follows the "pid"
		// setting.
		saveCurrentDbName(pid);
		loadCurrentDb(activity);

	}

	/**
	 * Removes the whole databases folder through FileUtil.delete; does nothing when the folder is
	 * absent.
	 */
	private static void deleteAllDatabases(Context context) {
		File dbs = new File(getDatabaseFolder(context));
		if (dbs.exists()) {
			FileUtil.delete(dbs);
		}
	}

	/**
	 * Ends with a separator so a file name can be appended directly.
	 */
	public static String getDatabaseFolder(Context context) {
		return Model.getAppFolder(context) + File.separator + "databases"
				+ File.separator;
	}

	/**
	 * Returns the stored name only when it equals the R.string.pid resource, otherwise null; e.g.
	 * stored "abc" with resource "abc" gives "abc", while nothing stored gives equals(null), which
	 * is false, so null.
	 */
	public static String getDatabaseName(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				DB_PREFS, Context.MODE_PRIVATE);
		return context.getString(R.string.pid).equals(
				preferences.getString(DB_PREFS_KEY_CURRENT_DB_NAME, null)) ? preferences
				.getString(DB_PREFS_KEY_CURRENT_DB_NAME, null)
				: null;
	}

	/**
	 * Returns false when no file was removed.
	 */
	public static boolean deleteCurrentDatabase(Context context) {
		return new File(Database.getDatabasePath(context)).delete();
	}

	/**
	 * Built from Model.getDbFolder and getDatabaseName, not from DB_FOLDER and DB_NAME, so it can
	 * point elsewhere than DB_PATH.
	 */
	public static String getDatabasePath(Context context) {
		return Model.getDbFolder(context) + getDatabaseName(context);
	}

	public static File getDatabasePathFile(Context context) {
		return new File(getDatabasePath(context));
	}

	/**
	 * The file the download callbacks validate after a content download, and the one the cancel
	 * listener deletes; valid only once loadCurrentDb has set DB_PATH.
	 */
	public static File getTempDbPath() {
		return new File(DB_PATH + ".temp");
	}

	/**
	 * Holds a validated silent download until SwitchDatabase renames it over DB_PATH.
	 */
	public static File getNewDbPath() {
		return new File(DB_PATH + ".new");
	}

	// ------ Database Loading Routines -------

	/**
	 * Save name of current valid database
	 */
	public static void saveCurrentDbName(String dbName) {
		// Reads Model.CONTEXT, so Model must have its context before init is called.
		SharedPreferences preferences = Model.CONTEXT
				.getSharedPreferences(Database.DB_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(Database.DB_PREFS_KEY_CURRENT_DB_NAME, dbName);
		// commit writes synchronously, so loadCurrentDb, which reads this preference right after,
		// sees the new value.
		editor.commit();
		// Model.PID is the id that every DownloadAPI request in this class sends.
		Model.PID = dbName;
	}

	/**
	 * Load known valid database or download database if none was found. Should
	 * only be called once from init()
	 */
	public static void loadCurrentDb(Activity activity) {
		SharedPreferences preferences = Model.CONTEXT
				.getSharedPreferences(DB_PREFS, Context.MODE_PRIVATE);

		// first see if database exists and is good
		DB_NAME = preferences.getString(DB_PREFS_KEY_CURRENT_DB_NAME, "");
		// From here on DB_PATH is the path that openDB, the download callbacks and SwitchDatabase
		// all use.
		DB_PATH = new File(DB_FOLDER + DB_NAME);
		// Existence only; whether the file opens and queries is checked in the else branch.
		boolean have_valid_db = DB_PATH.exists();
		if (!have_valid_db) {
			Log.i(TAG, "No database found at " + DB_PATH);
			// Try to delete directory then remake to clean up any old odd
			// files
			new File(DB_FOLDER).delete();
			// File.delete on the line above only removes an empty directory; mkdirs then makes
			// sure the folder exists.
			new File(DB_FOLDER).mkdirs();
		} else {
			Log.i(TAG, "Database exists: " + DB_PATH);
			// A file that exists but fails the info query is treated as missing and is downloaded
			// again.
			have_valid_db = isDbValid(DB_PATH);
			Log.i(TAG, have_valid_db ? "Existing database is valid."
					: "Existing database is invalid.");
		}

		if (!have_valid_db) {
			Log.i(TAG, "Downloading database at startup...");
			// Recording the time here makes checkForUpdateSilent wait a full delay after a startup
			// download.
			SharedPreferences.Editor edit = preferences.edit();
			edit.putLong(DB_PREFS_KEY_LASTCHECKUPDATE,
					System.currentTimeMillis());
			edit.commit();
			// databaseNeeded is true, so without a connection init fails instead of going on
			// without a database.
			downloadDb(activity, true);
		} else {
			// Check for any new downloaded database that could be located at
			// getNewDbPath()
			new SwitchDatabase(activity) {

				// Reached after the ".new" file replaced DB_PATH; opens it and reports completion
				// with the last argument true, as the foreground download does after replacing the
				// file.
				@Override
				void success() {
					Database.openDB();
					Model.initComplete(true, true, Model.msg, true);
				}

				// Covers a missing or invalid ".new" file, a finishing activity or a failed
				// rename; the current file already passed isDbValid, so it is opened and the
				// server is asked for updates.
				@Override
				void fail() {
					// This database is valid, we don't need a download,
					// lets check for a schedule update
					Database.openDB();
					Database.checkForUpdate(activity);
				}
			};
		}
	}

	/**
	 * initialize connectivity to DB stored in file expects DB_PATH to reference
	 * database
	 */
	public static boolean openDB() {
		Log.i(TAG, "Opening database");
		boolean dbOpen = false;
		try {
			// Releases the previous handle and relinks queries before DB is replaced by a new
			// wrapper.
			close();
			DB = new SqliteDB();
			DB.open(DB_PATH);
			// Rebuilt against the new handle; close() sets INFO to null, so readers between close
			// and this line see null.
			Model.INFO = new Info();
			Model.INFO.hydrate();
			// Points Settings at the newly opened SQLiteDatabase; it must follow open, since it
			// reads DB's handle.
			initSettings();
			dbOpen = true;
		} catch (Throwable t) {
			// Any failure sets success to false and puts the message in Model.msg; callers such as
			// downloadDb and checkForUpdate pass these on to Model.initComplete.
			Logger.e("Database.initialize()", t.toString());
			success = false;
			Model.msg = t.getMessage();
		}
		return dbOpen;
	}

	/**
	 * delete and relink our instance of the DB this allows us to recreate the
	 * sqlite handle if, for instance, we transfer between activities
	 */
	public static void close() {
		// Runs even when DB is null, so queries are relinked on every close.
		DataObject.Query.relink();
		if (DB != null) {
			try {
				DB.close();
			} catch (Exception e) {
				Logger.e("Database.openDB()", e.toString());
			}
		}
		// Keeps INFO from outliving the handle it was built from.
		Model.INFO = null;
	}

	/**
	 * Return an open connection to the database
	 * 
	 */
	public static SqliteDB getDB() {
		// The handle counts as ready only when the wrapper, its SQLiteDatabase and the open state
		// all pass; otherwise it is reopened from DB_PATH.
		boolean dbReady = true;
		if (DB == null) {
			Log.i(TAG, "DB=null");
			dbReady = false;
		} else if (DB.get_sqlite_database() == null) {
			Log.i(TAG, "DB.getSQLiteDatabase()=null");
			dbReady = false;
		} else if (!DB.get_sqlite_database().isOpen()) {
			Log.i(TAG, "DB.getSQLiteDatabase() is closed");
			dbReady = false;
		}

		if (!dbReady) {
			Log.i(TAG, "DB not ready, opening...");
			// we need to open the database
			boolean dbOpen = openDB();
			Log.i(TAG, "DB open=" + dbOpen);
			// When reopening fails DB becomes null, so callers must check the result; the next
			// call tries openDB again, and close() skips a null DB.
			if (!dbOpen) {
				Log.i(TAG, "DB failed to open");
				// could not open the database, return null (consumers should
				// check)
				DB = null;
			}
		}

		return DB;
	}

	/*
	 * After database init/replace/reload
	 */
	public static void postDbInit(boolean newDB) {
		// Only a recreated database clears the preference cache; a plain reopen keeps it.
		if (newDB) {
			// delete any preference cache as the database has
			// been recreated
			PrefsCache.getInstance(Model.CONTEXT).clearPrefsCache();
		}
	}

	/* Actions to take when downloading full database is available */
	public static void fullDBDownloadAvailable(final Activity activity,
			final int dbSize) {
						
		// Downloads without asking on Wi-Fi when the setting allows it (default true) or whenever
		// the resource forces it; otherwise the user is prompted.
		if ((NetworkUtil.isWifiNetwork() && Settings.getBoolean(
				"CONFIG_skip_download_db_dialog_on_wifi", true))
				|| activity.getResources().getBoolean(R.bool.CONFIG_db_force_download)) {

			Database.downloadDb(activity, false);
		} else {
			// The prompt is built and shown on the UI thread, since this may be called from an
			// HTTP callback.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setMessage(R.string.schedule_update_available);
					final AlertDialog updatePrompt = builder.create();

					// If nobody answers within the delay, the prompt is dismissed and init goes on
					// with the current database, the same outcome as Skip.
					final TimerTask tt = new TimerTask() {
						@Override
						public void run() {
							if (updatePrompt.isShowing()) {
								updatePrompt.dismiss();
							}
							Model.initComplete(Database.success, true,
									Model.msg, false);
						}
					};

					// The timer is cancelled first so it cannot also call initComplete; the
					// download then runs with databaseNeeded false.
					updatePrompt.setButton(DialogInterface.BUTTON_POSITIVE,
							Model.CONTEXT.getString(R.string.download),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									tt.cancel();
									Database.downloadDb(activity, false);
								}
							});
					// Skipping keeps the current database and finishes init with the existing
					// success flag and message.
					updatePrompt.setButton(DialogInterface.BUTTON_NEGATIVE,
							Model.CONTEXT.getString(R.string.skip),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									tt.cancel();
									AnalyticsUtils
											.getInstance(activity)
											.trackEvent(
													"Schedule Update",
													"Schedule_Update_prompt",
													"downloadNo", 0);
									Model.initComplete(Database.success, true,
											Model.msg, false);

								}
							});

					// Not shown for a finishing activity, but the timer below is still scheduled,
					// so init still completes.
					if (!activity.isFinishing()) {
						updatePrompt.show();
					}
					// 5000 ms timeout for the prompt.
					Model.TIMER.schedule(tt, 5000);
				}
			});
		}

	}

	/* Compares server and local versions and offers a full download if newer */
	public static void checkFullDbUpdate(final Activity activity) {
		/* Get version number */
		DownloadAPI.dbVersion versionRequest = new DownloadAPI.dbVersion(Model.CONTEXT,
				Model.PID) {
			@Override
			public void onFinish(boolean success) {
				// A failed version request is not an error: init completes with the current
				// database.
				if (success) {
					boolean have_update = false;
					try {
						String result = result();
						Log.i(TAG, "Database version from server: " + result);
						// A non-numeric reply throws, is caught below, and leaves have_update
						// false.
						int server_version = Integer.parseInt(result);
						int our_version = Model.INFO.dbVersion();
						Log.i(TAG,
								"Local version: "
										+ Integer.toString(our_version));
						// E.g. local 5 and server 6 gives an update; equal versions or a lower
						// server version give none.
						have_update = (our_version < server_version) ? true
								: false;
					} catch (Throwable e) {
						Logger.e("Database.checkFullDbUpdate()", e.toString());
					}
					;
					if (have_update) {
						/* Get download size */

						DownloadAPI.dbSize sizeRequest = new DownloadAPI.dbSize(
								Model.CONTEXT, Model.PID, Model.CID) {
							@Override
							public void onFinish(boolean success) {
								// Any usable size leads to the download offer.
								if (success) {
									try {
										String result = result();
										Log.i(TAG, "Download size: " + result);
										int update_size = Integer
												.parseInt(result);
										fullDBDownloadAvailable(activity,
												update_size);
									} catch (Throwable t) {
										// success here is the size request's result, so this
										// reports true with the second argument false.
										Model.initComplete(success, false,
												Model.msg, false);
										Logger.e(
												"Database.checkFullDbUpdate()",
												t.toString());
									}
								} else {
									// A failed size request still offers the download, with -1 as
									// the size.
									fullDBDownloadAvailable(activity, -1);
								}
							}
						};
						HttpQueue.addUpdateTask(sizeRequest);

					} else {
						Model.initComplete(true, true, Model.msg, false);
					}
				} else {
					Model.initComplete(true, true, Model.msg, false);
				}

			}
		};
		// Queued as an update task; everything above runs later in onFinish.
		HttpQueue.addUpdateTask(versionRequest);
	}

	/*
	 * Check if database at 'path' is valid. Tries to open SQLiteDatabase
	 * connection, query, and close connection. Returns true if no Exceptions
	 * were thrown.
	 */
	public static boolean isDbValid(File path) {
		// Opens the file and reads info.serial; any Throwable means invalid, and the handle is
		// closed in every case.
		boolean isValid = true;
		SqliteDB tmpDB = new SqliteDB();

		try {
			tmpDB.open(path);
			tmpDB.query("SELECT serial FROM info");
			// query succeeded, if an error was thrown, we wouldn't get here
		} catch (Throwable t) {
			isValid = false;
			Logger.e("Database" + "isDbValid( " + path + " )", t.toString());
		} finally {
			tmpDB.close();
		}

		return isValid;
	}

	// ------ Database Downloading Routines -------

	/**
	 * Download new database, and switch to it. Closes existing connections to
	 * the database, replaces old database with new one, and reopens it.
	 */
	public static void downloadDb(final Activity activity,
			final boolean databaseNeeded) {
		Log.i(TAG, "downloadDb(): is database needed? " + databaseNeeded);
		// With no connection, a needed download fails init with a connection message; otherwise
		// init goes on, reporting whether a database was opened successfully.
		if (!NetworkUtil.isInternetConnected()) {
			if (databaseNeeded) {
				Log.i(TAG,
						"internet not connected. needing database, should stop now.");
				Model.initComplete(false, true,
						Model.CONTEXT.getString(R.string.internet_connection_error),
						false);
			} else {
				Log.i(TAG,
						"internet not connected. continue or not depending on if db was opened successfully: "
								+ success);
				Model.initComplete(success, true, Model.msg, false);
			}
			return;
		}

		// Reset the interruption flag on each download
		DataUtil.streamToStreamInterrupted = false;

		// The dialog is created and the download is queued from the UI thread, so the callback's
		// dialog reference is already set.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Show progress dialog
				Database.progressDialogDownload = new ProgressDialog(activity);
				Database.progressDialogDownload
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				Database.progressDialogDownload
						.setTitle(R.string.downloading_new_database);
				// Cancelling is allowed only when the resource enables it.
				if (Model.CONTEXT.getResources().getBoolean(
						R.bool.file_download_interruptible)) {
					Database.progressDialogDownload.setCancelable(true);
					DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Setting the flag makes onFinish ignore the result; the partial temp
							// file is deleted.
							DataUtil.streamToStreamInterrupted = true;
							getTempDbPath().delete();/*
													 * delete the downloading
													 * file that we were saving
													 */
							AnalyticsUtils
									.getInstance(activity)
									.trackEvent("Schedule Update",
											"Schedule_Update_prompt",
											"downloadNo", 0);
							// With databaseNeeded true the flag stays set and the listener is
							// told; otherwise the flag is reset and init goes on with the current
							// database.
							if (databaseNeeded) {
								Model.onInitializeListener.onDbUpdateCanceled();
							} else {
								DataUtil.streamToStreamInterrupted = false;
								Model.initComplete(Database.success, true,
										Model.msg, false);
							}
						}
					};
					Database.progressDialogDownload
							.setOnCancelListener(listener);
				}
				if (!activity.isFinishing()) {
					Database.progressDialogDownload.show();
				}

				/* Download database */

				DownloadAPI.dbContent dbDownload = new DownloadAPI.dbContent(
						Model.CONTEXT, Model.PID, Model.CID) {
					@Override
					public void onFinish(boolean success) {
						// After a cancel the listener has already reported, so a late result is
						// dropped.
						if (!DataUtil.streamToStreamInterrupted) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									// Dismiss progress dialog
									if (Database.progressDialogDownload
											.isShowing())
										Database.progressDialogDownload
												.dismiss();
									if (success) {
										boolean databaseOK = true;
										Log.i(TAG,
												"Database downloaded, invoking reload");
										AnalyticsUtils
												.getInstance(activity)
												.trackEvent(
														"Schedule Update",
														"Db Download",
														"downloadYes", 0);

										try {
											Log.i(TAG,
													"Closing existing database connection");
											// Closed first so no handle is open on DB_PATH while
											// it is replaced.
											Database.close();
											// The rename happens only if the temp file passes the
											// same info query as at startup.
											if (isDbValid(getTempDbPath())) {
												Log.i(TAG,
														"Downloaded database was valid");
												// renameTo replaces the current file in one step, so if it
												// fails the current database stays
												getTempDbPath()
														.renameTo(DB_PATH);
												Log.i(TAG,
														"Finished replacement of database file");
											} else {
												Log.i(TAG,
														"Downloaded database was invalid");
												// a needed database has no valid one to fall back on
												databaseOK = !databaseNeeded;
											}
										} catch (Throwable e) {
											Logger.e("DatabasedownloadDb()",
													e.toString());
											databaseOK = false;
										}

										// Stays null unless reopening fails, in which case it
										// carries the failure text.
										String msg = null;
										try {
											Log.i(TAG, "Reopening database");
											// Reopens whatever sits at DB_PATH: the new file if
											// the rename worked, otherwise the previous one.
											if (!Database.openDB()) {
												databaseOK = false;
												msg = Model.msg;
											}
										} catch (Throwable t) {
											Logger.e("Database.downloadDb()",
													t.toString());
											databaseOK = false;
											msg = t.getMessage();
										}

										Log.i(TAG, "Database open succeeded");
										// A successful reopen reports databaseOK as set by the
										// validity check, with the last argument true as after a
										// replacement.
										Model.initComplete(databaseOK, true,
												msg, true);

									} else {
										// The detailed code and message go only to the log;
										// initComplete receives the plain resource string.
										int code = err_code();
										String msg = Model.CONTEXT
												.getString(R.string.could_not_download_database)
												+ ": "
												+ code
												+ " - "
												+ err_msg();
										Log.i(TAG, msg);
										Model.initComplete(
												false,
												true,
												Model.CONTEXT
														.getString(R.string.could_not_download_database),
												false);
									}
								}
							});
						}
					}
				};
				HttpQueue.addLoadTask(dbDownload);
			}
		});

	}

	public static void checkForUpdate(final Activity activity) {

		Log.i(TAG, "Checking for updates...");

		// Offline, init goes on with the existing database and the connection error as its
		// message.
		if (!NetworkUtil.isInternetConnected()) {
			Log.i(TAG,
					"internet not connected. continue or not depending on if db was opened successfully: "
							+ success);
			Model.initComplete(success, true,
					Model.CONTEXT.getString(R.string.internet_connection_error),
					false);
			return;
		}

		Model.showToastOnUiThread(activity,
				activity.getString(R.string.checking_for_updates),
				Toast.LENGTH_SHORT);

		/* Quick check to see if user can access change list at all */
		String changelistUri = DownloadAPI.dbChangelistUri(Model.CONTEXT, Model.PID,
				Model.INFO.dbVersion());
		// An empty changelist URI means no changelist can be fetched, so only the full version
		// comparison is done.
		if (changelistUri.equals("")) {
			checkFullDbUpdate(activity);
		} else {

			DownloadAPI.dbChangelist changelistRequest = new DownloadAPI.dbChangelist(
					Model.CONTEXT, Model.PID, Model.INFO.dbVersion()) {
				@Override
				public void onFinish(boolean success) {
					if (success) {
						try {
							String changelist = result();
							// The reply is either "DO NOTHING", "FULL DOWNLOAD", or the SQL batch
							// passed to updateDbIncremental.
							if (changelist.equals("DO NOTHING")) {
								Log.i(Database.TAG, "No schedule update");
								Model.initComplete(true, true, Model.msg,
										false);
							} else if (changelist.equals("FULL DOWNLOAD")) {
								Log.i(Database.TAG,
										"Schedule update requires full database download");
								fullDBDownloadAvailable(activity, -1);
							} else {
								Log.i(Database.TAG,
										"Incremental schedule update...");
								updateDbIncremental(activity, changelist);
							}
						} catch (Throwable e) {
							Logger.e("Database.checkForUpdate()",
									e.toString());
							// A failure while handling the reply still lets init finish with the
							// current database.
							Model.initComplete(true, false, Model.msg, false);
						}
					} else {// Failure means we can move on and
						// access database
						Log.i(Database.TAG,
								Model.CONTEXT
										.getString(R.string.internet_connection_error));
						Model.initComplete(true, false, Model.msg, false);
					}

				}
			};
			// Runs asynchronously; the callback above decides the outcome.
			HttpQueue.addUpdateTask(changelistRequest);
		}

	}

	/**
	 * Checks for an update if the configured delay has passed since last check
	 * 
	 * @param activity
	 */
	public static void checkForUpdateSilent(final Activity activity) {
		// Returns quietly with no activity, since its preferences and resources are needed.
		if (activity == null) {
			return;
		}
		final SharedPreferences prefs = activity.getSharedPreferences(
				DB_PREFS, Context.MODE_PRIVATE);
		// Milliseconds, compared with currentTimeMillis; e.g. last check 1,000,000 and delay
		// 3,600,000 means checks resume after 4,600,000.
		int CHECK_DELAY = activity.getResources().getInteger(
				R.integer.database_check_delay);
		if (System.currentTimeMillis() > prefs.getLong(
				DB_PREFS_KEY_LASTCHECKUPDATE, 0) + CHECK_DELAY) {
			Log.i(TAG, "Checking for update (Silent)...");
			// Stored before the connection test, so an offline attempt also restarts the delay.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(DB_PREFS_KEY_LASTCHECKUPDATE,
					System.currentTimeMillis());
			edit.commit();

			if (NetworkUtil.isInternetConnected()) {

				/* Get version number */
				DownloadAPI.dbVersion versionRequest = new DownloadAPI.dbVersion(
						Model.CONTEXT, Model.PID) {
					@Override
					public void onFinish(boolean success) {
						if (success) {
							boolean haveUpdate = false;
							try {
								String result = result();
								Log.i(TAG, "Database version from server: "
										+ result);
								int serverVersion = Integer.parseInt(result);
								int ourVersion = Model.INFO.dbVersion();
								Log.i(TAG,
										"Local version: "
												+ Integer.toString(ourVersion));
								haveUpdate = (ourVersion < serverVersion) ? true
										: false;
							} catch (Throwable e) {
								Logger.e("Database.checkFullDbUpdate()",
										e.toString());
							}

							// Only a strictly newer server version starts the silent download;
							// this path shows no dialogs.
							if (haveUpdate) {
								downloadDbSilent(activity);
							} else {
								Log.i(TAG, "No update available");
							}
						} else {
							Log.i(TAG, "Unable to get database version");
						}
					}
				};

				HttpQueue.addUpdateTask(versionRequest);

			} else {
				Log.i(TAG,
						activity.getString(R.string.internet_connection_error));
			}

		}
	}

	/**
	 * Download DB - 3 step process 1.) Perform initial download via HTTP to
	 * DB_Temp 2.) Runs isDbValid() on DB_Temp 3.) Renames DB_Temp to the new
	 * DB path and switches to it
	 */
	public static void downloadDbSilent(final Activity activity) {
		// No dialogs here; any failure is only logged.
		Log.i(TAG, "(Silent) Downloading full database");

		DownloadAPI.dbContent dbDownload = new DownloadAPI.dbContent(Model.CONTEXT,
				Model.PID, Model.CID) {

			@Override
			public void onFinish(boolean success) {
				if (success) {
					AnalyticsUtils
							.getInstance(activity)
							.trackEvent("Schedule Update", "Db Download",
									"downloadYes", 0);

					// The download lands in the temp file, is checked, then moved to ".new"
					// instead of over DB_PATH.
					File tmpDbPath = getTempDbPath();

					if (isDbValid(tmpDbPath)) {
						// A failed rename leaves the temp file and the current database untouched.
						if (tmpDbPath.renameTo(getNewDbPath())) {
							Log.i(TAG, "New database downloaded is ready (3)");
							// Switch the database to the newly downloaded one
							new SwitchDatabase(activity) {
								// Both outcomes reopen DB_PATH and broadcast INTENT_ACTION_URI, so
								// receivers reload whichever database ended up in place.
								@Override
								void success() {
									Database.openDB();
									activity.sendBroadcast(new Intent(
											Database.INTENT_ACTION_URI));
								}

								@Override
								void fail() {
									/*
									 * Although this one failed to open as
									 * replacement, lets open current so that a
									 * DB is open
									 */
									Database.openDB();
									activity.sendBroadcast(new Intent(
											Database.INTENT_ACTION_URI));
								}
							};
						} else {
							Logger.e(TAG,
									"New database downloaded is not ready (3)");
						}

					} else {
						Logger.e(TAG, "New database downloaded is invalid (2)");
					}

				} else {
					// A failed download changes nothing; the current database stays in use.
					Logger.e(TAG, "New database downloaded failed (1)");
					int code = err_code();
					String msg = Model.CONTEXT
							.getString(R.string.could_not_download_database)
							+ ": "
							+ code
							+ " - "
							+ err_msg();
					Logger.e(TAG, msg);
				}
			}
		};

		HttpQueue.addLoadTask(dbDownload);
	}

	/**
	 * Action of the broadcast sent after a silent switch attempt.
	 */
	public static final String INTENT_ACTION_URI = "com.selbero.azimov.model.Database.INTENT_ACTION_URI";

	public static void updateDbIncremental(final Activity activity,
			String incremental) {
		// For a finishing activity nothing runs, and initComplete is not called from here.
		if (!activity.isFinishing()) {
			// Show progress dialog
			activity.runOnUiThread(new Runnable() {
				public void run() {
					progressDialogIncremental = ProgressDialog.show(activity,
							"",
							Model.CONTEXT
									.getString(R.string.updating_database),
							true, false);
				}
			});

			// Statements are separated by ";;;;;", e.g. "A;;;;;B" gives ["A", "B"].
			String[] queries = incremental
					.split(";;;;;");

			int currentDbVersion = -1;

			boolean updateSuccess = false;

			// Uses the DB field directly rather than getDB, so it relies on the handle opened by
			// loadCurrentDb.
			DB.beginTransaction();
			try {
				// The version is read only for the log messages.
				currentDbVersion = Model.INFO.dbVersion();
				for (String query : queries) {
					DB.execSQL(query);
				}

				// Reached only when every statement ran, so a single failing statement rolls back
				// the whole batch.
				DB.setTransactionSuccessful();
				updateSuccess = true;
			} catch (Exception e) {
				Logger.e(TAG,
						"Error while executing incremental database update (query, current="
								+ currentDbVersion + ")");
			} finally {
				// endTransaction commits or rolls back; its own failure is logged, and
				// updateSuccess keeps its value.
				try {
					DB.endTransaction();
				} catch (IllegalStateException e) {
					Logger.e(TAG,
							"Error while executing incremental database update (endTransaction, current="
									+ currentDbVersion + ")");
				}

				// Show and dismiss both go through runOnUiThread, so the dismiss is queued after
				// the show.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Dismiss progress dialog
						progressDialogIncremental.dismiss();
						progressDialogIncremental = null;
					}
				});
			}

			if (updateSuccess) {
				Model.initComplete(success, true, Model.msg, false);
			} else {
				// A failed batch falls back to offering the full download.
				fullDBDownloadAvailable(activity, -1);
			}
		}
	}

	/**
	 * Table and field names come from Settings strings, so the layout of the settings and resource
	 * tables is set by configuration.
	 */
	private static void initSettings() {
		Settings.setDeprecatedDb(DB.get_sqlite_database());
		Settings.setSettingsDbTable(DB.get_sqlite_database(),
				Settings.getString("settings_db_table"),
				Settings.getString("settings_db_field_key"),
				Settings.getString("settings_db_field_value"),
				Settings.getString("settings_db_field_default"));
		Settings.setResourceDbTable(DB.get_sqlite_database(),
				Settings.getString("resource_db_table"),
				Settings.getString("resource_db_field_key"),
				Settings.getString("resource_db_field_value"),
				Settings.getString("resource_db_field_default"));
	}

	/**
	 * The constructor does all the work and calls success() or fail(), either on the calling
	 * thread or later from a Model.TIMER task; subclasses only supply these two callbacks.
	 */
	private static abstract class SwitchDatabase {

		SwitchDatabase(final Activity activity) {
			final File newDbPath = getNewDbPath();
			// No ".new" file means nothing to switch to, which counts as fail.
			if (newDbPath.exists()) {
				// We do actually have a new database ready
				if (isDbValid(newDbPath)) {
					Log.i(Database.TAG, "Previous downloaded database was valid");

					// A finishing activity cannot show the dialog, so the switch is skipped.
					if (activity.isFinishing())
						fail();
					else {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Show the progress dialog
								final ProgressDialog initDialog = ProgressDialog
										.show(activity,
												"",
												activity.getString(R.string.initialise_new_database),
												true, false);
								// The rename runs 500 ms later on the timer thread, after the
								// dialog has been posted.
								Model.TIMER.schedule(new TimerTask() {
									@Override
									public void run() {
										// replace DB with newDbPath
										Database.close(); // close any open
															// connection
										// renameTo replaces the current file in one step, so if it
										// fails the current database stays for fail()

										if (newDbPath.renameTo(Database.DB_PATH)) {

											activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (initDialog.isShowing()) {
														initDialog.dismiss();
													}
												}
											});
											// success() is called on the timer thread, not on the
											// UI thread.
											success();
										} else {
											Logger.e(
													"Database.replaceDB",
													"Error while replacing DB");
											initDialog.dismiss(); // posts itself to the UI thread
											fail();
										}
									}
								}, 500);
							}
						});
					}
				} else {
					Logger.e(Database.TAG,
							"Previous downloaded database was invalid");
					// An invalid ".new" file is left in place and reported as fail.
					fail();
				}
			} else {
				// New database didn't exist so we can call fail
				fail();
			}
		}

		/**
		 * Called after the new file has replaced DB_PATH, with the old handle closed and not yet
		 * reopened.
		 */
		abstract void success();

		/**
		 * Called when no switch happened; when the rename failed, the old handle is closed and the
		 * current file is still at DB_PATH.
		 */
		abstract void fail();
	}

}
