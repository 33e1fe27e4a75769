/*
 * Turns a list of SlidingMenuNavigationItem into menu rows. A fresh row is inflated for each
 * position, then filled with the icon from the item's iconResId and the text from its label.
 * ArrayAdapter holds the list, so getItem and the count follow it.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.SlidingMenuNavigationItem;

import java.util.ArrayList;

/**
 * Rows of the sliding menu: the icon and label of each item. Each row also holds a hidden
 * "divider" and "selector" view, which the activity shows for the first and the selected row.
 */
public class SlidingMenuNavigationAdapter extends ArrayAdapter<SlidingMenuNavigationItem> {

	public SlidingMenuNavigationAdapter(Context context, ArrayList<SlidingMenuNavigationItem> items) {
		// getView inflates the layout itself and does not use this layout id.
		super(context, R.layout.sliding_menu_navigation_item, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not reused: a recycled row would carry the divider and selector shown
		// for another position.
		View row = LayoutInflater.from(getContext()).inflate(R.layout.sliding_menu_navigation_item, parent, false);

		// ArrayAdapter reads the item from the list passed to the constructor, at the position the
		// list view asks for.
		SlidingMenuNavigationItem item = getItem(position);
		((ImageView) row.findViewById(R.id.icon)).setImageResource(item.iconResId);
		((TextView) row.findViewById(R.id.label)).setText(item.label);

		return row;
	}
}
