/*
 * Builds a TabHost and ViewPager pair through TabsAdapter, adding one tab per name in the
 * arguments. Every tab is backed by the same fragment class and the same arguments bundle.
 * Subclasses can supply their own fragment per position through getCustomFragmentInstance and a
 * pager touch listener through getOnViewPagerTouchListener. Both hooks return null here, which
 * keeps the adapter's default fragment and sets no listener. The current tab's tag is saved in
 * onSaveInstanceState and restored after the tabs are rebuilt in onActivityCreated.
 */
package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.adapter.TabsAdapter;
import com.selbero.azimov.util.Util;

/**
 * A {@link Azimov_F} that creates a set of tabs backed by a {@link ViewPager},
 * one fragment per tab.
 *
 */
public class TabsPager_F extends Azimov_F {

    /**
     * Argument keys: the tab names array, the fragment class name resolved through
     * Util.getClassFromString, and the bundle handed to each tab's fragment.
     */
    public static final String KEY_ARRAY_NAMES = "KEY_ARRAY_NAMES";
    public static final String KEY_FRAGMENT_NAME = "KEY_FRAGMENT_NAME";
    public static final String KEY_FRAGMENT_ARGS = "KEY_FRAGMENT_ARGS";

    TabsAdapter mTabsAdapter;
    TabHost mTabHost;
    ViewPager mViewPager;

    private final String TAG = TabsPager_F.class.getSimpleName();
    private final String TAB_TAG = "tab";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tabs_pager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mTabHost = (TabHost) getView().findViewById(android.R.id.tabhost);
        // setup() is needed because the TabHost is found in a layout rather than hosted by a
        // TabActivity. Tabs cannot be added before it runs.
        mTabHost.setup();
        mViewPager = (ViewPager) getView().findViewById(R.id.pager);
        mViewPager.setOnTouchListener(getOnViewPagerTouchListener());

        mTabsAdapter = new TabsAdapter(getActivity(), mTabHost, mViewPager) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = TabsPager_F.this.getCustomFragmentInstance(position);
                // A null from the subclass hook falls back to the adapter's own fragment for that
                // position.
                if (fragment == null) {
                    fragment = super.getItem(position);
                }

                return fragment;
            }
        };

        if (getActivity() instanceof TabsAdapter.OnTabChangeListener)
            mTabsAdapter
                    .setOnTabChangeListener((TabsAdapter.OnTabChangeListener) getActivity());

        Bundle extras = getArguments();

        // Without the names array no tabs are added, but the adapter and its tab-change listener
        // are already attached.
        if (extras == null || !extras.containsKey(KEY_ARRAY_NAMES)) {
            return;
        }

        String[] tabsNames = extras.getStringArray(KEY_ARRAY_NAMES);

        Class<?> cls = Util.getClassFromString(extras.getString(KEY_FRAGMENT_NAME));

        Bundle args = extras.getBundle(KEY_FRAGMENT_ARGS);

        // Add tabs
        for (String tabName : tabsNames) {
            appendTab(cls, tabName, args);
        }

        // We'll want to save where the user was
        if (savedInstanceState != null) {
            // Runs after the tabs are added, since the tag must match an existing tab. Tags are
            // the tab names set in appendTab.
            mTabHost.setCurrentTabByTag(savedInstanceState.getString(TAB_TAG));
        }
    }


    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TAB_TAG, mTabHost.getCurrentTabTag());
    }


    protected Fragment getCustomFragmentInstance(int position) {
        return null;
    }

    protected View.OnTouchListener getOnViewPagerTouchListener() {
        return null;
    }

    private void appendTab(Class<?> cls, String name, Bundle args) {
        View view = View.inflate(getActivity(), R.layout.tab_view, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.title);
        titleTextView.setText(name);

        // The tab name serves as both its indicator label and its tag, and the saved state is
        // restored by that tag.
        mTabsAdapter.addTab(mTabHost.newTabSpec(name).setIndicator(view), cls, args);
    }
}
