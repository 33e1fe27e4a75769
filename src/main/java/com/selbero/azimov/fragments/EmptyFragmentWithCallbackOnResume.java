/*
 * Added to an activity, it turns each onResume into a call to OnFragmentAttached on that activity.
 */
package com.selbero.azimov.fragments;

import android.support.v4.app.Fragment;

/**
 * A fragment without a view. Its activity, which must implement
 * {@link OnFragmentAttachedListener}, is told on every resume, i.e. whenever fragment
 * transactions can be committed again.
 */
public class EmptyFragmentWithCallbackOnResume extends Fragment {

	public interface OnFragmentAttachedListener {
		public void OnFragmentAttached();
	}

	@Override
	public void onResume() {
		// Runs first, so the fragment is fully resumed before the activity is told. An activity
		// that does not implement the interface makes the cast below throw ClassCastException.
		super.onResume();

		((OnFragmentAttachedListener) getActivity()).OnFragmentAttached();
	}
}
