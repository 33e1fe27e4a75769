package com.selbero.azimov.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.AnalyticsUtils;

/**
 * List in fragments
 *
 */
abstract public class AzimovList_F extends ListFragment {

	/**
	 * Keep the cursor if there's one, we need to close it when view destroyed
	 */
	protected Cursor mCursor = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.listview_checkable, container, false);
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		analyticsTrack();
		initListView();
		// The list view is configured before initDataset runs, so subclasses can set the adapter
		// there.
		initDataset();
	}

	/**
	 * Track the page view in analytics using the simple name of the class
	 */
	protected void analyticsTrack() {
		AnalyticsUtils.getInstance(getActivity()).trackPageView(getClass().getSimpleName());
	}

	/**
	 * initialize the list
	 */
	protected void initListView() {
		getListView().setFastScrollEnabled(true);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	/**
	 * initialize dataset
	 */
	protected abstract void initDataset();

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// null the adapter
		this.setListAdapter(null);

		// if we have a cursor we need to let it go
		if (mCursor != null) {
			// The field keeps the closed cursor; subclasses assign a new one when they reload.
			mCursor.close();
		}
	}

}
