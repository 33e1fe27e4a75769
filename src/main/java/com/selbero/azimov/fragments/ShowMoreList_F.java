/*
 * Shows a list whose rows are added by the hosting activity through ShowMoreListAdapter.
 * initializeList adds the first getCollapseSize() items. Each show-more press adds up to mShowSize
 * more, and a press once everything is shown removes all rows after the collapsed ones. The cached
 * content height inherited from ShowMore_F holds the index of the last shown item.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class ShowMoreList_F extends ShowMore_F {

	public static final String ARGS_SHOW_SIZE = "show_more_list_show_size";
	public static final String ARGS_MANUAL_INITIALIZATION = "show_more_list_manual_initialization";

	private int mShowSize;
	private boolean mManualInitialization;
	private ShowMoreListAdapter mAdapter;
	private boolean mInitialized;

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			mShowSize = args.getInt(ARGS_SHOW_SIZE, 0);
			mManualInitialization = args.getBoolean(ARGS_MANUAL_INITIALIZATION, false);
			// The adapter is set only when the activity implements the interface; otherwise
			// initializeList and performShowMore do nothing.
			if (getActivity() instanceof ShowMoreListAdapter) {
				mAdapter = (ShowMoreListAdapter) getActivity();
			}
			// With manual initialization the caller must call initializeList later; mInitialized
			// makes any repeat call a no-op.
			if (!mManualInitialization) {
				initializeList();
			}
		}
	}

	public void initializeList() {

		if (mAdapter != null && !mInitialized) {

			int numAdded = mAdapter.addShowMoreListItems(getContentId(), getContentView(), 0, getCollapseSize());

			// Stores the last shown index: with a collapse size of 3 and 3 rows added, this stores
			// 2.
			setCachedContentHeight(numAdded - 1);
			setShowingMore(false);
			// There is more to show only when the total exceeds the rows just added.
			setHasMore(mAdapter.getShowMoreListSize(getContentId()) > numAdded ? true : false);
			showButton(hasMore());
			updateButtonContent();
		
			mInitialized = true;
		}
	}

	@Override
	protected ViewTreeObserver.OnGlobalLayoutListener getOnGlobalLayoutListener() {
		// Layout is drawn dynamically on demand
		return null;
	}

	@Override
	protected void updateLayoutHeight() {
		// Layout height is dynamic
	}

	@Override
	public ViewGroup getContentView() {
		return (ViewGroup) super.getContentView();
	}		
	
	public boolean isManualInitializationEnabled() {
		return mManualInitialization;
	}
	
	@Override
	protected void performShowMore() {
		if (mAdapter != null) {

			// Get the next index
			int pos = getCachedContentHeight() + 1;

			// Are we showing more and no more are available?
			if (isShowingMore() && !hasMore()) {
				// Collapse list
				getContentView().removeViews(getCollapseSize(),
						mAdapter.getShowMoreListSize(getContentId()) - getCollapseSize());
				// After pos++ this gives exactly the collapse size, so hasMore becomes true again
				// whenever the list is longer than that.
				pos = getCollapseSize() - 1; // -1 to update 'hasMore' accordingly

				setShowingMore(false);
			} else {
				// Add new items
				int numAdded = mAdapter.addShowMoreListItems(getContentId(), getContentView(), pos, mShowSize);

				// Update content height
				pos += numAdded - 1;

				setShowingMore(true);
			}
			
			pos++; // Make the position a real size (position starts at 0)

			// Example with collapse size 3, show size 5 and 10 items: the first press gives pos 3,
			// then 7, then 8, storing 7 with hasMore true. The next press adds the remaining 2
			// rows, storing 9 with hasMore false. A third press removes 7 rows and stores 2.
			setCachedContentHeight(pos - 1);
			setHasMore(pos >= mAdapter.getShowMoreListSize(getContentId()) ? false : true);
			updateButtonContent();
		}
	}

	/**
	 * position is the zero-based index of the first item to add and count is the most to add;
	 * getShowMoreListSize gives the total for that id.
	 */
	public interface ShowMoreListAdapter {
		/**
		 * @return number of items added to container.
		 */
		public int addShowMoreListItems(int id, ViewGroup container, int position, int count);
		public int getShowMoreListSize(int id);
	}
}
