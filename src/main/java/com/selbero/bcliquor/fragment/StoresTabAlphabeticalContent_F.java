/*
 * Shows every store in one list backed by StoresAlphabeticalAdapter. The fragment inflates its
 * layout, and initDataset attaches the adapter and styles the list.
 */
package com.selbero.bcliquor.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selbero.azimov.fragments.AzimovList_F;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.adapter.StoresAlphabeticalAdapter;

public class StoresTabAlphabeticalContent_F extends AzimovList_F {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stores_alphabetical, container, false);
    }
    
    @Override
    protected void initDataset() {
        
        Context context = getActivity();
        Resources r = context.getResources();
        
        ListView listView = getListView();
        listView.setAdapter(new StoresAlphabeticalAdapter(getActivity()));
        
        // Dividers use the medium divider color. getDimension returns a float pixel size, and it
        // is rounded because setDividerHeight takes an int, so 1.5 becomes 2.
        listView.setDivider(
                new ColorDrawable(
                        r.getColor(R.color.divider_medium)));
        listView.setDividerHeight(
                Math.round(
                        r.getDimension(R.dimen.divider_size_thin)));
        // A transparent selector means tapped rows show no highlight, and the cache color hint
        // matches the light background.
        listView.setSelector(
                new ColorDrawable(Color.TRANSPARENT));
        listView.setCacheColorHint(
                r.getColor(R.color.background_light));
    }

}
