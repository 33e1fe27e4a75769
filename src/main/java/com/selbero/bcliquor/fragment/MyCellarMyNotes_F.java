package com.selbero.bcliquor.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.fragments.AzimovList_F;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.adapter.ProductListCursorAdapter;
import com.selbero.bcliquor.model.Product;
import com.selbero.bcliquor.model.UserPreferences;

/**
 * Notes tab: products whose serial appears in the user's note serials, sorted by name.
 */
public class MyCellarMyNotes_F extends AzimovList_F implements LoaderManager.LoaderCallbacks<Cursor> {

    /* UI components */
    private ProductListCursorAdapter mCursorAdapter;


    /* loader IDs */
    private final int LOADER = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_my_cellar_my_notes,
                container, false);
    }




    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {


        /* define the cursor adapter */
        mCursorAdapter = new ProductListCursorAdapter(getActivity(), null);

		/* assign the adapter */
        setListAdapter(mCursorAdapter);

        /* rest of the method is standard Android init */
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Restarts rather than inits, so every call runs the query again with the current serial list.
     */
    @Override
    protected void initDataset() {
        // initialize the cursor loader for the product serials
        getLoaderManager().restartLoader(LOADER, null, this);

    }


    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        SqlCursorLoader cursorLoader = null;
        // get the correct cursor loader based on the id
        switch (loaderId) {
            // The serial CSV text is placed as-is inside IN (...), so it must already be a valid
            // SQL value list; no selection arguments are bound.
            case LOADER:

                // get the query string
                String query =	Product.getProductListBaseQuery(getActivity()) +
                        " WHERE et.serial IN ("+UserPreferences.getNotesSerialsCSV(getActivity())+")" +
                        " ORDER BY et.name";
                // The loader queries the app's SQLite database directly.
                cursorLoader = new SqlCursorLoader(
                        getActivity(),
                        Database.getDB().get_sqlite_database(),
                        query,
                        null); // no selection arguments
                break;
            default:
                // did not find the correct loader id, return null;
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // update the adapter
        mCursorAdapter.swapCursor(data);
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

}
