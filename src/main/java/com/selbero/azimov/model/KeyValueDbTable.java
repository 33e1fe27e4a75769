/*
 * Reads single values from a key/value SQLite table whose table and column names are given at
 * construction. Each lookup matches the key with SQL LIKE and takes at most one row. When the
 * value column is null or empty, it falls back to a default column. When no row matches, it throws
 * KeyNotFoundException.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 
 * Key value database table access class
 * 
 */
public class KeyValueDbTable {
	
	private SQLiteDatabase mDb;
	private String mTableName;
	private String mKeyFieldName;
	private String mValueFieldName;
	private String mDefaultFieldName;
	
	public KeyValueDbTable(SQLiteDatabase db, 
						   String tableName, 
						   String keyFieldName, 
						   String valueFieldName, 
						   String defaultFieldName) {
		mDb = db;
		mTableName = tableName;
		mKeyFieldName = keyFieldName;
		mValueFieldName = valueFieldName;
		mDefaultFieldName = defaultFieldName;
	}
	
	public boolean isDbOpen(){
		return  mDb != null && mDb.isOpen();
	}

	@SuppressWarnings("serial")
	public class KeyNotFoundException extends RuntimeException {}
	
	public String getString(String key) {
		// LIKE makes % and _ in the key act as wildcards, and SQLite by default ignores ASCII
		// case, so "Title" also matches "title". The limit "1" keeps only the first match.
		Cursor c = mDb.query(mTableName, 
							 new String[] {mValueFieldName, mDefaultFieldName},
							 mKeyFieldName + " LIKE ?",
							 new String[] {key},
							 null,
							 null,
							 null,
							 "1");
		if (c == null || c.getCount() <= 0 || !c.moveToFirst()) {
				if(c != null && !c.isClosed()) {
					c.close();
				}
				
			throw new KeyNotFoundException();
		}
		
		String result = c.getString(0);
		// A null or empty value falls back to the default column; for example, value "" with
		// default "Shop" returns "Shop".
		if (result == null || result.length() == 0) {
			result = c.getString(1);
		}
		
		c.close();
		
		return result;
	}
	
	public byte[] getBlob(String key) {
		Cursor c = mDb.query(mTableName, 
							 new String[] {mValueFieldName, mDefaultFieldName},
							 mKeyFieldName + " LIKE ?",
							 new String[] {key},
							 null,
							 null,
							 null,
							 "1");
		if (c == null || c.getCount() <= 0 || !c.moveToFirst()) {
			if(c != null && !c.isClosed()) {
				c.close();
			}
			throw new KeyNotFoundException();
		}
		
		byte[] result = c.getBlob(0);
		if (result == null || result.length == 0) {
			result = c.getBlob(1);
		}
		
		c.close();
		
		return result;
	}
}
