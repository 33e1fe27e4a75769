package com.selbero.azimov.interfaces;

/**
 * Implemented by the activity hosting {@link com.selbero.azimov.fragments.Tabs_F}.
 */
public interface OnTabsChangedListener {

	/**
	 * @param tab the selected tab, starting at 1
	 */
	public void onTabsChanged(int tab);
}
