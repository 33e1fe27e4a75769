/*
 * Lists featured recipes of one category. onAttach reads the recipe type and the item count from
 * the fragment arguments. initDataset fetches the featured recipes, wraps them in
 * TasteListAdapter, styles the list and hands the adapter's scroll listener to it.
 */
package com.selbero.bcliquor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ListView;

import com.selbero.azimov.fragments.AzimovList_F;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.adapter.TasteListAdapter;
import com.selbero.bcliquor.model.Recipe;
import com.selbero.bcliquor.model.RecipeCategory;

import java.util.ArrayList;

public class TasteTabContent_F extends AzimovList_F {

    public static final String ARGS_RECIPE_TYPE = "taste_tab_content_recipe_type";

    private int mType;
    private int mNumItems;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // With no arguments both fields keep 0, the same value getInt gives them for a missing
        // key.
        Bundle args = getArguments();
        if (args != null) {
            mType = args.getInt(ARGS_RECIPE_TYPE, 0);
            mNumItems = args.getInt("taste_tabs_pager_num_items", 0);
        }
    }
    
    @Override
    public void initDataset() {

        Context context = getActivity();
        Resources r = context.getResources();
        
        // RecipeCategory.getType turns mType into a category type before the query, and mNumItems
        // is passed as the count.
        ArrayList<Recipe> data = Recipe.getFeatured(RecipeCategory.getType(mType), mNumItems);
        TasteListAdapter adapter = new TasteListAdapter(context, data);
        
        ListView listView = getListView();
        listView.setAdapter(adapter);
        
        listView.setDivider(
                new ColorDrawable(
                        r.getColor(R.color.divider_medium)));
        listView.setDividerHeight(
                Math.round(
                        r.getDimension(R.dimen.divider_size_thin)));
        listView.setSelector(
                new ColorDrawable(Color.TRANSPARENT));
        // The adapter supplies its own scroll listener, so it is told about scrolling in the list
        // it fills.
        listView.setOnScrollListener(adapter.getOnScrollListener());
        listView.setCacheColorHint(
                r.getColor(R.color.background_light));
    }

}
