/*
 * Creates each tab's TasteTabContent_F with a copy of this pager's arguments plus the recipe
 * category type id for that tab's position.
 */
package com.selbero.bcliquor.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selbero.azimov.fragments.TabsPager_F;
import com.selbero.bcliquor.model.RecipeCategory;

public class TasteTabsPager_F extends TabsPager_F {

	public static final String ARGS_NUM_ITEMS = "taste_tabs_pager_num_items";

	@Override
	protected Fragment getCustomFragmentInstance(int position) {
		// The tab position is used as the enum ordinal, so tab order follows RecipeCategory.Type's
		// declaration order.
		RecipeCategory.Type type = RecipeCategory.Type.values()[position];
		Bundle args = new Bundle(getArguments());
		args.putInt("taste_tab_content_recipe_type", RecipeCategory.getTypeId(type));

		Fragment ttc = new TasteTabContent_F();
		ttc.setArguments(args);

		return ttc;
	}

}
