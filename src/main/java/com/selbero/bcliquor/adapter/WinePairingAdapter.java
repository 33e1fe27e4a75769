/*
 * Holds wine pairing serials and labels each row by building a WinePairing from its serial and
 * reading its name each time the row is bound.
 */
package com.selbero.bcliquor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selbero.bcliquor.R;
import com.selbero.bcliquor.model.WinePairing;

import java.util.ArrayList;

/**
 * One row per wine pairing serial, in the order given and with no extra rows, labelled with the
 * pairing's name.
 */
public class WinePairingAdapter extends ArrayAdapter<Integer> {

	public WinePairingAdapter(Context context, ArrayList<Integer> serials) {
		super(context, R.layout.wine_pairing_list_item, serials);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused as it is; the layout is inflated only when no row is passed in.
		if (v == null) {
			v = LayoutInflater.from(getContext()).inflate(R.layout.wine_pairing_list_item, parent, false);
		}
		// The label is looked up on every call because the row keeps no holder.
		TextView label = (TextView) v.findViewById(R.id.label);
		label.setText(new WinePairing(getItem(position)).name());
		return v;
	}
}
