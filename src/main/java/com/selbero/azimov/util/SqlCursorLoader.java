package com.selbero.azimov.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

/**
 * Cursor loader that queries a SQLiteDatabase directly, either with raw SQL
 * or with a table query, and is extended from CursorLoader.
 */
public class SqlCursorLoader extends CursorLoader {

    private String mTableName;
    private String mSql;
    private String mLimit;
    private boolean mDistinct;
    private SQLiteDatabase mDb;

    /* Runs on a worker thread */
    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;

        // Returns null when there is no database or it is already closed.
        if (mDb != null && mDb.isOpen()) {
            // The raw SQL takes precedence. The table query runs only when mSql is null.
            if (mSql != null) {
                cursor = mDb.rawQuery(mSql, getSelectionArgs());
            } else {
                cursor = mDb.query(mDistinct, mTableName,
                        getProjection(), getSelection(), getSelectionArgs(), null, null,
                        getSortOrder(), mLimit);
            }

            if (cursor != null) {
                // Ensure the cursor window is filled; a failure closes the cursor, which no one
                // else would get to release.
                try {
                    cursor.getCount();
                } catch (RuntimeException ex) {
                    cursor.close();
                    throw ex;
                }
                // Later change notifications on the cursor make this loader reload.
                cursor.registerContentObserver(mCursorObserver);
            }
        }

        return cursor;
    }

    /**
     * The field initializer runs before the constructor body, so the observer exists before any
     * load.
     */
    private Loader<Cursor>.ForceLoadContentObserver mCursorObserver =
            new ForceLoadContentObserver();

    public SqlCursorLoader(Context context, SQLiteDatabase db,
            String sql, String[] selectionArgs) {
        super(context);

        this.mSql = sql;
        this.mDb = db;
        setSelectionArgs(selectionArgs);
    }
}
