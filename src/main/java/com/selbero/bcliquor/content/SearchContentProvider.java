/*
 * Answers CursorLoader queries by passing the table name taken from the URI, together with the
 * projection, selection, arguments and sort order, to Database.getDB().select. Every write method
 * throws UnsupportedOperationException. onCreate does no work, so the database is first reached
 * when a query comes in.
 */
package com.selbero.bcliquor.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.selbero.azimov.model.Database;

/**
 * Read-only access to the content database for the search loaders. The last path segment of the
 * URI names the table, e.g. CONTENT_URI/recipe queries the recipe table.
 */
public class SearchContentProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.selbero.bcliquor.search");

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * The sort order is passed on as it is, so it may carry a LIMIT clause.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The sort order reaches the SQL unchanged, which lets Recipe.getSearchLoader append LIMIT
		// 0 to get an empty cursor.
		return Database.getDB().select(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Search content is read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Search content is read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Search content is read-only");
	}
}
