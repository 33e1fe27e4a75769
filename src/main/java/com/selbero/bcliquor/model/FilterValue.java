package com.selbero.bcliquor.model;

import android.database.Cursor;
import android.database.SQLException;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;

/**
 * One selectable value from event_category, belonging to the Filter whose serial is its
 * event_category_filter_ref and to the drink category in top_filter_ref.
 */
public class FilterValue extends DataObject {

	private static final String FILTER_VALUE_RANGE_DELIMITER					= "-";
	
	private static final String TABLE_NAME										=	"event_category";

	private int mEventCategoryFilterRef;
	private String mSortOrder;
	private int mTopFilterRef;

	public FilterValue(int serial) {
		super(serial, TABLE_NAME);
	}

	@Override
	protected void do_hydrate() {
		String sql="";
		sql += "SELECT ";
		sql += "    name, event_category_filter_ref, sort_order, top_filter_ref ";
		sql += "FROM " + TABLE_NAME + " ";
		sql += "WHERE ";
		sql += "    serial = ?1";

		(new RowQuery(sql) {
			@Override
			public String signature(DataObject dobject) {
				return (new StringBuffer().append("hydrate( ").append(
						dobject.serial()).append(" )").toString());
			}
			@Override
			public void onRow(DataObject dobject, Cursor cursor)
					throws SQLException {
				FilterValue filterValue = (FilterValue)dobject;
				filterValue.mName = SqliteDB.string(cursor, 0, null);
				filterValue.mEventCategoryFilterRef = SqliteDB.safe_int(cursor, 1);
				filterValue.mSortOrder = SqliteDB.string(cursor, 2, null);
				filterValue.mTopFilterRef = SqliteDB.safe_int(cursor, 3);
			}
		}).run(this);
	}

	public int event_category_filter_ref() {
		// Fields are filled only by do_hydrate, so each getter calls hydrate() first.
		hydrate();
		return mEventCategoryFilterRef;
	}
	
	public String sort_order() {
		hydrate();
		return mSortOrder;
	}

	public int top_filter_ref() {
		hydrate();
		return mTopFilterRef;
	}

	
	
	/**
	 * Splits the name on "-" and trims each part. "10 - 20" gives ["10", "20"], and a name without
	 * "-" gives a single element. A leading "-" keeps an empty first element ("-5" gives ["",
	 * "5"]), while a trailing one is dropped ("5-" gives ["5"]).
	 */
	public String[] parseRange() {
		// Parse the filter value name into min/max (if the value contains a range of values)
		String[] values = name().split(FILTER_VALUE_RANGE_DELIMITER);
		
		// Trim white space from each value
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].trim();
		}
		
		return values;
	}
	
	
	
	// Static ------------------------------------------------------------------------------------
	
	public static ArrayList<FilterValue> getFilterValues(DrinkCategory.Type category, Filter filter, boolean useSortOrder) {
		// Never null: the list stays empty when category or filter is null or there is no
		// database.
		ArrayList<FilterValue> values = new ArrayList<FilterValue>();
		
		// Validate the category and filter
		if (category != null && filter != null) {
			// Get the database
			SqliteDB db = Database.getDB();
			
			if (db != null) {
				// Create the query
				String sql = "";
				sql += "SELECT serial FROM " + TABLE_NAME + " ";
				sql += "WHERE ";
				// Rows must match both the filter's serial and the category ID (1 to 4).
				sql += "    event_category_filter_ref = " + filter.serial() + " AND ";
				sql += "    top_filter_ref = " + DrinkCategory.getTypeId(category) + " ";
				sql += "ORDER BY ";
				
				// Check for special ordering
				if (useSortOrder) {
					sql += "sort_order ";
				}
				else {
					sql += "name ";
				}
				
				// Complete the sort by direction
				sql += "ASC";
				
				// Run the query
				Cursor cursor = db.query(sql);
				
				// Process the output
				while (cursor.moveToNext()) {
					FilterValue filterValue;
					
					// Get the FilterValue record
					try {
						// Get the FilterValue
						filterValue = new FilterValue(cursor.getInt(0));
					}
					catch(Exception e) {
						// A row whose FilterValue cannot be built is skipped, so the list may be
						// shorter than the result set.
						e.printStackTrace();
						continue;
					}
					
					// Add the FilterValue
					values.add(filterValue);
				}
				
				// Close the cursor
				cursor.close();
			}
		}
		
		return values;
	}
	
	/**
	 * Selects the same rows as getFilterValues but returns only serials. With sort false there is
	 * no ORDER BY, useSortOrder is ignored, and the order is whatever SQLite returns.
	 */
	public static ArrayList<Integer> getFilterValueIds(DrinkCategory.Type category, Filter filter, boolean sort, boolean useSortOrder) {
		ArrayList<Integer> values = new ArrayList<Integer>();
		
		// Validate the category and filter
		if (category != null && filter != null) {
			// Get the database
			SqliteDB db = Database.getDB();
			
			if (db != null) {
				// Create the query
				String sql = "";
				sql += "SELECT serial FROM " + TABLE_NAME + " ";
				sql += "WHERE ";
				sql += "    event_category_filter_ref = " + filter.serial() + " AND ";
				sql += "    top_filter_ref = " + DrinkCategory.getTypeId(category) + " ";
				
				// Check whether the caller wants to sort
				if (sort) {
					sql += "ORDER BY ";
					
					// Check for special ordering
					if (useSortOrder) {
						sql += "sort_order ";
					}
					else {
						sql += "name ";
					}
					
					// Complete the sort by direction
					sql += "ASC";
				}
				
				// Run the query
				Cursor cursor = db.query(sql);
				
				// Process the output
				while (cursor.moveToNext()) {
					// Add the FilterValue serial as an Integer
					try {
						values.add(cursor.getInt(0));
					}
					catch(Exception e) {
						// A failing row is dropped and the rest are still read.
						e.printStackTrace();
					}
					
				}
				
				// Close the cursor
				cursor.close();
			}
		}
		
		return values;
	}
	
}
