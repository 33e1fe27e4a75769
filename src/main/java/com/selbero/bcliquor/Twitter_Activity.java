/*
 * Hosts the library's Twitter_F fragment in a generic fragment layout and passes it the launching
 * intent's extras as its arguments. The fragment is added only when there is no saved state.
 */
package com.selbero.bcliquor;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.Twitter_F;

public class Twitter_Activity extends BCLiquor_Activity {
	@Override
	protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(com.selbero.azimov.R.layout.fragments_activity);
		if (!super.requiresInit) {
			if (savedState == null) {
				FragmentTransaction initialTransaction = getSupportFragmentManager()
						.beginTransaction();
				// add
				Twitter_F fragment = new Twitter_F();
				// The fragment receives the intent extras unchanged.
				fragment.setArguments(getIntent().getExtras());
				// now transact
				initialTransaction.add(com.selbero.azimov.R.id.layout, fragment);
				// and...
				initialTransaction.commit();
			}
		}
	}

	@Override
	protected boolean addActionBarSherlockMenu(Menu menu) {
		// Returning false adds no action-bar items on this screen.
		return false;
	}

	@Override
	protected String getHeaderTitle() {
		return Settings.getString("SEMANTICS_header_title_twitter");
	}

	@Subscribe
	public void finish(Azimov_Activity.FinishActivity event) {
		finish();
	}
}
