/*
 * Builds spinner rows from a names array and a parallel array of drawable names, looked up through
 * Util.getResourceId. getView builds the closed spinner face and getDropDownView builds each open
 * list row. Both inflate a fresh row on every call and ignore convertView. The icons array is read
 * at the same index as the name, so it must be at least as long as the names. Once
 * showIconInDropDownViewOnly is set, the closed face has no icon, and there is no call to undo it.
 */
package com.selbero.azimov.adapter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.Util;

public class SpinnerAdapterWithIcons extends ArrayAdapter<String> {

	private Activity mActivity;
	private String[] mListIcons;
	private boolean showIconInDropDownViewOnly = false;
	private boolean bShowLogo;

	public SpinnerAdapterWithIcons(Activity activity, int textViewResourceId, String[] listNames,
			String[] listIcons) {
		// The base context goes to the superclass, but rows are inflated through the activity's
		// own inflater in both view methods.
		super(activity.getBaseContext(), R.layout.row_spinner_with_icon, textViewResourceId,
				listNames);
		mActivity = activity;
		mListIcons = listIcons;
	}

	public SpinnerAdapterWithIcons(Activity activity, int textViewResourceId, String[] listNames,
			String[] listIcons, boolean showLogo) {
		this(activity, textViewResourceId, listNames, listIcons);
		bShowLogo = showLogo;
	}

	public void showIconInDropDownViewOnly() {
		showIconInDropDownViewOnly = true;
	}

	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = mActivity.getLayoutInflater().inflate(R.layout.row_spinner_with_icon, parent,
				false);

		int textColor = mActivity.getResources().getColor(R.color.spinner_textColor);
		
		if (!showIconInDropDownViewOnly) {

			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			// With bShowLogo, the closed face always shows the same title drawable whatever is
			// selected, and it is not tinted.
			if (bShowLogo) {
				icon.setImageResource(R.drawable.title_icon);
			} else {
				int iconResourceId = Util.getResourceId("drawable", mListIcons[position]);
				icon.setImageResource(iconResourceId);	
				// A MULTIPLY filter with the label colour tints the icon to match the text in the
				// closed view only.
				icon.setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.MULTIPLY));
			}
		}

		TextView label = (TextView) row.findViewById(R.id.label);
		label.setText(getItem(position));
		label.setTextColor(textColor);

		return row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		View row = mActivity.getLayoutInflater().inflate(R.layout.row_spinner_with_icon_dropdown,
				parent, false);

		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		// Drop-down rows always show the per-item icon, even when bShowLogo or the drop-down-only
		// flag is set.
		int iconResourceId = Util.getResourceId("drawable", mListIcons[position]);
		icon.setImageResource(iconResourceId);

		TextView label = (TextView) row.findViewById(R.id.label);
		label.setText(getItem(position));
		label.setTextColor(mActivity.getResources().getColor(R.color.spinner_dropdown_textColor));

		return row;
	}

	 
}
