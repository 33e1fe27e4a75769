/*
 * Hosts a pager of store tabs, in the order DISTANCE, MAP, ALPHABETICAL. On first creation it
 * turns each Tab into a string label and adds a StoresTabsPager_F, passing the labels under
 * KEY_ARRAY_NAMES. When saved state exists it adds nothing, since the fragment manager brings the
 * pager back. A search action is added to the action bar, and a bus event closes the screen.
 */
package com.selbero.bcliquor;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.TabsPager_F;
import com.selbero.bcliquor.fragment.StoresTabsPager_F;

public class Stores_Activity extends BCLiquor_Activity {
	/**
	 * Declaration order fixes the order of the tab labels; a new constant also needs a case in
	 * onCreate's switch, or getString gets resource id 0.
	 */
	public static enum Tab {
		DISTANCE, MAP, ALPHABETICAL
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stores);
		if (!super.requiresInit) {
			// Adding the pager only on a fresh start keeps a restored pager from being added a
			// second time.
			if (savedInstanceState == null) {
				FragmentTransaction initialTransaction = getSupportFragmentManager()
						.beginTransaction();
				// prepare tabs by getting labels
				Tab[] tabs = Tab.values();
				final int tabsCount = tabs.length;
				String[] tabNames = new String[tabsCount];
				for (int iterator = 0; iterator < tabsCount; iterator++) {
					Tab tab = tabs[iterator];
					int resourceId = 0;
					// set the resource for the corresponding tab
					switch (tab) {
					case DISTANCE:
						resourceId = R.string.stores_tab_distance;
						break;
					case MAP:
						resourceId = R.string.stores_tab_map;
						break;
					case ALPHABETICAL:
						resourceId = R.string.stores_tab_alphabetical;
						break;
					}
					// set the name
					tabNames[iterator] = getString(resourceId);
				}
				// now transact
				Bundle arguments = new Bundle();
				// The pager fragment reads the labels back under this key.
				arguments.putStringArray("KEY_ARRAY_NAMES", tabNames);
				// a pager
				TabsPager_F fragment = new StoresTabsPager_F();
				fragment.setArguments(arguments);
				initialTransaction.add(R.id.stores_tabs, fragment);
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
		return Settings.getString("SEMANTICS_header_title_stores");
	}

	@Override
	protected boolean addActionBarSherlockMenu(Menu menu) {
		// add search
		MenuItem search = menu.add(R.string.header_button_label_search);
		search.setIcon(R.drawable.search_icon_light);
		search.setOnMenuItemClickListener(getOnSearchMenuItemClickListener());
		search.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
}
