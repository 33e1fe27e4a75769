/*
 * Represents one perfect_pairing row that loads lazily: the accessors call hydrate() before
 * returning fields that do_hydrate fills through a RowQuery keyed on the object's serial.
 * getIdList is a separate static lookup that returns child serials for a parent_ref, ordered by
 * name.
 */
package com.selbero.bcliquor.model;

import android.database.Cursor;
import android.database.SQLException;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.SqliteDB;

import java.util.ArrayList;

public class WinePairing extends DataObject {
    private static final String TABLE_NAME = "perfect_pairing";

    public WinePairing(int serial) {
        super(serial, TABLE_NAME);
    }

    @Override
    protected void do_hydrate() {
        // Query for the pairing row.
        String sql = "";
        // The selected column positions 0-2 must match the indexes read in onRow. ?1 is SQLite's
        // first numbered parameter.
        sql += "SELECT ";
        sql += "    name, parent_ref, detail_ref ";
        sql += "FROM " + TABLE_NAME + " ";
        sql += "WHERE ";
        sql += "    serial = ?1";

        // Run query.
        new RowQuery(sql) {
            public String signature(DataObject obj) {
                // Produces a label such as "hydrate( 12 )" from the object's serial.
                return new StringBuffer("hydrate( ").append(obj.serial()).append(" )").toString();
            }

            public void onRow(DataObject obj, Cursor row) throws SQLException {
                WinePairing wine = (WinePairing) obj;

                wine.mName = SqliteDB.string(row, 0, null);

                // The parent and detail serials are read with safe_int.
                wine.mParentSerial = SqliteDB.safe_int(row, 1);
                wine.mDetailSerial = SqliteDB.safe_int(row, 2);
            }
        }.run(this);
    } // do_hydrate

    public int parent_serial() {
        hydrate();
        return mParentSerial;
    }

    public int detail_serial() {
        hydrate();
        return mDetailSerial;
    }

    private int mParentSerial;
    private int mDetailSerial;

    /**
     * Returns an empty list when Database.getDB() returns null or no row has that parent_ref. Only
     * column 0 is read; a row whose read throws is skipped after its stack trace is printed.
     */
    public static ArrayList<Integer> getIdList(int parentId) {

        ArrayList<Integer> pairingArray = new ArrayList<Integer>();

        String sql = "";
        sql += "SELECT serial, name FROM " + TABLE_NAME + " ";
        sql += "WHERE ";
        sql += "    parent_ref = " + parentId + " ";
        sql += "ORDER BY ";
        sql += "    name ";
        SqliteDB db = Database.getDB();
        if (db != null) {
            Cursor cursor = db.query(sql);
            while (cursor.moveToNext()) {
                try {
                    pairingArray.add(cursor.getInt(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            cursor.close();
        }
        return pairingArray;
    }
}
