/*
 * Base for database-backed models identified by a serial and a table name. Fields load lazily:
 * accessors call hydrate, which runs the subclass's do_hydrate at most once. getString, getInt and
 * getFloat read a single column from mTABLE_NAME for this serial through Database.getDB(). Query
 * and RowQuery hold SQL and a cursor, and the INSTANCES registry lets relink close every open
 * cursor.
 */
package com.selbero.azimov.model;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;

import java.util.ArrayList;
import java.util.Vector;

public abstract class DataObject {
   
   /**
    * The serial key identifying this object in the database.
    */
   
   public static final String KEY_SERIAL = "serial";

   abstract protected void do_hydrate();

   protected int mSerial;
   protected String mTABLE_NAME;
   boolean mHydrated;

   protected String mPicture_url;
   protected String mPicture_big_url;
   protected String mName;

   /**
    * Marks the object as already hydrated with serial -1, so hydrate never calls do_hydrate for
    * objects built this way.
    */
   DataObject() {
      mHydrated = true;
      mSerial = -1;
   }
   
   /**
    * Leaves mHydrated false, so the first hydrating accessor triggers do_hydrate.
    */
   public DataObject(int serial, String tableName) {
      mSerial = serial;
      mTABLE_NAME = tableName;
   }

   public int serial() {
      return mSerial;
   }

   protected void hydrate() {

      if (!mHydrated) {

         // The flag is set before loading, so accessors called inside do_hydrate do not recurse,
         // and a load that fails is not retried.
         mHydrated = true;
         do_hydrate();
      }
   }
   
   public String name() {
      hydrate();
      return mName;
   }
   
   public String picture_url() {
      hydrate();
      return mPicture_url;
   }

   public Bitmap picture(String url, int priority,
         FileCache.Listener listener) {

      return ImageUtil.loadBitmapFromUrl(
            url, priority, listener);
   }

   /**
    * Without a listener the image is requested at PRIORITY_NONE; the listener overload uses
    * PRIORITY_RESOURCE.
    */
   public Bitmap picture() {
      return picture(picture_url(), HttpQueue.PRIORITY_NONE, null);
   }

   public Bitmap picture(FileCache.Listener listener) {

      return picture(picture_url(), HttpQueue.PRIORITY_RESOURCE, listener);
   }

   public String picture_big_url() {
      hydrate();
      return mPicture_big_url;
   }

   public String getType() {
      return "DataObject";
   }

   protected String getString(String key) {
      return getString(key, null);
   }

   /**
    * Unlike getInt and getFloat, this hydrates first. A null column value is replaced by defValue.
    */
   protected String getString(String key, String defValue) {
      hydrate();

      String value = Database.getDB().getString(mTABLE_NAME, key,
            "serial = ?",
            new String[] { String.valueOf(mSerial) },
            null, null, null, defValue);

      return value != null ? value : defValue;
   }

   protected Integer getInt(String key, Integer defValue) {

      return Database.getDB().getInt(mTABLE_NAME, key,
            "serial = ?",
            new String[] { String.valueOf(mSerial) },
            null, null, null, defValue);
   }

   protected Float getFloat(String key, Float defValue) {

      return Database.getDB().getFloat(mTABLE_NAME, key,
            "serial = ?",
            new String[] { String.valueOf(mSerial) },
            null, null, null, defValue);
   }

   // - - - - - - - - - STATIC HELPERS - - - - - - - - -

   public static void parseStringList(String itemsToParse, ArrayList<String> list) {
      parseStringList(itemsToParse, ",", list);
   }

   /**
    * The delimiter is a regular expression, as String.split uses it. Empty pieces are skipped and
    * items are appended to the existing list. For example, "a,,b" gives a and b. Nothing is added
    * for empty input or for a null delimiter or list.
    */
   public static void parseStringList(String itemsToParse, String delimiter, ArrayList<String> list) {
      if(!TextUtils.isEmpty(itemsToParse) && delimiter != null && list != null) {
         String[] items = itemsToParse.split(delimiter);
         for (String s : items) {
            if(!TextUtils.isEmpty(s)) {
               list.add(s);
            }
         }
      }
   }

   // = = = = = = = = = QUERY = = = = = = = = =

   static class Query {

      /**
       * Every Query registers itself here on construction, so relink() can close every open
       * cursor. A RowQuery leaves when its run ends, since its cursor is then closed.
       */
      static final Vector<Query> INSTANCES = new Vector<Query>();

      static void relink() {

         // Works on a snapshot array, so queries that register or leave during the loop do not
         // disturb the iteration.
         Object[] instances = INSTANCES.toArray();
         int len = instances.length;

         for (int i = 0; i < len; i++) {
            ((Query) instances[i]).reset();
         }
      }

      final String mSql;
      Cursor mCursor;

      Query(String sql) {

         mSql = sql;

         INSTANCES.addElement(this);
      }

      /**
       * Can be called repeatedly; nulling the cursor makes a second call do nothing.
       */
      public final void reset() throws SQLiteException {

         if (mCursor != null) {
            mCursor.close();
            mCursor = null;
         }
      }
   }

   protected static abstract class RowQuery extends Query {
      public RowQuery(String sql) {

         super(sql);
      }

      /**
       * The single bind argument is the object's serial, matching the ?1 placeholder in the SQL.
       */
      private String[] args(DataObject obj) {

         return new String[] {
               Integer.toString(obj.serial())
         };
      }

      public void run(DataObject obj) {

         String signature = signature(obj);

         try {

            // Closes any cursor left from an earlier run before opening a new one.
            reset();

            mCursor = Database.getDB().query(mSql, args(obj));
            // Only the first row is used. With no rows, onRow is not called and the fields keep
            // their previous values.
            if (mCursor.moveToFirst()) {
               onRow(obj, mCursor);
            }

         } catch (Throwable th) {

            // Every error is logged under the signature and swallowed, so a failed hydration
            // leaves the fields unset and does not throw.
            Logger.e(signature, th.toString());

         } finally {

            reset();
            INSTANCES.removeElement(this);
         }
      }

      protected abstract void onRow(DataObject obj, Cursor cursor)
            throws SQLException;

      protected abstract String signature(DataObject obj);
   }
}
