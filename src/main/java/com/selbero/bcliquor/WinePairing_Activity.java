/*
 * Lists the child wine pairings of the pairing named by the "serial" extra and lets the user walk
 * down that hierarchy. onCreate builds mWinePairing, then the header subtitle depends on whether
 * the pairing has a parent, and the list shows the serials from WinePairing.getIdList. A tapped
 * row opens another WinePairing_Activity when its pairing has children, or
 * WinePairingDetails_Activity when it has none, passing the serial along.
 */
package com.selbero.bcliquor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.bcliquor.adapter.WinePairingAdapter;
import com.selbero.bcliquor.model.WinePairing;

import java.util.ArrayList;

/**
 * An Activity class for wine pairings.
 */
public class WinePairing_Activity extends BCLiquor_Activity {

	// The wine pairing
	private WinePairing mWinePairing;

	// The serials of the child wine pairings
	private ArrayList<Integer> mItemIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up our view
		setContentView(R.layout.wine_pairing);

		// Check if our parent failed to init
		if (super.requiresInit) {
			// The layout is already set, so an init failure still leaves the content view in
			// place.
			return;
		}

		// Load the extras
		final Intent i = getIntent();
		if (i != null) {
			final Bundle b = i.getExtras();
			if (b != null) {
				this.mWinePairing = new WinePairing(b
						.getInt("serial"));
			}
		}

		initialize();
	}

	/**
	 * Initializes the activity.
	 */
	private void initialize() {
		initializeHeader();
		initializeList();
	}

	/**
	 * Initializes the header.
	 */
	private void initializeHeader() {
		// A parent serial of 0 marks a top-level category; anything else is labelled as a
		// subcategory.
		final boolean isCategory = this.mWinePairing.parent_serial() == 0;
		final int bcLabelResId = isCategory ? R.string.wine_pairing_category
				: R.string.wine_pairing_subcategory;

		final View header = findViewById(R.id.header);

		final TextView subtitleUI = (TextView) header
				.findViewById(R.id.subtitle);
		subtitleUI.setText(getString(R.string.wine_pairing_subtitle,
				getString(bcLabelResId)));
	}

	/**
	 * Initializes the list.
	 */
	private void initializeList() {
		// The serials are kept in a field so the click handler can map a row position back to its
		// serial, in the same order the adapter shows them.
		mItemIds = WinePairing.getIdList(mWinePairing.serial());
		final ListView listUI = (ListView) findViewById(R.id.list);
		listUI.setAdapter(new WinePairingAdapter(this, mItemIds));
		listUI.setOnItemClickListener(getOnItemClickListener());
	}

	@Override
	protected String getHeaderTitle() {
		return Settings.getString("SEMANTICS_header_title_products");
	}

	/**
	 * Handles clicking a list item.
	 */
	private AdapterView.OnItemClickListener getOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				if (registerClickable(view)) {
					
					// The position indexes mItemIds directly, since the adapter was built from
					// that same list.
					final int serial = mItemIds.get(position);
					final WinePairing winePairing = new WinePairing(serial);
					
					// Fetches the clicked pairing's own children only to decide which screen to
					// open next.
					final ArrayList<Integer> categoryIds = WinePairing
							.getIdList(serial);
					
					AnalyticsUtils
							.getInstance(WinePairing_Activity.this)
							.trackEvent(
									"List",
									"Wine Pairing",
									winePairing.name(),
									serial);
					
					// Leaf pairings open the details, others list their children
					final Class<?> cls = categoryIds.isEmpty() ? WinePairingDetails_Activity.class
							: WinePairing_Activity.class;
					final Intent i = new Intent(
							WinePairing_Activity.this, cls);
					i.putExtra("serial", serial);
					startActivity(i);

				}
			}
		};
	}

	/**
	 * When this activity is registered on an Otto bus, a posted FinishActivity event closes it.
	 */
	@SuppressWarnings("unused")
	@Subscribe
	public void finish(Azimov_Activity.FinishActivity event) {
		finish();
	}
}
