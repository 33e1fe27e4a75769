/*
 * Hosts PushMessageList_F in the shared fragments layout, and adds a FooterTabbar_F that receives
 * the intent's extras when footer tabs are enabled.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.PushMessageList_F;

public class PushMessageList_Activity extends Azimov_Activity {
	public static final String KEY_MESSAGE_ID = "PushMessageList_Activity.KEY_MESSAGE_ID";
	
	@Override
	protected void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Nothing is built while the base class still requires initialization.
		if (!super.requiresInit) {
			setContentView(R.layout.fragments_activity);
			// Fragments are added only on first creation, because after recreation the fragment
			// manager restores them itself.
			if (savedInstanceState == null) {
				final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				if (savedInstanceState == null) {
					ft.add(R.id.layout, new PushMessageList_F());
				}
				if (mUseFooterTabs) {
					final FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
					mFooterTabbarFragment.setArguments(getIntent().getExtras());
					ft.add(R.id.layout_footer_tabbar, mFooterTabbarFragment);
				}
				ft.commit();
			}
		}
	}
}
