/*
 * Drives a five-button footer tab bar. Each button's label comes from the Settings keys
 * INFO_tab_name_1 to INFO_tab_name_5. A press records a page view and starts the activity whose
 * class name sits at the same index of the footer_tabs_classname string array. The pressed
 * button's view id is sent to that activity under KEY_POSITION, and a fragment created with that
 * id in its arguments styles the button as active. onActivityCreated also rewrites the static
 * footerMap and footerFavorite ids from the configured tab order, so those fields hold the
 * footer_3 and footer_5 defaults until that method has run.
 */
package com.selbero.azimov.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.selbero.azimov.Main;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Util;

public class FooterTabbar_F extends Azimov_F {

	@Deprecated
	public static final String KEY_POSITION = "com.selbero.azimov.fragments.FooterTabbar_F.KEY_POSITION";
	
    /**
     * Static, so one value is shared by every instance; onActivityCreated replaces it with the
     * slot that holds Places_GMap_Activity, falling back to footer_3.
     */
    public static int footerMap = R.id.footer_3;
    public static int footerFavorite = R.id.footer_5;

	/**
	 * Defines that no tab has been clicked, therefore removing the "active visual".
	 */
    public static final int NO_TAB_POSITION = -1;
	
	/**
	 * Holds a button view id such as R.id.footer_2, not an index, despite the key's name; it stays
	 * NO_TAB_POSITION when no argument is given, so no tab looks active.
	 */
	private int selectedTabId = NO_TAB_POSITION;

	@Override
	@SuppressWarnings("deprecation")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_footer_tabbar, container, false);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both missing arguments and a missing key leave selectedTabId at -1.
		if (getArguments() != null) {
			if (getArguments().containsKey(KEY_POSITION)) {
				selectedTabId = getArguments().getInt(KEY_POSITION);
			}
		}
		// These lookups read the activity's resources, so they must run once the fragment has an
		// activity.
		footerMap = getTabIdByName(getActivity(), "Places_GMap_Activity", R.id.footer_3);
		footerFavorite = getTabIdByName(getActivity(), "Favorites_Activity", R.id.footer_5);
		
		// Get a handle to the button
		final Button footer_1 = (Button) getView().findViewById(R.id.footer_1);
		final String info_tab_name_1 = Settings.getString("INFO_tab_name_1");
		footer_1.setText(info_tab_name_1);

		// Create on click listener
		footer_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The tracked page name is "View" plus the configured label, so renaming a tab in
				// Settings also changes what analytics records.
				AnalyticsUtils.getInstance(getActivity()).trackPageView("View" + info_tab_name_1);
				
				tab_clicked(R.id.footer_1);
			}
		});

		// Get a handle to the button
		final Button footer_2 = (Button) getView().findViewById(R.id.footer_2);
		final String info_tab_name_2 = Settings.getString("INFO_tab_name_2");
		
		footer_2.setText(info_tab_name_2);

		// Create on click listener
		footer_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				AnalyticsUtils.getInstance(getActivity()).trackPageView("View" + info_tab_name_2);
				
				tab_clicked(R.id.footer_2);
			}
		});

		// Get a handle to the button
		final Button footer_3 = (Button) getView().findViewById(R.id.footer_3);
		final String info_tab_name_3 = Settings.getString("INFO_tab_name_3");
		
		footer_3.setText(info_tab_name_3);

		// Create on click listener
		footer_3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				AnalyticsUtils.getInstance(getActivity()).trackPageView("View" + info_tab_name_3);
				
				tab_clicked(R.id.footer_3);
			}
		});

		// Get a handle to the button
		final Button footer_4 = (Button) getView().findViewById(R.id.footer_4);
		final String info_tab_name_4 = Settings.getString("INFO_tab_name_4");
		
		footer_4.setText(info_tab_name_4);

		// Create on click listener
		footer_4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				AnalyticsUtils.getInstance(getActivity()).trackPageView("View" + info_tab_name_4);
				
				tab_clicked(R.id.footer_4);
			}
		});

		// Get a handle to the button
		final Button footer_5 = (Button) getView().findViewById(R.id.footer_5);
		final String info_tab_name_5 = Settings.getString("INFO_tab_name_5");
		
		footer_5.setText(info_tab_name_5);

		// Create on click listener
		footer_5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				AnalyticsUtils.getInstance(getActivity()).trackPageView("View" + info_tab_name_5);
				
				tab_clicked(R.id.footer_5);
			}
		});

		// selectedTabId is a view id, so it is passed to findViewById directly.
		if (selectedTabId != NO_TAB_POSITION) {
			((Button) getView().findViewById(selectedTabId)).setTextAppearance(getActivity(), R.style.footer_text_selected);
			
			getView().findViewById(selectedTabId).setBackgroundResource(R.drawable.footer_tab_active);
		}
	}

	/**
	 * Only delegates to the superclass, because the selected tab is not saved here but read again
	 * from the fragment arguments.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Finds the first entry of footer_tabs_classname that equals activityName or ends with "."
	 * plus it, and maps its index i to the id named "footer_" + (i + 1). For example, if
	 * "Places_GMap_Activity" sits at index 1, the result is footer_2. defaultId is returned when
	 * nothing matches.
	 */
	public static int getTabIdByName(Context ctx, String activityName, int defaultId) {
        String[] footerTabsClassName = ctx.getResources().getStringArray(R.array.footer_tabs_classname);
		int tabId = defaultId;
		for(int i=0; i<footerTabsClassName.length; i++) {
			// The "." prefix stops a longer name that only shares the suffix, such as
			// "MyPlaces_GMap_Activity", from matching.
			if(footerTabsClassName[i].equals(activityName) || footerTabsClassName[i].endsWith("."+activityName)) {
				tabId = Util.getResourceId("id", "footer_"+( i+1 ));
				break;
			}
		}
		return tabId;
	}

    public static Class<?> getFavoriteClass(Context mCtx) {
        return getTabClassByName(mCtx, "Favorites_Activity");
    }

    public static Class<?> getMapClass(Context mCtx) {
    	return getTabClassByName(mCtx, "Places_GMap_Activity");
    }

    /**
     * Unlike getTabIdByName, this has no break and no "." check, so the last entry ending with
     * className wins. If no entry matches, the bare className itself is passed to
     * Util.getClassFromString.
     */
    private static Class<?> getTabClassByName(Context mCtx, String className) {
    	 String[] footerTabsName = mCtx.getResources().getStringArray(R.array.footer_tabs_classname);
         int count = footerTabsName.length;
         for (int i = 0; i < count; i++) {
             if (footerTabsName[i].endsWith(className)) {
            	 className = footerTabsName[i];
             }
         }
    	 return Util.getClassFromString(className);
     }

	/**
	 * Handles tab presses.
	 */
	protected void tab_clicked(int tabId) {

		Class<?> classToLaunch;

		// Maps footer_1 to footer_5 onto array indices 0 to 4; any other id launches Main.
		if (tabId == R.id.footer_1) {
			classToLaunch = Util.getClassFromString(getResources().getStringArray(R.array.footer_tabs_classname)[0]);
		} else if (tabId == R.id.footer_2) {
			classToLaunch = Util.getClassFromString(getResources().getStringArray(R.array.footer_tabs_classname)[1]);
		} else if (tabId == R.id.footer_3) {
			classToLaunch = Util.getClassFromString(getResources().getStringArray(R.array.footer_tabs_classname)[2]);
		} else if (tabId == R.id.footer_4) {
			classToLaunch = Util.getClassFromString(getResources().getStringArray(R.array.footer_tabs_classname)[3]);
		} else if (tabId == R.id.footer_5) {
			classToLaunch = Util.getClassFromString(getResources().getStringArray(R.array.footer_tabs_classname)[4]);
		} else {
			classToLaunch = Main.class;
		}

		Intent intent = new Intent(getActivity(), classToLaunch);
		// The launched activity gets the pressed button's id under the same key that
		// onActivityCreated reads from the arguments.
		intent.putExtra(KEY_POSITION, tabId);
		// With CLEAR_TOP and SINGLE_TOP, if the target is already in the task, the activities
		// above it are finished and the existing instance receives this intent instead of a new
		// copy being created.
		intent.setFlags(
			Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);
	}
}
