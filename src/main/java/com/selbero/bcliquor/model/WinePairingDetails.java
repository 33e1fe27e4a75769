/*
 * Loads one pairing-detail record by serial and exposes its text fields and two string lists. Each
 * accessor calls hydrate() before reading its field, and do_hydrate fills every field from a
 * single query row, so callers go through the accessors rather than the fields.
 */
package com.selbero.bcliquor.model;

import android.database.Cursor;
import android.database.SQLException;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;

public class WinePairingDetails extends DataObject {
	private static final String TABLE_NAME = "perfect_pairing_detail";
	
	/* description */
	private String mDescription;
	/* food pairings */
	private ArrayList<String> mFoodPairings;
	/* keywords */
	private ArrayList<String> mKeywords;
	/* products */
	private String mProducts;
	
	/**
	 * Both lists are created here, so when the row's column is null the accessors return an empty
	 * list rather than null.
	 */
	public WinePairingDetails(int serial) {
		super(serial, TABLE_NAME);
		mFoodPairings = new ArrayList<String>();
		mKeywords = new ArrayList<String>();
	}

	@Override
	protected void do_hydrate() {
		String query = "";
		query += "SELECT ";
		query += "    name, picture_url, picture_big_url, description, food_pairings, keywords, products ";
		query += "FROM " + TABLE_NAME + " ";
		query += "WHERE ";
		query += "    serial = ?1";

		// The query selects by serial through its single ?1 parameter; onRow writes into the
		// object it is given, cast back to WinePairingDetails, by column position, so the SELECT's
		// column order must match indexes 0 through 6.
		new RowQuery(query) {
			@Override
			public String signature(DataObject obj) {
				return new StringBuffer("hydrate( ")
						.append(obj.serial())
						.append(" )")
						.toString();
			}
			
			@Override
			public void onRow(DataObject obj, Cursor row) throws SQLException {
				WinePairingDetails details = (WinePairingDetails) obj;
				
				details.mName = SqliteDB.string(row, 0, null);
				details.mPicture_url = SqliteDB.string(row, 1, null);
				details.mPicture_big_url = SqliteDB.string(row, 2, null);
				
				details.mDescription = SqliteDB.string(row, 3, null);
				
				// Values are trimmed before being parsed into the list; a null column skips
				// parsing and leaves the list as it was.
				String foodPairings = SqliteDB.string(row, 4, null);
				if (foodPairings != null) {
					parseStringList(foodPairings.trim(), details.mFoodPairings);
				}
				
				String keywords = SqliteDB.string(row, 5, null);
				if (keywords != null) {
					parseStringList(keywords.trim(), details.mKeywords);
				}
				
				details.mProducts = SqliteDB.string(row, 6, null);
			}
		}.run(this);
	}
	
	@Override
	public String name() {
		// Substitutes an empty string for a null name so callers can use the result without a null
		// check.
		return (super.name() == null) ? "" : super.name();
	}

	public String description() {
		hydrate();
		return mDescription;
	}
	
	public ArrayList<String> food_pairings() {
		hydrate();
		return mFoodPairings;
	}
	
	public ArrayList<String> keywords() {
		hydrate();
		return mKeywords;
	}
	
	public String products() {
		hydrate();
		return mProducts;
	}
}
