/*
 * Caches views in a SparseArray keyed by id, so each row finds its views once and reads them back
 * later by getView.
 */
package com.selbero.azimov.view;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches the views of a row by id, so binding code can look them up without findViewById.
 */
public class ViewHolder {

	private final SparseArray<View> mViews = new SparseArray<View>();

	/**
	 * A later view with the same id replaces the earlier one.
	 */
	public void put(int id, View view) {
		mViews.put(id, view);
	}

	/**
	 * @return the view cached under id, or null when none was put
	 */
	public View getView(int id) {
		return mViews.get(id);
	}
}
