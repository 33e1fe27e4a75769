/*
 * Represents one row of event_categories_types_link, pairing an event category reference with an
 * event type reference. Each getter calls hydrate() before returning its field, so do_hydrate's
 * query for this serial fills both fields.
 */
package com.selbero.bcliquor.model;

import android.database.Cursor;
import android.database.SQLException;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.util.SqliteDB;

public class FilterValueProduct extends DataObject {

	private static final String TABLE_NAME										= 	"event_categories_types_link";
	
	private int mEventCategory;
	private int mEventType;
	
	public FilterValueProduct(int serial) {
		super(serial, TABLE_NAME);
	}

	@Override
	protected void do_hydrate() {
		String sql = "";
		sql += "SELECT ";
		sql += "    event_category, event_type ";
		sql += "FROM " + TABLE_NAME + " ";
		sql += "WHERE ";
		sql += "    serial = ?1";

		(new RowQuery(sql) {
			@Override
			public String signature(DataObject dobject) {
				return (new StringBuffer().append("hydrate( ").append(dobject.serial()).append(" )").toString());
			}
			@Override
			public void onRow(DataObject dobject, Cursor cursor) throws SQLException {
				FilterValueProduct filterValueProduct = (FilterValueProduct)dobject;
				// Indexes follow the SELECT order (0 is event_category, 1 is event_type);
				// reordering the columns means changing these.
				filterValueProduct.mEventCategory = SqliteDB.safe_int(cursor, 0);
				filterValueProduct.mEventType = SqliteDB.safe_int(cursor, 1);
			}
		}).run(this);
	}

	public int event_category() {
		hydrate();
		return mEventCategory;
	}
	
	public int event_type() {
		hydrate();
		return mEventType;
	}
}
