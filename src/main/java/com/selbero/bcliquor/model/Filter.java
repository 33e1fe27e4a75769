/*
 * Loads one filter row (its name and top filter ref) from event_category_filter, and lists the
 * filters for a drink category. getFilters selects the serials whose top_filter_ref is the
 * category id, creates a Filter for each, and keys it by the FilterType constant matching its
 * name. A row whose name matches no constant is skipped.
 */
package com.selbero.bcliquor.model;

import android.database.Cursor;
import android.database.SQLException;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.bcliquor.model.preferences.ProductListFilterPreferences;

import java.util.LinkedHashMap;

public class Filter extends DataObject {

	private static final String TABLE_NAME						=	"event_category_filter";

	private int mTopFilterRef;

	public Filter(int serial) {
		super(serial, TABLE_NAME);
	}

	@Override
	protected void do_hydrate() {
		String sql="";
		sql += "SELECT ";
		sql += "    name, top_filter_ref ";
		sql += "FROM " + TABLE_NAME + " ";
		sql += "WHERE ";
		sql += "    serial = ?1";

		(new RowQuery(sql) {
			@Override
			public String signature(DataObject dobject) {
				// For serial 12 this yields "hydrate( 12 )".
				return (new StringBuffer().append("hydrate( ").append(
						dobject.serial()).append(" )").toString());
			}
			@Override
			public void onRow(DataObject dobject, Cursor cursor)
					throws SQLException {
				Filter filter = (Filter)dobject;
				// Column indexes follow the SELECT order: 0 is name, 1 is top_filter_ref.
				filter.mName = SqliteDB.string(cursor, 0, null);
				filter.mTopFilterRef = SqliteDB.safe_int(cursor, 1);
			}
		}).run(this);
	}

	public int top_filter_ref() {
		// Hydrates before reading, so the returned value comes from the loaded row.
		hydrate();
		return mTopFilterRef;
	}

	
	
	// Static ------------------------------------------------------------------------------------
	
	public static LinkedHashMap<ProductListFilterPreferences.FilterType, Filter> getFilters(DrinkCategory.Type category) {
		LinkedHashMap<ProductListFilterPreferences.FilterType, Filter> filters =
				new LinkedHashMap<ProductListFilterPreferences.FilterType, Filter>();
		
		// Validate the category
		if (category != null) {
			// Get the database
			SqliteDB db = Database.getDB();
			
			if (db != null) {
				// Create the query
				String sql = "";
				sql += "SELECT serial FROM " + TABLE_NAME;
				sql += " WHERE";
				// The id is the enum ordinal plus one, so BEER gives top_filter_ref = 2.
				sql += " top_filter_ref = " + DrinkCategory.getTypeId(category);
				// This order becomes the map's iteration order; a later row with the same
				// FilterType replaces the value but keeps the first position.
				sql += " ORDER BY sort_order, name";
				
				// Run the query
				Cursor cursor = db.query(sql);
				
				// Process the result set
				while(cursor.moveToNext()) {
					Filter filter;
					
					// Get the filter record
					try {
						// Get the filter
						filter = new Filter(cursor.getInt(0));
					}
					catch(Exception e) {
						e.printStackTrace();
						continue;
					}
					
					// Get the FilterType enum type
					ProductListFilterPreferences.FilterType type;
					
					// For example, a name "Price Range" becomes "PRICE_RANGE", which must match a
					// FilterType constant exactly or valueOf throws and the row is skipped.
					try {
						// Use the name of the filter as the FilterType
						String name = filter.name().toUpperCase();
						
						// Replace spaces with underscores
						name = name.replaceAll(" ", "_");
						
						// Get the type
						type = ProductListFilterPreferences.FilterType.valueOf(name);
					}
					catch (IllegalArgumentException iae) {
						iae.printStackTrace();
						continue;
					}
					
					// Add the filter to the LinkedHashMap
					filters.put(type, filter);
				}
				
				// Close the cursor
				cursor.close();
			}
		}
		
		// Empty when the category is null or no database is available.
		return filters;
	}
	
}
