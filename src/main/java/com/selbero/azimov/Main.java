/*
 * Decides where navigation starts. With the dashboard_enabled resource set, it hosts a dashboard
 * fragment whose class name comes from a string resource. Otherwise it starts the activity named
 * by the first_activity_class setting as the top-level screen, with the first footer position
 * selected, and then finishes itself. It supplies no navigation menu or action bar menu.
 */
package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.view.Menu;
import com.selbero.azimov.util.Logger;

/** 
 * Main activity loads dashboard or first item in navigation depending on configuration
 *
 */
public class Main extends Azimov_Activity {
	private static final String TAG = "Main";
	private Class<?> mDashboardFragmentClass;
	private Fragment mDashboardFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Routing happens only when the base class needs no further initialization.
		if (!super.requiresInit) {
			route();
		}
	}

	/**
	 * Setting up the dashboard activity
	 */
	protected void initDashboardActivity() {
		setContentView(R.layout.fragments_activity);
		setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);

		// Init dashboard fragment
		String dashboardClassName = getString(R.string.dashboard_fragment_class);
		// Any lookup or instantiation failure, including a class that is not a Fragment, prints
		// the trace and closes the activity.
		try {
			mDashboardFragmentClass = Class.forName(dashboardClassName);
			mDashboardFragment = ((Fragment) mDashboardFragmentClass.newInstance());
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}

		// Add dashboard fragment to 'layout' placeholder
		getSupportFragmentManager().beginTransaction().replace(R.id.layout, mDashboardFragment).commit();

	}

	/**
	 * Depending on configuration, load either dashboard or first item in footer tabbar
	 */
	private void route() {
		final boolean dashboardEnabled = getResources().getBoolean(R.bool.dashboard_enabled);
		if (dashboardEnabled) {
			initDashboardActivity();
		} else {
			// Any failure here, such as an unknown class name, is only logged; finish below runs
			// regardless, so no next activity is opened.
			try {
				final Class<?> firstClass = Class.forName(Settings.getString("first_activity_class"));
				final Intent intent = new Intent(Main.this, firstClass);
				final Bundle args = new Bundle();
				// The footer reads this position to mark its first item as selected.
				args.putInt("com.selbero.azimov.fragments.FooterTabbar_F.KEY_POSITION", R.id.footer_1);
				intent.putExtras(args);
                // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of that activity
                // and drops anything above it in the task.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_LAUNCH_AS_TOP_LEVEL", true);
                startActivity(intent);
			} catch (Exception e) {
				Logger.e(TAG + ".route()", e);
			}

			finish();
		}
	}
	
	@Override
	protected void setupNavigationMenu() {
		// This activity doesn't need menu
		return;
	}
	
	@Override
	protected boolean addActionBarSherlockMenu(Menu menu) {
		// This activity doesn't need menu
		return false;
	}
}
