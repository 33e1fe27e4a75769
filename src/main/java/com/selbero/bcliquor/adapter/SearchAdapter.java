package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.bcliquor.R;

/**
 * Base for one section of a merged search result. Each instance adds its own header view to the
 * MergeAdapter when it is constructed.
 */
abstract public class SearchAdapter extends CursorAdapter {
  
	/**
	 * Context
	 */
	protected Context mContext;
	
	/**
	 * MergeAdapter instance
	 */
	protected MergeAdapter mMergeAdapter;
	
	/**
	 * Res Id of the header label
	 */
	private int mHeaderLabelResId;
	
	/**
	 * Label view of the header
	 */
	private TextView mHeaderLabelView;
	
	/**
	 * Constructor
	 *
	 * @param context
	 * @param cursor
	 */
	public SearchAdapter(Context context, Cursor cursor, int flags, MergeAdapter mergeAdapter, int headerLabelResId) {
		super(context, cursor, flags);
		mContext = context;
		mMergeAdapter = mergeAdapter;
		mHeaderLabelResId = headerLabelResId;
		// This runs inside the constructor, before any subclass fields are set. Overrides of
		// getHeaderViewLayoutResId and initHeaderView must not depend on them.
		addHeaderView();
	}

	/**
	 * Init the header view
	 */
	protected void initHeaderView(View view) {
		mHeaderLabelView = (TextView)view.findViewById(R.id.label);
		updateHeaderView();
	}
	
	/**
	 * Get the header layout res id
	 * @return
	 */
	protected int getHeaderViewLayoutResId() {
		return R.layout.search_items_header;
	}
	
	/**
	 * Add the header view to the adapter
	 */
	protected void addHeaderView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// The view is inflated without a parent because MergeAdapter hosts it.
		View headerView = inflater.inflate(getHeaderViewLayoutResId(), null, false);
		initHeaderView(headerView);
		// add this view to the merge adapter
		mMergeAdapter.addView(headerView);
	}
	
	/**
	 * Update the header view label
	 */
	protected void updateHeaderView() {
		// The label resource must be a format string that takes the row count as its argument.
		mHeaderLabelView.setText(mContext.getString(mHeaderLabelResId, getCount()));
	}
	
	/**
	 * Update the headerview label when data set is changed
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// This comes after super so that the header shows the count of the new data.
		updateHeaderView();
	}
	
}
