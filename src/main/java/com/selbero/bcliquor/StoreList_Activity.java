/*
 * Lists the stores of one category. onCreate reads the "serial" extra as the category id and hands
 * it to a StoreCategoriesAdapter on the list view. Analytics labels the page with the category
 * name when that id is nonzero. The screen also closes on a FinishActivity event and offers a
 * search action.
 */
package com.selbero.bcliquor;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.bcliquor.adapter.StoreCategoriesAdapter;
import com.selbero.bcliquor.model.StoreCategory;

public class StoreList_Activity extends BCLiquor_Activity {
  /**
   * Stays null when the intent has no extras. It is passed to the adapter as is.
   */
  private Integer mStoreCategoryId;

  @Subscribe
  public void finish(Azimov_Activity.FinishActivity event) {
    finish();
  }

  /**
   * A missing serial gives 0 from getInt, so 0 is treated as no category and no labelled page view
   * is sent.
   */
  @Override
  protected void analyticsTrack() {
    // we need to set the category before we can access its name
    StoreCategory category = null;
    final Intent intent = getIntent();
    if (intent != null) {
      final Bundle extras = intent.getExtras();
      if (extras != null) {
        final int itemId = extras.getInt("serial");
        if (itemId != 0) {
          category = new StoreCategory(itemId);
        }
      }
    }

    super.analyticsTrack();
    if (category != null) {
      mAnalyticsLabel = category.name();
      AnalyticsUtils.getInstance(this).trackPageView(
          appendAnalyticsLabel(getClass().getSimpleName()));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.store_list);

    if (!requiresInit) {
      final Intent intent = getIntent();
      if (intent != null) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
          // A missing key yields 0 here, not null.
          mStoreCategoryId = extras.getInt("serial");
        }
      }

      initialize();
    }
  }

  private void initialize() {
    initializeList();
  }

  private void initializeList() {
    final ListView listView = (ListView) findViewById(R.id.list);
    listView.setAdapter(new StoreCategoriesAdapter(this, mStoreCategoryId));
  }

  @Override
  protected String getHeaderTitle() {
    return Settings.getString("SEMANTICS_header_title_stores");
  }

  @Override
  protected boolean addActionBarSherlockMenu(Menu menu) {
    menu.add(R.string.header_button_label_search)
        .setIcon(R.drawable.search_icon_light)
        .setOnMenuItemClickListener(getOnSearchMenuItemClickListener())
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }
}
