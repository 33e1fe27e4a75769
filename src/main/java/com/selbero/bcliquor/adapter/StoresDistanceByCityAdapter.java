/*
 * Shows one row per data item, each a Pair of a StoreCategory and an Integer; the category builds
 * its own row view from that integer.
 */
package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.bcliquor.model.StoreCategory;

import java.util.ArrayList;

public class StoresDistanceByCityAdapter extends StoresDistanceAdapter {



    public StoresDistanceByCityAdapter(Context context, MergeAdapter mergeAdapter, int headerLabelResId, ArrayList<Object> data){
        super(context, mergeAdapter, headerLabelResId,data);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // get the item (a pair object)
        Pair<StoreCategory, Integer> pair = (Pair<StoreCategory, Integer>) getItem(position);

        // convertView is passed through so the category can reuse a recycled row.
        return pair.first.getListItemView(mContext,convertView,parent,pair.second);
    }



}
