/*
 * Hosts a pager with one tab per recipe category, labelled through RecipeCategory.getName and in
 * the order of the Type enum. The pager is added only on a fresh start; saved state restores it.
 * It gets the labels and an item count of 20.
 */
package com.selbero.bcliquor;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.TabsPager_F;
import com.selbero.bcliquor.fragment.TasteTabsPager_F;
import com.selbero.bcliquor.model.RecipeCategory;

public class Taste_Activity extends BCLiquor_Activity {
	/**
	 * Passed to the pager under taste_tabs_pager_num_items.
	 */
	private static final int FEATURED_LIST_SIZE = 20; // 20 items

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taste);
		if (!super.requiresInit) {
			if (savedInstanceState == null) {
				FragmentTransaction initialTransaction = getSupportFragmentManager()
						.beginTransaction();
				// prepare tabs by getting labels
				RecipeCategory.Type[] categories = RecipeCategory.Type.values();
				final int categoriesCount = categories.length;
				String[] tabNames = new String[categoriesCount];
				for (int iterator = 0; iterator < categoriesCount; iterator++) {
					RecipeCategory.Type type = categories[iterator];
					// set the name
					tabNames[iterator] = RecipeCategory.getName(this, type);
				}
				// now transact
				TabsPager_F tabsPager = new TasteTabsPager_F();
				Bundle arguments = new Bundle();
				// Same key the stores pager uses for its tab labels.
				arguments.putStringArray("KEY_ARRAY_NAMES", tabNames);
				arguments.putInt("taste_tabs_pager_num_items", FEATURED_LIST_SIZE);
				tabsPager.setArguments(arguments);
				// add
				initialTransaction.add(R.id.stores_tabs, tabsPager);
				// and...
				initialTransaction.commit();
			}
		}
	}

	@Subscribe
	public void finish(Azimov_Activity.FinishActivity event) {
		finish();
	}

	@Override
	protected String getHeaderTitle() {
		return Settings.getString("SEMANTICS_header_title_taste");
	}
}
