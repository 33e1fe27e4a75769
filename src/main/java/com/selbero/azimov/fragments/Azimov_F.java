package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selbero.azimov.util.AnalyticsUtils;

/**
 * Base class for {@link Fragment}s
 */
public abstract class Azimov_F extends Fragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Data is initialised before analyticsTrack, so overridden tracking can use what
		// initDataset loaded.
		initDataset(savedInstanceState);
		analyticsTrack();

	}

	/**
	 * Track the {@link Fragment} in the analytics SDK. The default implementation sends the simple
	 * name of the class
	 */
	protected void analyticsTrack() {
		AnalyticsUtils.getInstance(getActivity()).trackPageView(getClass().getSimpleName());		
	}

	/**
	 * init the dataset {@link Bundle}
	 * 
	 * @param savedInstanceState
	 */
	protected void initDataset(Bundle savedInstanceState) {
	}

}
