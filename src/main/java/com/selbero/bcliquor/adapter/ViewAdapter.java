package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.model.Database;
import com.selbero.azimov.view.RowAdapter;

/**
 * Adapter to manage the layout view used to show the content
 */
public class ViewAdapter extends RowAdapter {


    /**
     * newView returns this same view for every row.
     */
    private View mLayoutView;

    /**
     * The one-row cursor makes the adapter show exactly one row. The view is stored before the
     * swap so that newView returns it.
     */
    public void setLayoutView(View layoutView) {
        mLayoutView = layoutView;
        // call the cursor refresh
        Cursor cursor = Database.getDB().query("SELECT 1 AS _id WHERE 1");
        changeCursor(cursor);
    }

    /**
     * The cursor matches no rows, so the layout row disappears.
     */
    public void hideLayout() {
        // call the cursor refresh with 0 results
        Cursor cursor = Database.getDB().query("SELECT 1 AS _id WHERE 0");
        changeCursor(cursor);
    }

    /**
     * Starts empty, so nothing shows until setLayoutView is called.
     */
    public ViewAdapter(Context context) {
        // initialize the parent adapter with a cursor object
        super(context, Database.getDB().query("SELECT 1 AS _id WHERE 0"));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return mLayoutView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        //  nothing to do here
    }
}
