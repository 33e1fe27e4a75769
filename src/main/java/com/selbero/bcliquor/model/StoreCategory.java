/*
 * Models one row of venue_category and loads it lazily: the name and GPS accessors call hydrate,
 * which runs the query in do_hydrate for this serial. getStoreCategoryCounts lists every category
 * with its store count in one query. getListItemView turns each category and count into a row that
 * opens StoreList_Activity for that category. getLastStoreCategory reads the stored category
 * filter from Prefs.
 */
package com.selbero.bcliquor.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.bcliquor.BCLiquor_Activity;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.StoreList_Activity;

import java.util.ArrayList;

/**
 * A store category (a city), referenced by venue.venue_category_ref.
 */
public class StoreCategory extends DataObject {

    /** Table name */
    public static final String        TABLE_NAME                       = "venue_category";

    /** Prefs key of the store category the stores are filtered by; 0 (or no value) means all stores. */
    private static final String       PREF_KEY_LAST_STORE_CATEGORY     = "lastStoreCategory";

    /**
     * Held as Double objects, so the accessors may return null and callers should check before
     * unboxing.
     */
    private Double                    mGPSLatitude;
    private Double                    mGPSLongitude;

    public StoreCategory(int serial) {
        super(serial, StoreCategory.TABLE_NAME);
    }

    protected void do_hydrate() {

        String sql = "";
        sql += "SELECT ";
        sql += "    name, gps_latitude, gps_longitude ";
        sql += "FROM venue_category ";
        sql += "WHERE ";
        sql += "    serial = ?1";

        new RowQuery(sql) {

            @Override
            public String signature(DataObject obj) {
                // For serial 3 this returns "hydrate( 3 )".
                return new StringBuffer("hydrate( ")
                        .append(obj.serial())
                        .append(" )")
                        .toString();
            }

            @Override
            public void onRow(DataObject obj, Cursor row)
                    throws SQLException {

                // Column indices follow the SELECT list order.
                StoreCategory category = (StoreCategory) obj;

                category.mName = SqliteDB.string(row, 0, null);
                category.mGPSLatitude = SqliteDB.doubleObj(row, 1);
                category.mGPSLongitude = SqliteDB.doubleObj(row, 2);
            }
        }.run(this);
    }

    public Double gps_latitude() {
        hydrate();
        return mGPSLatitude;
    }

    public Double gps_longitude() {
        hydrate();
        return mGPSLongitude;
    }

    /**
     * The city row: the name and the store count. A click opens the stores of this category.
     */
    public View getListItemView(Context context, View convertView, ViewGroup parent, Integer storeCount) {
        // Only a missing convertView is inflated and a recycled row is filled again in place;
        // storeCount is an Integer, so String.valueOf takes its Object overload and a null count
        // shows as the text "null".
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.store_category_list_item, parent, false);
        }

        ((TextView) convertView.findViewById(R.id.label)).setText(name());
        ((TextView) convertView.findViewById(R.id.counter)).setText(String.valueOf(storeCount));

        // The listener is replaced on every call so a recycled row opens this category and not the
        // one it showed before.
        convertView.setOnClickListener(getStoreCategoryOnClickListener(context, name(), serial()));

        return convertView;
    }

    /**
     * Static and capturing only the name and serial, so the listener keeps no StoreCategory alive.
     */
    private static View.OnClickListener getStoreCategoryOnClickListener(final Context context, final String categoryName, final int categorySerial) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // registerClickable decides whether this click is handled at all.
                if (((BCLiquor_Activity) v.getContext()).registerClickable(v)) {
                    // Tracked only for clicks the activity accepts, and before the activity
                    // starts.
                    AnalyticsUtils.getInstance(context).trackEvent("List", "Store Category List Item", categoryName, categorySerial);

                    Intent intent = new Intent(context, StoreList_Activity.class);
                    // The category serial is put under the key "serial".
                    intent.putExtra("serial", categorySerial);
                    context.startActivity(intent);
                }
            }
        };
    }

    /**
     * Every store category with the number of stores that reference it (0 for none), by name.
     * The StoreCategory objects carry only their serial until an accessor is called.
     */
    public static ArrayList<Pair<StoreCategory, Integer>> getStoreCategoryCounts() {
        ArrayList<Pair<StoreCategory, Integer>> items = new ArrayList<Pair<StoreCategory, Integer>>();

        String sql = "";
        // COUNT(v.serial) counts only matched venues, so with the LEFT JOIN a category with no
        // stores still appears, with 0 rather than 1.
        sql += "SELECT vc.serial, COUNT(v.serial) ";
        sql += "FROM venue_category AS vc LEFT JOIN venue AS v ON v.venue_category_ref = vc.serial ";
        sql += "GROUP BY vc.serial ";
        // Ordering by name next to GROUP BY vc.serial is sound because each group holds one
        // venue_category row and so one name.
        sql += "ORDER BY vc.name ASC ";

        Cursor cursor = Database.getDB().query(sql);
        while (cursor.moveToNext()) {
            // Column 0 is the category serial and column 1 its count, which is autoboxed into the
            // Pair.
            items.add(Pair.create(new StoreCategory(cursor.getInt(0)), cursor.getInt(1)));
        }
        cursor.close();

        return items;
    }

    /**
     * The stored store category the store lists are limited to; 0 when none is stored, which means
     * all stores.
     */
    public static int getLastStoreCategory(Context context) {
        return Prefs.getInstance(context).get(PREF_KEY_LAST_STORE_CATEGORY, 0);
    }
}
