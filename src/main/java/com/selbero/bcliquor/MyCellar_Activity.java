/*
 * Hosts a tabbed screen and builds the action bar menu for whichever tab is showing. On first
 * creation, initialize resolves one title string per Tab value, in enum order, and hands the array
 * to a pager fragment under "KEY_ARRAY_NAMES". After a restore the fragment manager re-creates
 * that fragment, so it is not added again. When the tabs adapter reports a tab change, mCurrentTab
 * is updated and the menu is invalidated, so addActionBarSherlockMenu runs again and adds the
 * add-list item only for PRODUCT_FAVORITES.
 */
package com.selbero.bcliquor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.TabsAdapter;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.bcliquor.fragment.MyCellarFavoritesList_F;
import com.selbero.bcliquor.fragment.MyCellarTabsPager_F;

public class MyCellar_Activity extends BCLiquor_Activity implements
    TabsAdapter.OnTabChangeListener {
  /**
   * Starts at PRODUCT_FAVORITES to match the first tab; after that, only onTabChange sets it.
   */
  private Tab mCurrentTab;

  public MyCellar_Activity() {
    mCurrentTab = Tab.PRODUCT_FAVORITES;
  }

  @Subscribe
  public void finish(Azimov_Activity.FinishActivity event) {
    finish();
  }

  /**
   * Called when the activity is first created. Responsible for initializing the
   * UI.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.my_cellar);

    if (!requiresInit) {
      initialize(savedInstanceState);
    }
  }

  @Override
  public void onTabChange(int tabPosition) {
    // The position is used as an ordinal, so the pager's tab order must match Tab's declaration
    // order; a position outside 0..2 throws.
    mCurrentTab = Tab.values()[tabPosition];
    // Forces addActionBarSherlockMenu to run again for the new tab.
    invalidateOptionsMenu();
  }

  private void initialize(Bundle savedInstanceState) {
    // Do not reinitialize if an instance is saved.
    if (savedInstanceState == null) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

      // Every Tab constant has a case below, so msgId is set on each pass; a new Tab constant
      // needs its own case here.
      int msgId = 0;
      Tab[] tabs = Tab.values();
      final int tabsLength = tabs.length;
      // Index-aligned with Tab.values(), e.g. tabNames[1] is the MY_RATINGS title.
      String[] tabNames = new String[tabsLength];

      for (int i = 0; i < tabsLength; i++) {
        switch (tabs[i]) {
          case PRODUCT_FAVORITES:
            msgId = R.string.my_cellar_tab_title_lists;
            break;
          case MY_RATINGS:
            msgId = R.string.my_cellar_tab_title_my_ratings;
            break;
          case MY_NOTES:
            msgId = R.string.my_cellar_tab_title_my_notes;
            break;
        }

        tabNames[i] = getString(msgId);
      }

      Bundle args = new Bundle();
      args.putStringArray("KEY_ARRAY_NAMES", tabNames);

      MyCellarTabsPager_F fragment = new MyCellarTabsPager_F();
      fragment.setArguments(args);

      transaction.add(R.id.mycellar_tabs, fragment);

      transaction.commit();
    }
  }

  @Override
  protected boolean addActionBarSherlockMenu(Menu menu) {
    boolean hasMenu = false;

    // Found by container id; if the pager is not attached yet, this is null and no menu is
    // offered.
    MyCellarTabsPager_F mCellarTabsPager = (MyCellarTabsPager_F) getSupportFragmentManager().findFragmentById(
        R.id.mycellar_tabs);

    if (mCellarTabsPager != null) {
      // For PRODUCT_FAVORITES, the cast below requires this fragment to be a
      // MyCellarFavoritesList_F.
      final Fragment fragment = mCellarTabsPager.getTabFragment(mCurrentTab);

      if (mCurrentTab == Tab.PRODUCT_FAVORITES) {
        // Add List.
        menu.add(R.string.header_button_label_my_cellar_lists_add).setIcon(
            R.drawable.add_icon).setOnMenuItemClickListener(
            new MenuItem.OnMenuItemClickListener() {

              @Override
              public boolean onMenuItemClick(MenuItem item) {
                // Get the title string.
                String dialogTitle = getString(R.string.my_cellar_lists_add_dialog_title);

                // Track the add list header button click.
                AnalyticsUtils.getInstance(MyCellar_Activity.this).trackEvent(
                    "Clicks", "Header Button", dialogTitle, 0);

                ((MyCellarFavoritesList_F) fragment).showAddDialog();

                return true;
              }
            }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }

      // True whenever the pager exists, even on tabs that add no items.
      hasMenu = true;
    }

    return hasMenu;
  }

  @Override
  protected String getHeaderTitle() {
    return Settings.getString("SEMANTICS_header_title_my_cellar");
  }

  public enum Tab {
    PRODUCT_FAVORITES, MY_RATINGS, MY_NOTES;
  }
}
