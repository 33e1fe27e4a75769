/*
 * Binds each row of the lists cursor to a label and a count, and a tap opens
 * MyCellarListsItemDetails_Activity for that list. newView inflates the row and keeps its two
 * TextViews in a ViewHolder set as the row's tag. bindView reads that tag back, so every row it
 * gets must have come from newView.
 */
package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.bcliquor.BCLiquor_Activity;
import com.selbero.bcliquor.MyCellarListsItemDetails_Activity;
import com.selbero.bcliquor.R;

/**
 * Lists the user's product lists, each with its product count, from the cursor of
 * UserPreferences.getProductFavoritesListQuery (0 _id, 1 name, 2 count). A row opens the list.
 */
public class MyCellarFavoritesListAdapter extends CursorAdapter {

	/**
	 * View holder
	 *
	 */
	private class ViewHolder {
		public TextView labelView;
		public TextView counterView;
	}

	/**
	 * The cursor may be null until the loader delivers one through swapCursor.
	 */
	public MyCellarFavoritesListAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.my_cellar_lists_item, parent, false);
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.labelView = (TextView)v.findViewById(R.id.label);
		viewHolder.counterView = (TextView)v.findViewById(R.id.counter);
		// bindView casts this tag straight back to ViewHolder, so a recycled row keeps its holder
		// and skips findViewById.
		v.setTag(viewHolder);
		return v;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		// Read now and captured by the listener, because the cursor moves on to other rows after
		// binding and cannot be read at click time.
		final int listSerial = cursor.getInt(0);
		ViewHolder viewHolder = (ViewHolder)view.getTag();
		viewHolder.labelView.setText(cursor.getString(1));
		viewHolder.counterView.setText(String.valueOf(cursor.getInt(2)));
		// The listener is replaced on every bind so a reused row opens its own list.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view's context must be a BCLiquor_Activity for this cast to succeed, and a
				// click the activity declines through registerClickable starts nothing.
				if (((BCLiquor_Activity) v.getContext()).registerClickable(v)) {
					Intent intent = new Intent(context, MyCellarListsItemDetails_Activity.class);
					intent.putExtra(MyCellarListsItemDetails_Activity.DATA_KEY_LIST_SERIAL, listSerial);
					context.startActivity(intent);
				}
			}
		});
	}
}
