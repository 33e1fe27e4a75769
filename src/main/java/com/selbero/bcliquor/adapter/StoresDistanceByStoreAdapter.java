/*
 * Shows each data item as a Store row; the header and count come from StoresDistanceAdapter, and
 * the Store builds or recycles its own view through convertView.
 */
package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.bcliquor.model.Store;

import java.util.ArrayList;

public class StoresDistanceByStoreAdapter extends StoresDistanceAdapter {



    public StoresDistanceByStoreAdapter(Context context, MergeAdapter mergeAdapter, int headerLabelResId, ArrayList<Object> data){
        super(context, mergeAdapter, headerLabelResId,data);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // get the store
        Store store = (Store) getItem(position);


        return store.getListItemView(mContext, convertView, parent);
    }



}
