package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.model.Store;

import java.util.HashMap;

/**
 * Cursor adapter for the store section of the merged search list, keeping one Store object per id.
 */
public class SearchStoresAdapter extends SearchAdapter {

    // cache of the store objects by id
    private HashMap<Integer, Store> mStoreMap = new HashMap<>();


    public SearchStoresAdapter(Context context, Cursor c, int flags, MergeAdapter mergeAdapter) {
        super(context, c, flags, mergeAdapter,R.string.search_header_stores);

    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // get the store for the item
        getStore(cursor);

        // this is a list item view
        return Store.getNewListItemView(context, parent);

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // get the store from this cursor
        Store store = getStore(cursor);

        // Stores get no scroll-dependent thumbnail handling here, unlike the recipe section.
        store.bindListItemView(context,view,null,true);


    }


    /**
     * Return a cached or new store object
     */
    public Store getStore(Cursor cursor) {

        // Column 0 of the cursor is read as the store id and is the cache key.
        int storeId = cursor.getInt(0);
        Store store;
        // A store seen before reuses its object, so state set on it earlier is kept.
        if (mStoreMap.containsKey(storeId)) {
            store = mStoreMap.get(storeId);
        } else {
            store = new Store(storeId);
            mStoreMap.put(storeId, store);
        }

        return store;
    }


}
