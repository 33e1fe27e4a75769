/*
 * Wraps one read-write SQLiteDatabase handle that opens lazily. Each query, select, update,
 * execSQL and transaction call first runs checkDb, which opens the app's database file if no
 * handle is held, and close drops the handle so the next such call reopens it. The static helpers
 * read typed values from a Cursor column index and substitute defaults for SQL NULL. getString,
 * getInt, getFloat and count run a query, read the first column of the first row and close the
 * cursor; on any failure they log it and return the default.
 */
package com.selbero.azimov.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.selbero.azimov.Controller;
import com.selbero.azimov.model.Database;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class SqliteDB {

	/**
	 * Null until open or checkDb runs, and reset to null by close; get_sqlite_database returns it
	 * without calling checkDb, so it may be null.
	 */
	private SQLiteDatabase mDb = null;

	private static final String TAG = "SqliteDB";
	
	public SqliteDB() {

	}

	public SQLiteDatabase get_sqlite_database() {
		return mDb;
	}

	/**
	 * Open sqlite database.
	 */
	public void open(File file) throws SQLiteException {
		// If openDatabase throws, the assignment never happens and mDb keeps its previous value.
		mDb = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Close database connection.
	 */
	public void close() {
		try {
			if (mDb != null) {
				mDb.close();
				// Clearing the field is what lets checkDb reopen the database on the next call.
				mDb = null;
			}
		} catch (SQLiteException se) {
            Logger.e("SqliteDB.close()", se.toString());
		}
	}

	/**
	 * Helper function, returns a string from the cursor, or provided default if null or empty
	 */
	public static String string(final Cursor c, final int index, final String default_string) {
		String s = c.getString(index);
        // An empty string is treated like SQL NULL, so a '' cell also yields default_string.
        if (s == null || s.equals("")) {
            s = default_string;
        }
		return s;
	}

	/**
	 * Helper function, returns Unicode strings from the cursor, or null
	 */
    @Deprecated
	public static String utf8(Cursor c, int i) {
		String v = c.getString(i);
		if (v != null) {
			try {
				// Re-decodes the string's platform-default bytes as UTF-8; when the platform
				// default is UTF-8 the result equals the input.
				v = new String (v.getBytes (), "UTF-8");
			} catch (UnsupportedEncodingException e) {
                Logger.e("SqliteDB.utf8", e.toString());
			}
		}
		return v;
	}

	/**
	 * Helper function, returns boolean interpretation of int field
	 */
	public static boolean int_as_bool (final Cursor c, int i) {
		// Only a value of exactly 1 is true; NULL, 0, 2 and -1 all give false.
		return (!c.isNull(i) && c.getInt(i) == 1);
	}

	/**
	 * Returns 0 for NULL. If getInt throws SQLiteException, the text value is parsed instead, and
	 * 0 is kept when that text is not a number: "12" gives 12, "abc" gives 0.
	 */
	public static int safe_int (final Cursor c, int i) {
		int v = 0;
		if (!c.isNull (i)) {
			try {
				v = c.getInt (i);
			} catch (SQLiteException e) {
				try {
					String str = c.getString (i);
					if (str != null) {
						v = Integer.parseInt (str);
					}
				} catch (NumberFormatException e1) {
				}
			}
		}
		return v;
	}

	/**
	 * Boxing lets NULL map to null rather than to 0.0.
	 */
	public static Double doubleObj (final Cursor c, int i) {
		if (c.isNull (i)) {
			return null;
		} else {
			return Double.valueOf (c.getDouble (i));
		}
	}

	/**
	 * Packs three columns into a 24-bit RGB int with no alpha byte, masking each channel to its
	 * low 8 bits: r=255, g=128, b=0 gives 0xFF8000. If any of the three is NULL, or a read throws
	 * SQLException, d is returned.
	 */
	public static int color (final Cursor c, int r_offset, int g_offset, int b_offset, int d) {
		int v = d;
		try {
			if ( (!c.isNull (r_offset)) && (!c.isNull (g_offset)) && (!c.isNull (b_offset))) {
				final int r = c.getInt (r_offset);
				final int g = c.getInt (g_offset);
				final int b = c.getInt (b_offset);
				v = ( (r & 0xff) << 16) | ( (g & 0xff) << 8) | (b & 0xff);
			}
		} catch (SQLException oops) {
			v = d;
		}
		return v;
	}

	public Cursor query (String q_str) throws SQLException {
        checkDb();
		return mDb.rawQuery (q_str, null);
	}

	public Cursor query (String q_str, String[] selectionArgs) throws SQLException {
		checkDb();
		return mDb.rawQuery(q_str, selectionArgs);
	}

    /**
     * The database path comes from Database for the Controller context; a SQLiteException from
     * open propagates to whichever public method called this.
     */
    private void checkDb() {
        if (mDb == null) {
            open (Database.getDatabasePathFile(Controller.getContext()));
        }
    }

	public Cursor select(String table, String[] columns, String selection, String[] args,
				String groupBy, String having, String sortOrder) {
        checkDb();
		return mDb.query(table, columns, selection, args, groupBy, having, sortOrder);
	}

	public int update (String table, ContentValues values, String s, String[] ss){
        checkDb();
        return mDb.update(table, values, s, ss);

    }

	public void execSQL (String s) {
        checkDb();
        mDb.execSQL (s);
    }

    public void beginTransaction () {
        checkDb();
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful () {
        checkDb();
        mDb.setTransactionSuccessful();
    }

    public void endTransaction () {
        checkDb();
        mDb.endTransaction();
    }

	/**
	 * Get the count of rows in a table
	 *
	 * @param table table name
     * @return count of rows
	 */
	public int count (final String table) {
		// Returns 0 both for an empty table and for any failure, such as a missing table, because
		// the Throwable is only logged. The table name is concatenated into the SQL text, so it
		// must be a plain table identifier.
		int c = 0;
		try {
			final Cursor q = query ("SELECT COUNT(*) FROM " + table);
			try {
				if (q.moveToFirst()) {
					c = q.getInt(0);
				}
			} finally {
				q.close();
			}
		} catch (Throwable t) {
            Logger.e("SqliteDB.count( " + table + " )", t.toString());
		}
		return c;
	}

    /**
     * Returns the value of a single column from the first matching row
     * @param table - table to query
     * @param column - column to return
     * @param selection - the where clause
     * @param selectionArg - arguments for the where clause
     * @param groupBy - the group by clause
     * @param having - the having clause
     * @param orderBy - the order by clause
     * @param default_value - returned when there is no row or the query fails
     * @return - matched value or default_value
     */
	public String getString(final String table, final String column,
	                        final String selection, final String[] selectionArg,
	                        final String groupBy, final String having, final String orderBy,
	                        final String default_value) {
		// default_value is returned only when no row matches or the query throws; a NULL cell in
		// the first row returns null instead.
		String returnString = default_value;
		final String[] columns = {column};

		try {
			final Cursor cursor = select(table, columns, selection, selectionArg, groupBy, having, orderBy);

			try {
				if (cursor.moveToFirst()) {
					// Only the first matching row is read, even when more rows match; orderBy
					// decides which row that is.
					returnString = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		} catch (Throwable t) {
            Logger.e("SqliteDB.getString( " + table + ", " + column + ", " + selection + ", selectionArgs[], " + default_value + " )", t.toString());
		}

		return returnString;
	}

	public Integer getInt(final String table, final String column,
	                             final String selection, final String[] selectionArg,
	                             final String groupBy, final String having, final String orderBy,
	                             final Integer default_value) {
		Integer returnValue = default_value;
		final String[] columns = {column};

		try {
			// Failures in select, including a failed lazy open inside checkDb, land in the catch
			// below and yield default_value.
			final Cursor cursor = select(table, columns, selection, selectionArg, groupBy, having, orderBy);

			try {
				if (cursor.moveToFirst()) {
					returnValue = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		} catch (Throwable t) {
			Logger.e("SqliteDB.getInt( " + table + ", " + column + ", " + selection + ", selectionArgs[], " + default_value + " )", t.toString());
		}

		return returnValue;
	}

	public Float getFloat(final String table, final String column,
	                           final String selection, final String[] selectionArg,
	                           final String groupBy, final String having, final String orderBy,
	                           final Float default_value) {
		Float returnValue = default_value;
		final String[] columns = {column};

		try {
			// Same first-row-only rule as getInt; the column is read with getFloat whatever its
			// stored type.
			final Cursor c = select(table, columns, selection, selectionArg, groupBy, having, orderBy);

			try {
				if (c.moveToFirst()) {
					returnValue = c.getFloat(0);
				}
			} finally {
				c.close();
			}
		} catch (Throwable t) {
			Logger.e("SqliteDB.getFloat( " + table + ", " + column + ", " + selection + ", selectionArgs[], " + default_value + " )", t.toString());
		}

		return returnValue;
	}

	/**
	 * @param sql - the SQL query to run
     * @return - first column of the first row, or null
	 */
	public String getString(final String sql) {
		// Stays null when no row comes back or when the query throws, since the catch only logs.
		String returnString = null;

		try {
			final Cursor cursor = query(sql);

			try {
				if (cursor.moveToFirst()) {
					returnString = cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		} catch (Throwable t) {
            Logger.e("SqliteDB.getString( " + sql + " )", t.toString());
		}

		return returnString;
	}
}
