/*
 * Fills each row through the superclass, sets its check state from the shared SparseBooleanArray
 * and attaches one listener that all rows share. The listener finds the row's position through its
 * tag, so getView must set that tag before any tap.
 */
package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/**
 * Checklist of the product list names. Row i is ticked when selection.get(i) is true, and a tap
 * writes the new state back into that same SparseBooleanArray, which the caller reads on OK.
 */
public class ProductListsAdapter extends ArrayAdapter<String> {

	/**
	 * Keyed by position in the list names.
	 */
	private SparseBooleanArray mSelection;

	/**
	 * Toggles the tapped row. The row's tag is its position.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CheckedTextView row = (CheckedTextView) v;
			row.toggle();
			mSelection.put((Integer) row.getTag(), row.isChecked());
		}
	};

	public ProductListsAdapter(Context context, ArrayList<String> listNames, SparseBooleanArray selection) {
		super(context, android.R.layout.simple_list_item_multiple_choice, listNames);
		// The reference is kept, not copied, so every toggle is visible to the caller that passed
		// it in.
		mSelection = selection;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is a CheckedTextView, which the superclass fills with the list name.
		CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
		// SparseBooleanArray.get returns false for a position never stored, so an empty selection
		// shows every row unticked.
		row.setChecked(mSelection.get(position));
		// The tag is reset on every call because a recycled row may last have stood at another
		// position.
		row.setTag(position);
		row.setOnClickListener(mOnClickListener);
		return row;
	}
}
