/*
 * A DataObject whose name, description, picture URL, sort order and top filter reference are
 * filled lazily from one of two tables, chosen by the category type. The type is passed to
 * DataObject as its table name, while hydration reads from the table tableForType picks. The first
 * access to a hydrating getter builds the row query, runs it for this serial, and copies the
 * columns into the fields.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.SQLException;

import com.selbero.azimov.util.SqliteDB;

public class Category extends DataObject {
   
   private String mType;
   
   public static String TAG = "Category";
   public static String KEY_SERIAL = "com.selbero.azimov.model.Category.KEY_SERIAL";
   
   private String mDescription;
   private String mSortOrder;
   
   private int mTopFilterRef;
   private int mCategoryFilterRef;
   
   /**
    * "event" in any letter case maps to event_category; every other type maps to
    * event_type_category.
    */
   private static String tableForType(String type) {
      
      return type.equalsIgnoreCase("event") ? "event_category"
            : "event_type_category";
   }
   
   public Category(String type, int serial) {
      super(serial, type);
      
      mType = type;
   }
   
   /**
    * Built lazily on first hydration, because the SQL depends on mType; each Category instance
    * holds its own query.
    */
   private DataObject.RowQuery HYDRATE_QUERY;
   
   @Override
   protected void do_hydrate() {
      
      if (HYDRATE_QUERY == null) {
         initQuery();
      }
      
      HYDRATE_QUERY.run(this);
   }
   
   protected void initQuery() {
      
      // onRow reads the columns by position, so their order matters: name 0, description 1,
      // picture_url 2, sort_order 3, top_filter_ref 4.
      HYDRATE_QUERY = new DataObject.RowQuery("SELECT " + "name, description, "
            + "picture_url, " + " sort_order, " + "top_filter_ref " + " FROM "
            + tableForType(mType) + " WHERE serial = ?1") {
         
         @Override
         protected String signature(DataObject obj) {
            
            return new StringBuffer("hydrate( ").append(obj.serial()).append(
                  " )").toString();
         }
         
         @Override
         protected void onRow(DataObject obj, Cursor cursor) throws SQLException {
            
            Category _c = (Category) obj;
            
            int i = 0;
            
            _c.mName = SqliteDB.utf8(cursor, i++);
            _c.mDescription = SqliteDB.utf8(cursor, i++);
            // An empty name becomes null, so name() returns null rather than "".
            if (_c.mName != null && _c.mName.equals("")) {
               _c.mName = null;
            }
            _c.mPicture_url = SqliteDB.string(cursor, i++, null);
            _c.mSortOrder = SqliteDB.string(cursor, i++, null);
            _c.mTopFilterRef = SqliteDB.safe_int(cursor, i++);
            
            reset();
         }
      };
   }
}
