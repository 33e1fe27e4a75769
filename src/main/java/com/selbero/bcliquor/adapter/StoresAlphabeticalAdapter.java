package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selbero.bcliquor.model.Store;

import java.util.ArrayList;

/**
 * Lists every store by name; each row is drawn by its store.
 */
public class StoresAlphabeticalAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Store> mStores;

    public StoresAlphabeticalAdapter(Context context) {
        mContext = context;
        // Category 0 selects every venue, ordered by name.
        mStores = Store.getStores(0);
    }

    @Override
    public int getCount() {
        return mStores.size();
    }

    @Override
    public Object getItem(int position) {
        return mStores.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mStores.get(position).getListItemView(mContext, convertView, parent);
    }
}
