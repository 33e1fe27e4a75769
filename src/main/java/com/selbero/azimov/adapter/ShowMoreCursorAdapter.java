package com.selbero.azimov.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.ShowMoreList_Activity;
import com.selbero.azimov.util.ViewWalker;
import com.selbero.azimov.view.ViewHolder;

/**
 * A base {@link CursorAdapter} that can be used to allows caller to override
 * the construction of the rows. The logic of
 * 'ShouldShowMore' is implemented in this class. If number of items are less
 * than {@link #mMaxCountWhenCollapsed}, the list will display all available
 * items and with no More button. Otherwise, the list will have more button and
 * will display exactly {@link #mMaxCountWhenCollapsed} items. Once a user
 * expands the mflag will be turned up so the list will expand. You can specify
 * your own strings with {@link #mShowMoreText}
 */
public abstract class ShowMoreCursorAdapter extends ResourceCursorAdapter {

	/**
	 * default limit
	 */
	public int mMaxCountWhenCollapsed = 3;

	/**
	 * the limit to increment for show more
	 */
	public int mIncrementalShowMore = 5;

	private int mLayoutResId;
	private boolean mExpanded;

	/**
	 * optional SQL statement
	 */
	private String mSql;
	/**
	 * optional selection args
	 */
	private String[] mSelectionArgs;

	/**
	 * The default theme
	 */
	private String mTheme;

	/**
	 * The text to show for ShowMore
	 */
	public String mShowMoreText;

	/**
	 * constructor
	 * 
	 * @param context
	 * @param layoutResId
	 */
	public ShowMoreCursorAdapter(Context context, int layoutResId) {
		// Starts with no cursor, so no show-more row appears until a cursor is swapped in.
		super(context, layoutResId, null, true);
		mLayoutResId = layoutResId;

		// by default we have no sql
		mSql = null;
		mExpanded = false;
	}

	/**
	 * constructor
	 * 
	 * @param context
	 * @param sql
	 * @param c
	 * @param autoRequery
	 */
	public ShowMoreCursorAdapter(Context context, String sql, Cursor c, boolean autoRequery) {
		super(context, R.layout.row_2lines, c, autoRequery);
		mLayoutResId = R.layout.row_2lines;
		mSql = sql;
		mExpanded = false;
	}

	/**
	 * @param expanded
	 *            the mflag for expanded (default is false)
	 */
	public void setExpanded(boolean expanded) {
		mExpanded = expanded;
	}

	/**
	 * @param selectionArgs
	 *            SQL selection Args that are used in case mSql is provided
	 */
	public void setSelectionArgs(String[] selectionArgs) {
		mSelectionArgs = selectionArgs;
	}

	/**
	 * Override of {@link ResourceCursorAdapter#newView(Context, Cursor, ViewGroup)}
	 * sets up for optimization of views by preloading the views to avoid findbyid calls
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);
		final ViewHolder viewHolder = new ViewHolder();
		view.setTag(viewHolder);
		// Tags the layout id so getView can reject recycled views that are not this row layout,
		// such as the show-more button.
		view.setTag(R.id.tag_layout_id, mLayoutResId);

		// Caches every descendant view by id, so binding code can look views up without
		// findViewById.
		new ViewWalker().walk(view, new ViewWalker.ViewVisitor() {

			@Override
			public void visit(View v) {
				viewHolder.put(v.getId(), v);
			}

		});

		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = null;

		// The row just after the collapsed limit is the button. Example: 10 rows with a limit of 3
		// gives getCount 4, with positions 0–2 as data and 3 as the button.
		if (isShowMoreVisible() && position == mMaxCountWhenCollapsed) {
			Context context = parent.getContext();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.fragment_show_more_button, parent, false);

			// set the text
			TextView textView = (TextView) row.findViewById(R.id.label);
			textView.setText(getShowMoreText(context));

			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Each click takes one of three steps. With SQL and more than 10 rows, it
					// opens the full list screen. Otherwise it raises the limit by the increment
					// while more rows remain. Otherwise it expands fully. Example: 10 rows, limit
					// 3, increment 5: the first click sets the limit to 8, since 10 > 8. The
					// second click expands, since 10 > 13 is false.
					int count = mCursor.getCount();

					// if we have a SQL statement (and the number of items
					// is greater than 10), we should launch the
					// {@link ShowMoreList_Activity} that will take care
					// of launching the list
					if (mSql != null && count > 10) {
						ShowMoreList_Activity.launchCursorList(v.getContext(), mSql,
								mSelectionArgs, ShowMoreCursorAdapter.this.getClass());
					}

					// if the the items that are visible is less than
					// the size, increment for the next time
					else if (count > mMaxCountWhenCollapsed + mIncrementalShowMore) {
						mMaxCountWhenCollapsed = mMaxCountWhenCollapsed + mIncrementalShowMore;
						notifyDataSetChanged();
					} else {
						mExpanded = true;
						notifyDataSetChanged();
					}
				};
			});

			ImageView image = (ImageView) row.findViewById(R.id.icon);
			image.setImageResource(R.drawable.show_more_icon);
		} else {
			// The button row carries no tag_layout_id, so it is never rebound as a data row.
			if (convertView != null
					&& !Integer.valueOf(mLayoutResId).equals(convertView.getTag(R.id.tag_layout_id))) {

				// We are getting a view that was previously inflated from a
				// different layout - lets throw it away!
				convertView = null;
			}

			row = super.getView(position, convertView, parent);
		}

		return row;
	}

	private String getShowMoreText(Context context) {
		// Shows the hidden row count. Example: 10 rows with a limit of 3 gives 7.
		return mShowMoreText != null ? mShowMoreText : context.getString(R.string.show_more_items,
				getCursor().getCount() - mMaxCountWhenCollapsed);
	}

	public int getCount() {
		// One extra slot for the button when collapsed; otherwise every cursor row.
		return isShowMoreVisible() ? mMaxCountWhenCollapsed + 1 : super.getCount();
	}

	private boolean isShowMoreVisible() {
		Cursor cursor = getCursor();
		// A null cursor, or one with no more rows than the limit, shows no button.
		return !mExpanded && cursor != null && mMaxCountWhenCollapsed < cursor.getCount();
	}

}
