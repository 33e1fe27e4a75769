/*
 * Keeps a user's per-product rating, rating-sent flag and notes, plus named favorite lists and
 * their members, in a local SQLite file opened through the nested DatabaseHelper. Each static
 * accessor reaches the database through getInstance(ctx), which builds the singleton and opens the
 * helper on its first call; later calls reuse it and ignore the Context passed in. Three tables
 * work together: Product holds one row per product serial, FavoritesList holds lists tagged
 * PRODUCT or SHOP, and Favorites links an item serial to a list serial. The Product setters update
 * first and insert only when no row matched. When the helper first creates the file it seeds three
 * lists and imports legacy preference data; opening a version-1 file rewrites every stored serial
 * through Product.getSkuFromPreviousSerial.
 */
package com.selbero.bcliquor.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.bcliquor.model.preferences.ProductListPreferences;
import com.selbero.bcliquor.model.preferences.ProductPreferences;

import java.util.ArrayList;

/**Storage for :
 * product rating (rating, rating_sent)
 * product notes (notes)
 * favorite product list
 * favorites
 * 
   Table Product
   -------------------------------
       serial
       rating
       rating_sent
       notes
       
   Table FavoritesList
   -------------------------------
       serial (unique id)
       type [PRODUCT/SHOP]
       name
       description
       
   Table Favorites
   -------------------------------
       serial (refers to Product serial or Shop serial)
       list_serial

 *
 */

public class UserPreferences
{
    /**Product fields
      * 
      */
     private static final String PRODUCT_TABLE_NAME = "Product";
     /**
      * serial is an INTEGER PRIMARY KEY, so it doubles as the SQLite rowid and a product has at
      * most one row; rating stays NULL until set, and rating_sent starts at 0.
      */
     private static final String PRODUCT_COL_SERIAL = "serial";
     private static final String PRODUCT_COL_RATING = "rating";
     private static final String PRODUCT_COL_RATING_SENT = "rating_sent";
     private static final String PRODUCT_COL_NOTES = "notes";
     private static final String PRODUCT_CREATE_TABLE =
             "CREATE TABLE "+PRODUCT_TABLE_NAME+" "+
              "( "+PRODUCT_COL_SERIAL+" INTEGER PRIMARY KEY, "+
                PRODUCT_COL_RATING+" REAL DEFAULT(NULL), "+
                PRODUCT_COL_RATING_SENT+" INTEGER DEFAULT(0), "+
                PRODUCT_COL_NOTES+" TEXT);";
     
     /**Product favorites
       *
       */
     private static final String PRODUCT_FAVORITES_TABLE_NAME = "Favorites";
     /**
      * Favorites has no key or uniqueness constraint, so each row is just one (item serial, list
      * serial) pairing and the same pairing can occur more than once.
      */
     private static final String PRODUCT_FAVORITES_COL_SERIAL = "serial";
     private static final String PRODUCT_FAVORITES_COL_LIST_SERIAL = "list_serial";
     private static final String PRODUCT_FAVORITES_CREATE_TABLE =
              "CREATE TABLE "+PRODUCT_FAVORITES_TABLE_NAME+" "+
               "( "+PRODUCT_FAVORITES_COL_SERIAL+" INTEGER, "+
                 PRODUCT_FAVORITES_COL_LIST_SERIAL+" INTEGER);";
     
     /**Favorite list
      * 
      */
    private enum PRODUCT_FAVORITES_LIST_TYPE {PRODUCT, SHOP};
     /**
      * type holds the text of PRODUCT_FAVORITES_LIST_TYPE.name(); every list query below filters
      * on 'PRODUCT'. serial is AUTOINCREMENT, so new lists get numbers above the highest ever
      * used.
      */
     private static final String PRODUCT_FAVORITES_LIST_TABLE_NAME = "FavoritesList";
     private static final String PRODUCT_FAVORITES_LIST_COL_SERIAL = "serial";
     private static final String PRODUCT_FAVORITES_LIST_COL_TYPE = "type";
     private static final String PRODUCT_FAVORITES_LIST_COL_NAME = "name";
     private static final String PRODUCT_FAVORITES_LIST_COL_DESCRIPTION = "description";
     private static final String PRODUCT_FAVORITES_LIST_CREATE_TABLE =
                "CREATE TABLE "+PRODUCT_FAVORITES_LIST_TABLE_NAME+" "+
                 "( "+PRODUCT_FAVORITES_LIST_COL_SERIAL+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                   PRODUCT_FAVORITES_LIST_COL_TYPE+" TEXT, "+
                   PRODUCT_FAVORITES_LIST_COL_NAME+" TEXT,"+
                   PRODUCT_FAVORITES_LIST_COL_DESCRIPTION+" TEXT);";
     
	private static final String TAG = "UserPreferences";
	
	/**
	 * The database file used as the underlying data store
	 */
	private static final String DATABASE_NAME = "userpreferences.db";
	
	/**
	 * Incremented so when you update the database version #, the onUpgrade() method is called for you
	 */
	
	
	private static final int DATABASE_VERSION = 2;
	
	/**
	 * Lazily created singleton. Every static method goes through it, and all of them share the one
	 * static helper in sDbHelper.
	 */
	private static UserPreferences instance;
	private static DatabaseHelper sDbHelper;
	
	/**
	 * Only the first call uses context to open the helper; later calls return the existing
	 * instance whatever context they pass.
	 */
	public static UserPreferences getInstance(Context context) {
		if(instance == null) {
			instance = new UserPreferences();
			instance.openDb(context);
		}
		
		return instance;
	}
	
	/**
	 * Any earlier helper is closed before the new one replaces it, so calling this again reopens
	 * the same file with the new context.
	 */
	public void openDb(Context context) {
		closeDb();
		sDbHelper = new DatabaseHelper(context);
	}
	
	private void closeDb() {
		if (sDbHelper != null) {
            sDbHelper.close();
        }
	}
	
	/**
	 * The helper opens or creates the file on first use, running onCreate or onUpgrade at that
	 * moment; openDb must have run first or sDbHelper is null.
	 */
	private SQLiteDatabase getDb() {
		return sDbHelper.getReadableDatabase();
	}
	
	/**
	 * Returns 0 when no row has that rowid, for example when the insert that produced rowId
	 * returned -1. For FavoritesList the serial column is the rowid alias, so an insert returning
	 * 4 reads back serial 4.
	 */
	private static int getColumnIntFromRowId(SQLiteDatabase db, String tableName, long rowId, String colName) {
		int serial = 0;
		//get column value of the row with the given rowid
		Cursor cursor = db.query(tableName, new String[] {colName}, "rowid=?", new String[] {String.valueOf(rowId)}, null, null, null);
		if(cursor.moveToFirst()) {
			serial = cursor.getInt(0);
		}
		cursor.close();
		return serial;
	}
	
	/*
	 * PRODUCT
	 */
	public static String getRatingsSerialsCSV(Context ctx)
	{
		// "rating>0" excludes both NULL and zero ratings. Serials are joined with a bare comma,
		// e.g. "12,45", and an empty string means none are rated.
		StringBuilder sb_serials = new StringBuilder();
		
		Cursor cursor = UserPreferences.getInstance(ctx).getDb().query(PRODUCT_TABLE_NAME, new String[] {PRODUCT_COL_SERIAL}, PRODUCT_COL_RATING+">0", null, null, null, null);
		while(cursor.moveToNext()) {
			int serial = cursor.getInt(0);
			if(sb_serials.length() > 0) {
				sb_serials.append(",");
			}
			sb_serials.append(serial);
		}
		cursor.close();
		
		return sb_serials.toString();
	}
	
	/**
	 * Null covers two cases: no row for the product, or a row that has notes but no rating yet.
	 */
	public static Float getProductRating(Context ctx, int product_serial)
	{
		Float rate = null;
		String serial = String.valueOf(product_serial);
		Cursor cursor = UserPreferences.getInstance(ctx).getDb().query(PRODUCT_TABLE_NAME, new String[] {PRODUCT_COL_RATING}, PRODUCT_COL_SERIAL+"=?", new String[] {serial}, null, null, null);
		if(cursor.moveToFirst()) {
			if(!cursor.isNull(0))  {
				rate = cursor.getFloat(0);
			}
		}
		cursor.close();
		return rate;
	}
	
	public static boolean setProductRating(Context ctx, int product_serial, float stars)
	{
		return setProductRating(UserPreferences.getInstance(ctx).getDb(), product_serial, stars);
	}
	
	/**
	 * Value holder pairing a product serial with a star rating; its fields are package-visible.
	 */
	public static class RatingChanged {
		int productSerial;
		float rating;
		
		public RatingChanged(int product_serial, float stars) {
			productSerial = product_serial;
			rating = stars;
		}
	}
	
	/**
	 * Update only, with no insert fallback, so this returns false for a product that has never had
	 * a row.
	 */
	public static boolean setProductRatingSent(Context ctx, int product_serial)
	{
		SQLiteDatabase db = UserPreferences.getInstance(ctx).getDb();

		ContentValues values = new ContentValues();
		values.put(PRODUCT_COL_RATING_SENT, 1);
		return db.update(PRODUCT_TABLE_NAME, values, PRODUCT_COL_SERIAL+"=?", new String[] {String.valueOf(product_serial)}) > 0;
	}

	/**
	 * First call for serial 42: the update matches 0 rows, so serial 42 is added to the values and
	 * the insert returns rowid 42, giving true. Later calls take the update path. Notes already
	 * stored in the row are left unchanged.
	 */
	public static boolean setProductRating(SQLiteDatabase db, int product_serial, float stars)
	{
		boolean sqlExecuted = false;

		ContentValues values = new ContentValues();
		values.put(PRODUCT_COL_RATING, stars);
		sqlExecuted = db.update(PRODUCT_TABLE_NAME, values, PRODUCT_COL_SERIAL+"=?", new String[] {String.valueOf(product_serial)}) > 0;
		if(!sqlExecuted) {
			// Product serial not in db yet
			values.put(PRODUCT_COL_SERIAL, product_serial);
			sqlExecuted = db.insert(PRODUCT_TABLE_NAME, null, values) > 0;
		}

		return sqlExecuted;
	}
	
	/**
	 * The REAL rating is compared with the integer n, so n=4 matches 4.0 but not 4.5. Items are
	 * separated by ", " with a space, unlike the bare comma used by getRatingsSerialsCSV.
	 */
	public static String getProductRatingsCSV_Nstars(Context ctx, int n)
	{
		StringBuilder sb_ratings = new StringBuilder();
		
		String sql = "SELECT "+PRODUCT_COL_SERIAL+" FROM "+PRODUCT_TABLE_NAME+" WHERE "+PRODUCT_COL_RATING+"="+n;
		Cursor cursor = UserPreferences.getInstance(ctx).getDb().rawQuery(sql, null);
		while(cursor.moveToNext()) {
			int serial = cursor.getInt(0);
			if(sb_ratings.length() > 0) {
				sb_ratings.append(", ");
			}
			sb_ratings.append(serial);
		}
		cursor.close();
		
		return sb_ratings.toString();
	}
	
	/**
	 * setProductNotes stores an empty string as NULL, so products whose notes were cleared are
	 * left out of this list.
	 */
	public static String getNotesSerialsCSV(Context ctx)
	{
		StringBuilder sb_serials = new StringBuilder();
		
		Cursor cursor = UserPreferences.getInstance(ctx).getDb().query(PRODUCT_TABLE_NAME, new String[] {PRODUCT_COL_SERIAL}, PRODUCT_COL_NOTES+" IS NOT NULL", null, null, null, null);
		while(cursor.moveToNext()) {
			int serial = cursor.getInt(0);
			if(sb_serials.length() > 0) {
				sb_serials.append(",");
			}
			sb_serials.append(serial);
		}
		cursor.close();
		
		return sb_serials.toString();
	}
	
	/**
	 * Null when the product has no row or its notes were never set or were cleared.
	 */
	public static String getProductNotes(Context ctx, int product_serial)
	{
		String notes = null;
		String serial = String.valueOf(product_serial);
		Cursor cursor = UserPreferences.getInstance(ctx).getDb().query(PRODUCT_TABLE_NAME, new String[] {PRODUCT_COL_NOTES}, PRODUCT_COL_SERIAL+"=?", new String[] {serial}, null, null, null);
		if(cursor.moveToFirst()) {
			notes = cursor.getString(0);
		}
		cursor.close();
		return notes;
	}
	
	public static boolean setProductNotes(Context ctx, int product_serial, String notes)
	{
		return setProductNotes(UserPreferences.getInstance(ctx).getDb(), product_serial, notes);
	}
	
	/**
	 * null and "" are both stored as NULL. Example: ("", serial 7) with no existing row inserts
	 * serial 7 with notes NULL and rating NULL and returns true.
	 */
	public static boolean setProductNotes(SQLiteDatabase db, int product_serial, String notes)
	{
		boolean sqlExecuted = false;
		
		ContentValues values = new ContentValues();
		values.put(PRODUCT_COL_NOTES, notes==null?null:(notes.length()==0?null:notes));
		sqlExecuted = db.update(PRODUCT_TABLE_NAME, values, PRODUCT_COL_SERIAL+"=?", new String[] {String.valueOf(product_serial)}) > 0;
		if(!sqlExecuted) {
			values.put(PRODUCT_COL_SERIAL, product_serial);
			sqlExecuted = db.insert(PRODUCT_TABLE_NAME, null, values) > 0;
		}
		
		return sqlExecuted;
	}
	
	
	/*
	 * PRODUCT FAVORITE LIST
	 */
	public static SqlCursorLoader getProductFavoritesListCursorLoader(Context ctx) {
		// The loader runs the same list query used by getProductFavoriteListNames and
		// getProductFavoriteListSerials.
		String sql = getProductFavoritesListQuery();
		return new SqlCursorLoader(ctx, UserPreferences.getInstance(ctx).getDb(), sql, null);
	}
	
	public static String getProductFavoritesListQuery()
	{
		// Columns are serial aliased to _id (the name Android's CursorAdapter expects), name, and
		// the number of Favorites rows pointing at the list. ORDER BY 1 sorts by serial, so seeded
		// lists 1 and 2 come first.
		return "SELECT "+PRODUCT_FAVORITES_LIST_COL_SERIAL+" AS _id, "+PRODUCT_FAVORITES_LIST_COL_NAME+", "+
				"(SELECT COUNT("+PRODUCT_FAVORITES_COL_LIST_SERIAL+") FROM "+PRODUCT_FAVORITES_TABLE_NAME+" WHERE "+PRODUCT_FAVORITES_COL_LIST_SERIAL+"="+PRODUCT_FAVORITES_LIST_TABLE_NAME+"."+PRODUCT_FAVORITES_LIST_COL_SERIAL+") "+
				"FROM "+PRODUCT_FAVORITES_LIST_TABLE_NAME+" "+
				"WHERE "+PRODUCT_FAVORITES_LIST_COL_TYPE+"='"+PRODUCT_FAVORITES_LIST_TYPE.PRODUCT.name()+"' "+
				"ORDER BY 1 ASC";
	}
	
	public static Cursor getProductFavoritesListCursor(Context ctx, int product_serial) {
		// Same columns as getProductFavoritesListQuery, but the count only includes rows for
		// product_serial, so it is above 0 exactly for the lists that contain that product. The
		// caller owns the returned cursor and must close it.
		String sql = "SELECT "+PRODUCT_FAVORITES_LIST_COL_SERIAL+" AS _id, "+PRODUCT_FAVORITES_LIST_COL_NAME+", "+
				"(SELECT COUNT("+PRODUCT_FAVORITES_COL_LIST_SERIAL+") FROM "+PRODUCT_FAVORITES_TABLE_NAME+" WHERE "+PRODUCT_FAVORITES_COL_LIST_SERIAL+"="+PRODUCT_FAVORITES_LIST_TABLE_NAME+"."+PRODUCT_FAVORITES_LIST_COL_SERIAL+" AND "+PRODUCT_FAVORITES_TABLE_NAME+"."+PRODUCT_FAVORITES_COL_SERIAL+"="+product_serial+") "+
				"FROM "+PRODUCT_FAVORITES_LIST_TABLE_NAME+" "+
				"WHERE "+PRODUCT_FAVORITES_LIST_COL_TYPE+"='"+PRODUCT_FAVORITES_LIST_TYPE.PRODUCT.name()+"' "+
				"ORDER BY 1 ASC";
		return UserPreferences.getInstance(ctx).getDb().rawQuery(sql, null);
	}
	
	private static String getProductFavoritesListStringField(Context ctx, int list_serial, String fieldName) {
		// Returns "" when no list has that serial, and null when the column itself is NULL, which
		// is common for descriptions because addFavoriteList leaves them out when null.
		String s = "";
		// fieldName goes straight into the SQL, so it must be one of the FavoritesList column
		// constants.
		String sql = "SELECT "+fieldName+" FROM "+PRODUCT_FAVORITES_LIST_TABLE_NAME+" WHERE "+PRODUCT_FAVORITES_LIST_COL_SERIAL+"="+list_serial;
		Cursor cursor = UserPreferences.getInstance(ctx).getDb().rawQuery(sql, null);
		if(cursor.moveToFirst()) {
			s = cursor.getString(0);
		}
		cursor.close();
		return s;
	}
	
	public static String getProductFavoritesListName(Context ctx, int list_serial) {
		return getProductFavoritesListStringField(ctx, list_serial, PRODUCT_FAVORITES_LIST_COL_NAME);
	}
	
	public static String getProductFavoritesListDescription(Context ctx, int list_serial) {
		return getProductFavoritesListStringField(ctx, list_serial, PRODUCT_FAVORITES_LIST_COL_DESCRIPTION);
	}
	
	/**
	 * fieldName becomes the ContentValues key and therefore a column name. The method returns
	 * false when no list has that serial.
	 */
	public static boolean updateFavoriteListStringField(Context ctx, int list_serial, String fieldName, String fieldValue) {
		ContentValues values = new ContentValues();
		values.put(fieldName, fieldValue);
		return UserPreferences.getInstance(ctx).getDb().update(PRODUCT_FAVORITES_LIST_TABLE_NAME, values, PRODUCT_FAVORITES_LIST_COL_SERIAL+"=?", new String[] {String.valueOf(list_serial)}) > 0;
	}
	
	public static boolean updateFavoriteListDescription(Context ctx, int list_serial, String description) {
		return updateFavoriteListStringField(ctx, list_serial, PRODUCT_FAVORITES_LIST_COL_DESCRIPTION, description);
	}
	
	public static boolean updateFavoriteListName(Context ctx, int list_serial, String name) {
		return updateFavoriteListStringField(ctx, list_serial, PRODUCT_FAVORITES_LIST_COL_NAME, name);
	}
	
	public static boolean addProductFavoriteList(Context ctx, String name, String description) {
		// Passing a null serial lets AUTOINCREMENT choose one. The result is true when the
		// returned rowid is above 0; insert returns -1 on failure.
		return addFavoriteList(UserPreferences.getInstance(ctx).getDb(), PRODUCT_FAVORITES_LIST_TYPE.PRODUCT.name(), null, name, description) > 0;
	}
	
	/**
	 * Returns the rowid from insert, or -1 on failure. onCreate passes explicit serials 1-3; other
	 * callers pass null. A null description is not put into the values, so the column stays NULL.
	 */
	public static long addFavoriteList(SQLiteDatabase db, String type, Integer serial, String name, String description) {
		ContentValues values = new ContentValues();
		if(serial!=null) {
			values.put(PRODUCT_FAVORITES_LIST_COL_SERIAL, serial);
		}
		values.put(PRODUCT_FAVORITES_LIST_COL_TYPE, type);
		values.put(PRODUCT_FAVORITES_LIST_COL_NAME, name);
		if(description!=null) {
			values.put(PRODUCT_FAVORITES_LIST_COL_DESCRIPTION, description);
		}
		return db.insert(PRODUCT_FAVORITES_LIST_TABLE_NAME, null, values);
	}
	
	/**
	 * Member rows are deleted before the list row. The result only reports whether the list row
	 * was deleted. Seeded lists 1 and 2 can be removed too.
	 */
	public static boolean deleteFavoriteList(Context ctx, int serial) {
		// Do not check if list is empty or not - all items will be deleted too
		String serialStr = String.valueOf(serial);
		UserPreferences.getInstance(ctx).getDb().delete(PRODUCT_FAVORITES_TABLE_NAME, PRODUCT_FAVORITES_COL_LIST_SERIAL+"=?", new String[] {serialStr});
		return UserPreferences.getInstance(ctx).getDb().delete(PRODUCT_FAVORITES_LIST_TABLE_NAME, PRODUCT_FAVORITES_LIST_COL_SERIAL+"=?", new String[] {serialStr}) > 0;
	}
	
	/**
	 * This runs the same serial-ordered query as getProductFavoriteListSerials, so position i here
	 * and position i there describe the same list as long as nothing is written between the two
	 * calls.
	 */
	public static ArrayList<String> getProductFavoriteListNames(Context ctx)
	{
		ArrayList<String> productFavoriteListNames = new ArrayList<String>();
		String query = getProductFavoritesListQuery();
		Cursor cursor = UserPreferences.getInstance(ctx).getDb().rawQuery(query, null);
		while(cursor.moveToNext()) {
			String name = cursor.getString(1); // 1 is name
			productFavoriteListNames.add(name);
		}
		cursor.close();
		return productFavoriteListNames;
	}
	
	public static ArrayList<Integer> getProductFavoriteListSerials(Context ctx)
	{
		ArrayList<Integer> productFavoriteListSerials = new ArrayList<Integer>();
		String query = getProductFavoritesListQuery();
		Cursor cursor = UserPreferences.getInstance(ctx).getDb().rawQuery(query, null);
		while(cursor.moveToNext()) {
			Integer serial = cursor.getInt(0); // 0 is serial
			productFavoriteListSerials.add(serial);
		}
		cursor.close();
		return productFavoriteListSerials;
	}
	
	public static boolean isProductFavorite(Context ctx, int product_serial)
	{
		boolean isFavorite = false;
		// The JOIN keeps only memberships in PRODUCT lists. A COUNT query always returns one row,
		// so the result is false only when the count is 0.
		String sql = "SELECT COUNT("+PRODUCT_FAVORITES_TABLE_NAME+"."+PRODUCT_FAVORITES_COL_LIST_SERIAL+") FROM "+PRODUCT_FAVORITES_TABLE_NAME+" "+
				"JOIN "+PRODUCT_FAVORITES_LIST_TABLE_NAME+" ON "+PRODUCT_FAVORITES_LIST_TABLE_NAME+"."+PRODUCT_FAVORITES_LIST_COL_SERIAL+"="+PRODUCT_FAVORITES_COL_LIST_SERIAL+" AND "+PRODUCT_FAVORITES_LIST_TABLE_NAME+"."+PRODUCT_FAVORITES_LIST_COL_TYPE+"='"+PRODUCT_FAVORITES_LIST_TYPE.PRODUCT.name()+"' "+
				"WHERE "+PRODUCT_FAVORITES_TABLE_NAME+"."+PRODUCT_FAVORITES_COL_SERIAL+"="+product_serial;
		Cursor cursor = UserPreferences.getInstance(ctx).getDb().rawQuery(sql, null);
		if(cursor.moveToFirst()) {
			if(cursor.getInt(0)>0) {
				isFavorite = true;
			}
			else {
				isFavorite = false;
			}
		}
		cursor.close();
		return isFavorite;
	}
	
	public static boolean isFavorite(Context ctx, int serial, int list_serial)
	{
		boolean isFavorite = false;
		// Unlike isProductFavorite, this ignores the list type, so it also matches pairings in
		// SHOP lists.
		String sql = "SELECT COUNT("+PRODUCT_FAVORITES_COL_LIST_SERIAL+") FROM "+PRODUCT_FAVORITES_TABLE_NAME+" WHERE "+PRODUCT_FAVORITES_COL_SERIAL+"="+serial+" AND "+PRODUCT_FAVORITES_COL_LIST_SERIAL+"="+list_serial;
		Cursor cursor = UserPreferences.getInstance(ctx).getDb().rawQuery(sql, null);
		if(cursor.moveToFirst()) {
			// True when the pair is stored at least once, also when it was stored twice.
			if(cursor.getInt(0)>0) {
				isFavorite = true;
			}
			else {
				isFavorite = false;
			}
		}
		cursor.close();
		return isFavorite;
	}
	
	// returns true if product is successfully added to list, false if it is not the case or if wasFavorite is true
	public static boolean invertProductFavorite(Context ctx, int list_serial, int product_serial, boolean wasFavorite)
	{
		return invertProductFavorite(UserPreferences.getInstance(ctx).getDb(), list_serial, product_serial, wasFavorite);
	}

	/**
	 * When wasFavorite is true, every matching pairing row is deleted, including repeats, and the
	 * result is false. Otherwise a new row is inserted without checking for an existing one, and
	 * the result is true when insert returns a rowid of 0 or more.
	 */
	public static boolean invertProductFavorite(SQLiteDatabase db, int list_serial, int product_serial, boolean wasFavorite)
	{
		boolean isInserted = false;
		if(wasFavorite) {
			db.delete(PRODUCT_FAVORITES_TABLE_NAME, PRODUCT_FAVORITES_COL_LIST_SERIAL+"=? AND "+PRODUCT_FAVORITES_COL_SERIAL+"=?", new String[] {String.valueOf(list_serial), String.valueOf(product_serial)});
		}
		else {
			ContentValues values = new ContentValues();
			values.put(PRODUCT_FAVORITES_COL_LIST_SERIAL, list_serial);
			values.put(PRODUCT_FAVORITES_COL_SERIAL, product_serial);
			long insertedRowId = db.insert(PRODUCT_FAVORITES_TABLE_NAME, null, values);
			if(insertedRowId > -1) {
				isInserted = true;
			}
			else {
				isInserted = false;
			}
		}

		return isInserted;
	}
	
	public static boolean addProductFavorite(Context ctx, int list_serial, int product_serial)
	{
		// product favorite doesn't exist
		return invertProductFavorite(ctx, list_serial, product_serial, false);
	}
	
	/**
	 * The delete branch never sets isInserted, so this always returns false whether or not a row
	 * was removed.
	 */
	public static boolean deleteProductFavorite(Context ctx, int list_serial, int product_serial)
	{
		// product favorite exists, so we want to remove it
		return invertProductFavorite(ctx, list_serial, product_serial, true);
	}
	
	public static Cursor getProductFavorites(Context ctx, int list_serial)
	{
		// Column 0 is the product serial. If list_serial names a SHOP list or a missing list, the
		// JOIN yields no rows. The caller must close the cursor.
		String sql = "SELECT "+PRODUCT_FAVORITES_TABLE_NAME+"."+PRODUCT_FAVORITES_COL_SERIAL+" FROM "+PRODUCT_FAVORITES_TABLE_NAME+" "+
				"JOIN "+PRODUCT_FAVORITES_LIST_TABLE_NAME+" ON "+PRODUCT_FAVORITES_LIST_TABLE_NAME+"."+PRODUCT_FAVORITES_LIST_COL_SERIAL+"="+PRODUCT_FAVORITES_COL_LIST_SERIAL+" AND "+PRODUCT_FAVORITES_LIST_TABLE_NAME+"."+PRODUCT_FAVORITES_LIST_COL_TYPE+"='"+PRODUCT_FAVORITES_LIST_TYPE.PRODUCT.name()+"' "+
				"WHERE "+PRODUCT_FAVORITES_COL_LIST_SERIAL+"="+list_serial;
		return UserPreferences.getInstance(ctx).getDb().rawQuery(sql, null);
	}
	
	public static String getProductFavoritesCSV(Context ctx)
	{
		StringBuilder sb_favorites = new StringBuilder();
		
		// Covers every PRODUCT list, so a product in two lists appears twice. Items are separated
		// by ", ".
		String sql = "SELECT "+PRODUCT_FAVORITES_TABLE_NAME+"."+PRODUCT_FAVORITES_COL_SERIAL+" FROM "+PRODUCT_FAVORITES_TABLE_NAME+" "+
				"JOIN "+PRODUCT_FAVORITES_LIST_TABLE_NAME+" ON "+PRODUCT_FAVORITES_LIST_TABLE_NAME+"."+PRODUCT_FAVORITES_LIST_COL_SERIAL+"="+PRODUCT_FAVORITES_COL_LIST_SERIAL+" AND "+PRODUCT_FAVORITES_LIST_TABLE_NAME+"."+PRODUCT_FAVORITES_LIST_COL_TYPE+"='"+PRODUCT_FAVORITES_LIST_TYPE.PRODUCT.name()+"'";
		Cursor cursor = UserPreferences.getInstance(ctx).getDb().rawQuery(sql, null);
		while(cursor.moveToNext()) {
			int serial = cursor.getInt(0);
			if(sb_favorites.length() > 0) {
				sb_favorites.append(", ");
			}
			sb_favorites.append(serial);
		}
		cursor.close();
		
		return sb_favorites.toString();
	}
	
	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		/**
		 * Kept so importFromPreviousStorage can read the legacy preference stores during onCreate.
		 */
		Context mContext;

		DatabaseHelper(Context context) {
			// calls the super constructor, requesting the default cursor factory.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Tables must exist before seeding. Lists 1 and 2 are given fixed serials so the
			// importer can map the legacy names onto them. The SHOP list takes serial 3, so the
			// first list created by AUTOINCREMENT gets serial 4.
			db.execSQL(PRODUCT_CREATE_TABLE);
			db.execSQL(PRODUCT_FAVORITES_CREATE_TABLE);
			db.execSQL(PRODUCT_FAVORITES_LIST_CREATE_TABLE);
			
			addFavoriteList(db, PRODUCT_FAVORITES_LIST_TYPE.PRODUCT.name(), 1, "Favorites", null);
			addFavoriteList(db, PRODUCT_FAVORITES_LIST_TYPE.PRODUCT.name(), 2, "Wishlist", null);
			addFavoriteList(db, PRODUCT_FAVORITES_LIST_TYPE.SHOP.name(), 3, "Favorites", null);
			
			importFromPreviousStorage(db);
		}
		
		/**
		 * Legacy lists named "Favorites" or "Wishlist" merge into seeded lists 1 and 2. Any other
		 * name gets a new PRODUCT list, and its serial is read back from the insert's rowid.
		 * Example: a legacy list "Reds" is inserted as rowid 4, so its products are added to
		 * Favorites with list_serial 4.
		 */
		private void importFromPreviousStorage(SQLiteDatabase db)
		{
			//Import product lists
			ArrayList<String> listNames = ProductListPreferences.getInstance(mContext).getListNames();
			for(int i = 0; i < listNames.size(); i++) {
				String name = listNames.get(i);
				int serial = 0;
				if("Favorites".equals(name)) {
					serial = 1;
				}
				else if("Wishlist".equals(name)) {
					serial = 2;
				}
				else {
					// Create list
					String description = ProductListPreferences.getInstance(mContext).getDescription(name);
					long listId = addFavoriteList(db, PRODUCT_FAVORITES_LIST_TYPE.PRODUCT.name(), null, name, description);
					serial = getColumnIntFromRowId(db, PRODUCT_FAVORITES_LIST_TABLE_NAME, listId, PRODUCT_FAVORITES_LIST_COL_SERIAL);
				}
				// Add products to list
				ArrayList<Product> productsInList = ProductListPreferences.getInstance(mContext).getProducts(name);
				for(Product product : productsInList) {
					invertProductFavorite(db, serial, product.serial(), false);
				}
			}
			
			//Import ratings and notes
			ArrayList<Product> products = ProductPreferences.getInstance(mContext).getProducts();
			for(Product product : products) {
				int product_serial = product.serial();
				// Rating
				float rating = ProductPreferences.getInstance(mContext).getRating(product_serial);
				// Zero means no legacy rating, so it is not copied and the product's rating stays
				// NULL.
				if(rating > 0) {
					setProductRating(db, product_serial, rating);
				}
				// Notes
				String notes = ProductPreferences.getInstance(mContext).getNotes(product_serial);
				// Skips both null and empty notes, so no Product row is created just for them.
				if(!TextUtils.isEmpty(notes)) {
					setProductNotes(db, product_serial, notes);
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Only a version-1 file needs changes. DATABASE_VERSION is 2, so no other oldVersion
			// reaches this code with work to do.
			if (oldVersion == 1) {
				upgradeSerialToSku(db);
			}
		}

		/**
		 * For each table: copy every row into a _tmp table, empty the original, reinsert each row
		 * with its serial converted by Product.getSkuFromPreviousSerial, then drop _tmp. The other
		 * columns are read as strings and written back unchanged; a NULL rating stays NULL.
		 */
		private void upgradeSerialToSku(SQLiteDatabase db)
		{
			// Product table
			db.execSQL("CREATE TABLE "+PRODUCT_TABLE_NAME+"_tmp ( "+PRODUCT_COL_SERIAL+" INTEGER PRIMARY KEY, "+PRODUCT_COL_RATING+" REAL DEFAULT(NULL), "+PRODUCT_COL_RATING_SENT+" INTEGER DEFAULT(0), "+PRODUCT_COL_NOTES+" TEXT)");
			// SELECT * copies columns by position, so the _tmp column order must match the
			// original table's.
			db.execSQL("INSERT INTO "+PRODUCT_TABLE_NAME+"_tmp SELECT * FROM "+PRODUCT_TABLE_NAME);
			db.execSQL("DELETE FROM "+PRODUCT_TABLE_NAME);
			// Iterate on product table and compute insert query
			Cursor productTable = db.query(PRODUCT_TABLE_NAME+"_tmp", 
										   new String[] {PRODUCT_COL_SERIAL, PRODUCT_COL_RATING, PRODUCT_COL_RATING_SENT, PRODUCT_COL_NOTES},
										   null, null, null, null, null);
			while(productTable.moveToNext()) {
				int serial = productTable.getInt(0);
				String rating = productTable.getString(1);
				String ratingSent = productTable.getString(2);
				String notes = productTable.getString(3);
				String sku = Product.getSkuFromPreviousSerial(serial);

				ContentValues values = new ContentValues();
				values.put(PRODUCT_COL_SERIAL, sku);
				values.put(PRODUCT_COL_RATING, rating);
				values.put(PRODUCT_COL_RATING_SENT, ratingSent);
				values.put(PRODUCT_COL_NOTES, notes);
				db.insert(PRODUCT_TABLE_NAME, null, values);
			}
			productTable.close();
			// The temporary table is dropped only after the cursor over it is closed.
			db.execSQL("DROP TABLE "+PRODUCT_TABLE_NAME+"_tmp");
			
			// Product favorites table
			db.execSQL("CREATE TABLE "+PRODUCT_FAVORITES_TABLE_NAME+"_tmp ( "+PRODUCT_FAVORITES_COL_SERIAL+" INTEGER, "+PRODUCT_FAVORITES_COL_LIST_SERIAL+" INTEGER)");
			// Same copy-by-position rule as for the Product table; list_serial values are carried
			// over unchanged.
			db.execSQL("INSERT INTO "+PRODUCT_FAVORITES_TABLE_NAME+"_tmp SELECT * FROM "+PRODUCT_FAVORITES_TABLE_NAME);  
			db.execSQL("DELETE FROM "+PRODUCT_FAVORITES_TABLE_NAME);
			// Iterate on favorites table and compute insert query
			Cursor productFavoriteTable = db.query(PRODUCT_FAVORITES_TABLE_NAME+"_tmp", 
												   new String[] {PRODUCT_FAVORITES_COL_SERIAL, PRODUCT_FAVORITES_COL_LIST_SERIAL},
												   null, null, null, null, null);
			while(productFavoriteTable.moveToNext()) {
				int serial = productFavoriteTable.getInt(0);
				int listSerial = productFavoriteTable.getInt(1);
				
				ContentValues values = new ContentValues();
				String sku = Product.getSkuFromPreviousSerial(serial);
				values.put(PRODUCT_FAVORITES_COL_SERIAL, sku);
				values.put(PRODUCT_FAVORITES_COL_LIST_SERIAL, listSerial);
				db.insert(PRODUCT_FAVORITES_TABLE_NAME, null, values);
			}
			productFavoriteTable.close();
			db.execSQL("DROP TABLE "+PRODUCT_FAVORITES_TABLE_NAME+"_tmp");
		}
	}
}
