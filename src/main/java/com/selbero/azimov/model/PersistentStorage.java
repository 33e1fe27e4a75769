package com.selbero.azimov.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 
 * Persistent Storage for information that can not be saved from one version to
 * the other (database)
 * 
 */
public class PersistentStorage {

	private static final String DATABASE_NAME = "persistentstorage.db";

	private static final String TABLE_PUSHMESSAGES = "PushMessages";

	/**
	 * Raising this needs a matching case in onUpgrade. onCreate must also still build every table.
	 */
	private static final int DATABASE_VERSION = 3;

	private static final String USERLOCATIONS_CREATE_TABLE = "CREATE TABLE UserLocations (_id INTEGER PRIMARY KEY, label TEXT, latitude INTEGER, longitude INTEGER, icon TEXT);";

	private static final String IMAGERATINGS_CREATE_TABLE = "CREATE TABLE ImageRatings (_id INTEGER PRIMARY KEY, imageId TEXT, rating INTEGER);";

	private DatabaseHelper mDbHelper;
	
	/**
	 * 
	 * open
	 * 
	 */
	public void open(final Context context) {
		
		// Closes any previous helper, so calling open again does not leave the earlier one open.
		this.close();
		
		// open database
		mDbHelper = new DatabaseHelper(context);
	}
	
	/**
	 * 
	 * close
	 * 
	 */
	public void close() {
		
		if (mDbHelper != null) {
			
			mDbHelper.close();
		}
	}
	
	/**
	 *
	 * PushMessageState
	 *
	 */
	public static enum PushMessageState {
		//Order of enum items is important, use only add at end
		UNREAD,
		/**
		 * Stored as its ordinal in the state column: UNREAD is 0 and READ is 1.
		 */
		READ
	}

	/**
	 * 
	 * DatabaseHelper
	 * 
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(final Context context) {
			
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * 
		 * @see android.database.sqlite.SQLiteOpenHelper
		 *      #onCreate(android.database.sqlite.SQLiteDatabase)
		 * 
		 */
		@Override
		public void onCreate(final SQLiteDatabase db) {
			
			// A fresh install creates all three tables here, and onUpgrade does not run.
			db.execSQL(USERLOCATIONS_CREATE_TABLE);
			db.execSQL(IMAGERATINGS_CREATE_TABLE);
			db.execSQL(PUSHMESSAGES_CREATE_TABLE);
		}

		/**
		 * 
		 * @see android.database.sqlite.SQLiteOpenHelper
		 *      #onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 * 
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
				final int newVersion) {
			
			// Upgrading to version 2 adds ImageRatings. Upgrading to version 3 adds PushMessages.
			// Each step from the installed version up runs in turn, so 1 to 3 adds both.
			switch (oldVersion + 1) {
			case 1:
				// should not happen
				break;
			case 2:
				db.execSQL(IMAGERATINGS_CREATE_TABLE);
				// falls through to the next version's step
			case 3:
				db.execSQL(PUSHMESSAGES_CREATE_TABLE);
				break;
			}
		}
	};

	/***************************************************************************
	 * PushMessages table
	 **************************************************************************/

	public static final String PUSHMESSAGES_FIELD_ID = "_id";
    public static final String PUSHMESSAGES_FIELD_MESSAGEID = "messageId";
	public static final String PUSHMESSAGES_FIELD_MESSAGE = "message";
	public static final String PUSHMESSAGES_FIELD_STATE = "state";
	public static final String PUSHMESSAGES_FIELD_DATE = "date_received";

	/**
	 * 
	 * PushMessages table creation
	 * 
	 */
	private static final String PUSHMESSAGES_CREATE_TABLE = "CREATE TABLE "
			+ TABLE_PUSHMESSAGES + " (" + PUSHMESSAGES_FIELD_ID
			+ " INTEGER PRIMARY KEY, "
            + PUSHMESSAGES_FIELD_MESSAGEID + " INTEGER, "
			+ PUSHMESSAGES_FIELD_MESSAGE + " TEXT, " + PUSHMESSAGES_FIELD_DATE
			+ " TEXT, " + PUSHMESSAGES_FIELD_STATE + " INTEGER);";

	/**
	 * 
	 * Write a push message to the database
	 * 
	 */
	public long addPushMessage(final int messageId, final String message, final PushMessageState state) {
		//Get current time
		DateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// UTC in a fixed-width "yyyy-MM-dd HH:mm:ss" form, so stored values sort as text in time
		// order whatever the device time zone.
		iso8601DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = iso8601DateFormat.format(new Date());

		final SQLiteDatabase db = mDbHelper.getWritableDatabase();

		final ContentValues values = new ContentValues();
        values.put(PUSHMESSAGES_FIELD_MESSAGEID, messageId);
		values.put(PUSHMESSAGES_FIELD_MESSAGE, message);
		values.put(PUSHMESSAGES_FIELD_DATE, time);
		values.put(PUSHMESSAGES_FIELD_STATE, state.ordinal());

		// SQLiteDatabase.insert returns the new row id, or -1 on failure.
		final long id = db.insert(TABLE_PUSHMESSAGES, null, values);

		// Closed after each write. The next call reopens it through the helper.
		db.close();
		
		return id;
	}

	/**
	 * 
	 * Write states of push messages to the database.
	 * This may now be used for other notifications, not just push, but column names are kept for compatibility
	 * 
	 */
	public int setPushMessageState(int id, final PushMessageState state) {
		int result;
		final SQLiteDatabase db = mDbHelper.getWritableDatabase();

		final ContentValues values = new ContentValues();
		values.put(PUSHMESSAGES_FIELD_STATE, state.ordinal());
		// Matches on messageId, not _id. It returns the number of rows changed, 0 when none match.
		String where = PUSHMESSAGES_FIELD_MESSAGEID+" = "+String.valueOf(id);

		result = db.update(TABLE_PUSHMESSAGES, values, where, null);

		db.close();

		return result;
	}

	/**
	 * 
	 * Get push messages from the database
	 * 
	 */
	public Cursor pushMessagesCursor() {

		final SQLiteDatabase db = mDbHelper.getReadableDatabase();
		// Newest first by _id. The caller owns the cursor and must close it, and the database
		// stays open for it.
		return db.query(TABLE_PUSHMESSAGES, new String[] {
				PUSHMESSAGES_FIELD_ID, PUSHMESSAGES_FIELD_MESSAGEID, PUSHMESSAGES_FIELD_MESSAGE,
				PUSHMESSAGES_FIELD_STATE, PUSHMESSAGES_FIELD_DATE },
					null, null, null, null, PUSHMESSAGES_FIELD_ID+" desc");
	}
}
