/*
 * newInstance stores the title and message under two argument keys. onCreateDialog reads them back
 * into an AlertDialog.Builder each time the dialog is created.
 */
package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An alert with a title, a message and an OK button that dismisses it.
 */
public class AzimovDialog_F extends DialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";

	/**
	 * The title and message are kept in the arguments, so they survive recreation.
	 */
	public static AzimovDialog_F newInstance(String title, String message) {
		AzimovDialog_F fragment = new AzimovDialog_F();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Precondition: the fragment was made by newInstance. args is used without a null check.
		Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString(ARG_TITLE))
				.setMessage(args.getString(ARG_MESSAGE))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
