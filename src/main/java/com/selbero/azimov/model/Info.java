/*
 * Caches the db_version value of the single info-table row. dbVersion triggers hydration:
 * do_hydrate runs HYDRATE_QUERY, and its onRow copies column 0 into mDbVersion.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.SQLException;

/**
 * 
 * Info table (Singleton)
 * 
 */
public final class Info extends DataObject {

	private static final String TYPE = "info";

	// *** Hydrate

	static final DataObject.RowQuery HYDRATE_QUERY = new DataObject.RowQuery(
			"SELECT db_version FROM info WHERE serial = ?1") {

		@Override
		protected String signature(final DataObject obj) {
			return "hydrate( list, " + obj.serial() + " )";
		}

		@Override
		protected void onRow(final DataObject obj, final Cursor cr)
				throws SQLException {

			final Info info = (Info) obj;

			// Column 0 is db_version, the only column the query selects.
			info.mDbVersion = cr.getInt(0);
		}
	};

	// *** Local cache of info table

	int mDbVersion;

	// *** Constructor

	public Info() {
		super(1, TYPE);
	}

	// *** Hydration

	@Override
	protected final void do_hydrate() {

		HYDRATE_QUERY.run(this);
	}

	// *** Public methods

	public int dbVersion() {
		// Hydrates before reading, so the field is filled from the table rather than left at its
		// default 0.
		hydrate();
		return mDbVersion;
	}
}
