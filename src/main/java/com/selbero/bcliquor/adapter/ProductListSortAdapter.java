/*
 * Shows the given labels in a spinner using the platform's simple item layout and its drop-down
 * layout; the selected position indexes the labels array.
 */
package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter of the product list sort options; positions follow the labels given.
 */
public class ProductListSortAdapter extends ArrayAdapter<String> {

	public ProductListSortAdapter(Context context, String[] labels) {
		super(context, android.R.layout.simple_spinner_item, labels);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
