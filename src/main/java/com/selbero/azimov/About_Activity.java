/*
 * Shows the about page by placing an About_F fragment in the shared fragments layout, and adds a
 * FooterTabbar_F below it when the base activity enables footer tabs.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.selbero.azimov.fragments.About_F;
import com.selbero.azimov.fragments.FooterTabbar_F;

/**
 * "About Azimov" page activity
 */
public class About_Activity extends Azimov_Activity
{
    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        // Nothing is inflated while the base class reports that initialization is still required.
        if( !super.requiresInit)
        {
            setContentView(R.layout.fragments_activity);
            // After recreation the fragment manager restores the earlier fragments itself, so
            // adding them again would stack duplicates.
            if (savedInstanceState == null) {
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.layout, new About_F());
                if (super.mUseFooterTabs) {
                    final FooterTabbar_F mFooterTabbarFragment = new FooterTabbar_F();
                    // The footer receives the launching intent's extras as its arguments.
                    mFooterTabbarFragment.setArguments(getIntent().getExtras());
                    ft.add(R.id.layout_footer_tabbar, mFooterTabbarFragment);
                }
                ft.commit();
            }
        }
    }
}
