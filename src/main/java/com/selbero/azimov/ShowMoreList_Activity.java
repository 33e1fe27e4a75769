/*
 * Shows a list in one of two modes, chosen by the intent that started it. launchArrayList passes
 * an array of LineBarItem parcelables, which are shown at once through a LineBarAdapter.
 * launchCursorList passes SQL, selection arguments and a ShowMoreCursorAdapter subclass. That
 * subclass is built by reflection in expanded mode, and loader 0 runs the query through
 * SqlCursorLoader. The callbacks swap each new cursor into the adapter. The launch methods and
 * createAdapter share only the intent extras and the static adapter class.
 */
package com.selbero.azimov;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selbero.azimov.adapter.LineBarAdapter;
import com.selbero.azimov.adapter.ShowMoreCursorAdapter;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.SqlCursorLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * An Activity for showing a bunch of items
 */
public class ShowMoreList_Activity extends Azimov_Activity
                                   implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = ShowMoreList_Activity.class.getSimpleName();

    /**
     * Intent extra keys written by the two launch methods and read back by createAdapter and
     * onCreateLoader, so both sides must use the same constants.
     */
    private static final String EXTRA_ITEMS = "items";
    private static final String EXTRA_SQL = "mSql";
    private static final String EXTRA_SELECTION_ARGS = "selectionArgs";
    private static final String EXTRA_ADAPTER_CLASS = "adapterClass";

    private ListView mListView;
    private ListAdapter mAdapter;
    /**
     * Static so launchCursorList can hand it to the new activity. It holds only within the same
     * process, and the latest launch overwrites it, so createAdapter takes it again from the
     * intent, which a restarted process restores.
     */
    private static Class<? extends ShowMoreCursorAdapter> sAdapterClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(R.style.Theme_AzimovTheme_Light);

        setContentView(R.layout.show_more_list);

        mListView = (ListView) findViewById(android.R.id.list);
        // A transparent cache color hint lets the list background show through while scrolling
        // instead of a solid fill.
        mListView.setCacheColorHint(Color.TRANSPARENT);
        // mAdapter is kept because the loader callbacks cast it to CursorAdapter, and that cast
        // only succeeds on the cursor path.
        mAdapter = createAdapter();
        mListView.setAdapter(mAdapter);
    }

    private ListAdapter createAdapter() {
        LineBarAdapter lineBarAdapter = null;
        ListAdapter adapter = null;

        // If the intent carries items, the array path is taken even when an adapter class is also
        // present, and no loader is started.
        Parcelable[] items = getIntent().getParcelableArrayExtra(EXTRA_ITEMS);
        // Overwrites the static with the class stored in this activity's own intent, so a later
        // launch cannot change the adapter chosen here.
        sAdapterClass = (Class<? extends ShowMoreCursorAdapter>) getIntent().getSerializableExtra(EXTRA_ADAPTER_CLASS);
        if (items != null) {
            // Generic approach
            adapter = lineBarAdapter = new LineBarAdapter();

            // Convert Parcelable array into ArrayList<LineBarItem>
            ArrayList<LineBarAdapter.LineBarItem> itemList = new ArrayList<LineBarAdapter.LineBarItem>();
            // Every element must be a LineBarItem; any other Parcelable throws ClassCastException
            // here.
            for (Parcelable i : items) {
                itemList.add((LineBarAdapter.LineBarItem)i);
            }
            lineBarAdapter.setItems(itemList);
        } else if (sAdapterClass != null) {
            // Specific approach: use defined adapter
            try {
                // getConstructor finds only a public constructor taking exactly one Context;
                // without one, NoSuchMethodException is logged below.
                Constructor<? extends ShowMoreCursorAdapter> ctor
                    = sAdapterClass.getConstructor(Context.class);
                adapter = ctor.newInstance(this);
                ((ShowMoreCursorAdapter)adapter).setExpanded(true);
            } catch (NoSuchMethodException e) {
                Log.e(LOG_TAG, "failed to create adapter", e);
            } catch (InvocationTargetException e) {
                Log.e(LOG_TAG, "failed to create adapter", e);
            } catch (InstantiationException e) {
                Log.e(LOG_TAG, "failed to create adapter", e);
            } catch (IllegalAccessException e) {
                Log.e(LOG_TAG, "failed to create adapter", e);
            }

            // Each of the four reflection failures is only logged and leaves adapter null, so this
            // check turns them into a hard failure.
            if (adapter == null) {
                throw new IllegalStateException("adapter=null");
            }
            // Loader id 0 with null args: onCreateLoader takes the SQL and arguments from the
            // intent, not from a bundle.
            getSupportLoaderManager().initLoader(0, null, this);
        } else {
            // Reached when the activity was started without either launch method's extras.
            throw new IllegalStateException("wrong intent argument: itmes=null, sAdapterClasss=null");
        }
            
        return adapter;
    }

    public static void launchArrayList(Context context,
                                       List<LineBarAdapter.LineBarItem> items) {
        Intent intent = new Intent(context, ShowMoreList_Activity.class);
        // The array becomes a Parcelable array extra, which createAdapter reads back and casts
        // item by item.
        intent.putExtra(EXTRA_ITEMS,
                        items.toArray(new LineBarAdapter.LineBarItem[0]));

        context.startActivity(intent);
    }

    public static void launchCursorList(Context context,
                                        String sql,
                                        String[] selectionArgs,
                                        Class<? extends ShowMoreCursorAdapter> adapterClass) {
        Intent intent = new Intent(context, ShowMoreList_Activity.class);
        intent.putExtra(EXTRA_SQL, sql);
        intent.putExtra(EXTRA_SELECTION_ARGS, selectionArgs);
        // Class is Serializable, so the adapter class travels as a serializable extra and survives
        // process restarts, unlike the static.
        intent.putExtra(EXTRA_ADAPTER_CLASS, adapterClass);
        // Ugly but fast solution
        sAdapterClass = adapterClass;

        context.startActivity(intent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sql = getIntent().getStringExtra(EXTRA_SQL);
        String[] selectionArgs = getIntent().getStringArrayExtra(EXTRA_SELECTION_ARGS);

        // The query runs on the app's shared SQLite database with the SQL and arguments stored by
        // launchCursorList.
        return new SqlCursorLoader(this, Database.getDB().get_sqlite_database(), sql, selectionArgs);
    }

    /**
     * swapCursor does not close the previous cursor; the loader keeps ownership of the cursors it
     * delivers.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ((CursorAdapter)mAdapter).swapCursor(cursor);
    }

    /**
     * Drops the adapter's reference before the loader releases its cursor, so the list never reads
     * a closed cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((CursorAdapter)mAdapter).swapCursor(null);
    }

}
