package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnTabsChangedListener;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;

/**
 * A {@link Fragment} that can be used to offer a selection of options to the
 * User via the use of tabs.
 * 
 */
public class Tabs_F extends Azimov_F {

	public static final String KEY_NAMES_ARRAY = "KEY_NAMES_ARRAY";
	public static final String KEY_DEFAULT = "KEY_DEFAULT";

	private OnTabsChangedListener mListener;

	protected int mSelectedTab = 0;
	protected int mNbTabs;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public Tabs_F() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tabs, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initLayout();
	}

	/**
	 * Initialize the layout
	 */
	protected void initLayout() {
		initTabs(getArguments());
	}

	/**
	 * Initialize the tabs
	 * 
	 * @param extras
	 */
	protected void initTabs(Bundle extras) {
		if (extras == null || !extras.containsKey(KEY_NAMES_ARRAY)) {
			Logger.e("Tabs_F", "No array for tab names");
			return;
		}

		String[] tabNames = extras.getStringArray(KEY_NAMES_ARRAY);
		// defaultTab is the 1-based tab selected first; a missing, zero or negative KEY_DEFAULT
		// selects tab 1.
		int defaultTab = 1;
		if (extras.containsKey(KEY_DEFAULT) && extras.getInt(KEY_DEFAULT) > 0)
			defaultTab = extras.getInt(KEY_DEFAULT);

		mNbTabs = tabNames.length;

		if (mNbTabs >= 1) {

			// Tabs are 1-based to match the view ids tab_1, tab_2 and so on; the layout must
			// contain one for each name.
			for (int i = 1; i <= mNbTabs; i++) {
				final int tabId = i;
				final String tabName = tabNames[i - 1];

				setupTab(getActivity(), getView(), i, tabName, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsUtils.getInstance(getActivity()).trackEvent(	"List",
																				"Top Filter Selection",
																				tabName,
																				0);

						// Order: enable states first, then the activity listener, then the
						// subclass hook.
						updateButtonsState(tabId);
						updateLayout(tabId);
						triggerListeners(tabId);
					}
				});
			}

			// Setup for the default selected tab
			updateButtonsState(defaultTab);

		}
	}

	/**
	 * Setup the tab
	 * 
	 * @param i
	 * @param tabName
	 */
	public void setupTab(Context context, View layout, int i, String tabName, View.OnClickListener clickListener) {
		int tabId = Util.getResourceId("id", "tab_" + i);
		Button tab = (Button) layout.findViewById(tabId);
		tab.setVisibility(View.VISIBLE);
		tab.setText(tabName);
		tab.setOnClickListener(clickListener);

		// A single tab is disabled and uses the center drawable; updateButtonsState never changes
		// it.
		if (mNbTabs == 1) { // No need to do anything besides disabling the
							// button and changing the picture
			tab.setEnabled(false);
			if (context.getResources().getBoolean(R.bool.topfilters_use_custom_selector)) {
				tab.setBackgroundResource(R.drawable.topfilters_custom_selector_center);
			} else {
				tab.setBackgroundResource(R.drawable.tabbar_btn_center);
			}
		} else {
			if (context.getResources().getBoolean(R.bool.topfilters_use_custom_selector)) {
				// Tab 1 gets the left drawable and each later tab the right one; adding tab i>2
				// turns tab i-1 into center. Example with 4 tabs: left, center, center, right.
				switch (i) {
				case 1:
					tab.setBackgroundResource(R.drawable.topfilters_custom_selector_left);
					break;
				case 2:
					tab.setBackgroundResource(R.drawable.topfilters_custom_selector_right);
					break;
				default:
					tab.setBackgroundResource(R.drawable.topfilters_custom_selector_right);
					int tabId2 = Util.getResourceId("id", "tab_" + (i - 1));
					View otherTab = layout.findViewById(tabId2);
					otherTab.setBackgroundResource(R.drawable.topfilters_custom_selector_center);
					break;
				}
			} else {
				// Only the previous tab is changed here; tab 1 and the last tab keep their layout
				// backgrounds.
				if (i > 2) {
					int tabId2 = Util.getResourceId("id", "tab_" + (i - 1));
					Button otherTab = (Button) layout.findViewById(tabId2);
					otherTab.setBackgroundResource(R.drawable.tabbar_btn_center);
				}
			}

		}
	}

	/**
	 * Triggers actions (e.g. after a tab selection has been performed).
	 * 
	 * @param nbClicked
	 *            The tab selected.
	 */
	protected void triggerListeners(int nbClicked) {
		// This is left empty on purpose.
		// Customizable by sublasses.
	}

	/**
	 * Updates the buttons based on the selected one (i.e. making the selected
	 * one unclickable).
	 * 
	 * @param nbClicked
	 *            The tab selected.
	 */
	protected void updateButtonsState(int nbClicked) {
		// With one tab nothing changes and mSelectedTab stays 0.
		if (mNbTabs >= 2) {
			for (int i = 1; i <= mNbTabs; i++) {
				if (i == nbClicked) {

					getView().findViewById(Util.getResourceId("id", "tab_" + i)).setEnabled(false);

					mSelectedTab = nbClicked;
				} else {
					getView().findViewById(Util.getResourceId("id", "tab_" + i)).setEnabled(true);
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		linkListener(activity);
	}

	/**
	 * Link this fragment to a tabs changed listener.
	 * 
	 * @param activity
	 */
	protected void linkListener(Activity activity) {
		try {
			// Fails at attach time, not on the first tab click, if the activity lacks the
			// interface.
			mListener = (OnTabsChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnTabsChangedListener");
		}
	}

	/**
	 * Update the layout depending on the selected tab.
	 * 
	 * @param selected
	 *            The selected tab.
	 */
	protected void updateLayout(int selected) {
		// mListener is always set by onAttach before any click.
		mListener.onTabsChanged(selected);
	}
}
