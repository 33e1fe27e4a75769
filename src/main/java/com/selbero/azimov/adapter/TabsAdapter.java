/*
 * Links a TabHost and a ViewPager through one object that listens to both. The constructor
 * attaches itself to both. addTab appends a TabInfo and a TabSpec in the same order, so tab index
 * and page index always match. getItem builds each page's fragment by class name when the pager
 * first needs it. A tab change moves the pager and is reported to the optional listener. A page
 * change selects the tab, which in turn fires onTabChanged.
 */
package com.selbero.azimov.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * Pages one fragment per tab of a {@link TabHost} in a {@link ViewPager}, and keeps the two in
 * step: selecting a tab shows its page, and swiping to a page selects its tab.
 */
public class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener,
		ViewPager.OnPageChangeListener {

	/**
	 * Told the position of the newly selected tab.
	 */
	public interface OnTabChangeListener {
		public void onTabChange(int position);
	}

	private final Context mContext;
	private final TabHost mTabHost;
	private final ViewPager mViewPager;
	/**
	 * Index i here is both tab i of the TabHost and page i of the pager; only addTab appends, and
	 * it appends to both.
	 */
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	/**
	 * Optional; while it is null, tab changes are not reported.
	 */
	private OnTabChangeListener mListener;

	/**
	 * The fragment class and arguments given to addTab for one tab.
	 */
	private static final class TabInfo {
		private final Class<?> mClass;
		private final Bundle mArgs;

		TabInfo(Class<?> cls, Bundle args) {
			mClass = cls;
			mArgs = args;
		}
	}

	/**
	 * Gives every tab an empty view as content, since the pager shows the real content.
	 */
	private static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;

		DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			// Minimum size 0, so the dummy content asks for no space of its own.
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	}

	public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
		// FragmentPagerAdapter keeps the fragments it has built in this manager and calls getItem
		// only for a position it has not built yet.
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mTabHost = tabHost;
		mViewPager = pager;
		// The listeners are set once here, so every tab and page added later is tracked without
		// further calls.
		mTabHost.setOnTabChangedListener(this);
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	public void setOnTabChangeListener(OnTabChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Adds a tab whose page is an instance of cls with args. cls may be null when getItem is
	 * overridden to build the fragments.
	 */
	public void addTab(TabHost.TabSpec tabSpec, Class<?> cls, Bundle args) {
		// Replaces any content already set on tabSpec.
		tabSpec.setContent(new DummyTabFactory(mContext));
		mTabs.add(new TabInfo(cls, args));
		mTabHost.addTab(tabSpec);
		// Tells the pager that getCount has grown, so the new page can be shown.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		// A new fragment is built from the class name each time the pager asks; every build gets
		// the same args Bundle.
		return Fragment.instantiate(mContext, info.mClass.getName(), info.mArgs);
	}

	/**
	 * A tab was selected, by a click or by onPageSelected: show its page and tell the listener.
	 */
	@Override
	public void onTabChanged(String tabId) {
		// The tab's index, not its tabId, selects the page, which only works because tabs and
		// pages are added in the same order.
		int position = mTabHost.getCurrentTab();
		mViewPager.setCurrentItem(position);
		// The listener sees every change, whether it came from a click or a swipe.
		if (mListener != null) {
			mListener.onTabChange(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * A swipe selected a page: select its tab. Focus is kept from moving to the tab widget while
	 * it changes.
	 */
	@Override
	public void onPageSelected(int position) {
		// Saved so the widget's own setting is put back after the change.
		int oldFocusability = mTabHost.getTabWidget().getDescendantFocusability();
		mTabHost.getTabWidget().setDescendantFocusability(TabHost.FOCUS_BLOCK_DESCENDANTS);
		// When the tab differs from the current one, this fires onTabChanged, which sets the pager
		// to the page already shown and tells the listener.
		mTabHost.setCurrentTab(position);
		mTabHost.getTabWidget().setDescendantFocusability(oldFocusability);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
