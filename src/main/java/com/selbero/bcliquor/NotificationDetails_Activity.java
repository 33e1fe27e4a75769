/*
 * Shows the alert text carried by a push notification and offers a close action that leads to the
 * products screen. setupNavigationMenu hides the home and up affordances and sets a padded store
 * title.
 */
package com.selbero.bcliquor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;

public class NotificationDetails_Activity extends BCLiquor_Activity {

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

    setContentView(R.layout.notification_details);

    if (!requiresInit) {
      // This extra key is the alert field used by the Urban Airship push library; a missing or
      // empty alert hides the message view.
      String msg = getIntent().getStringExtra("com.urbanairship.push.ALERT");

      TextView msgTv = (TextView) findViewById(R.id.notification_msg);

      if (TextUtils.isEmpty(msg)) {
        msgTv.setVisibility(View.GONE);
      } else {
        msgTv.setText(msg);
      }

    }

  }

  @Override
  protected boolean addActionBarSherlockMenu(Menu menu) {

    menu.add(R.string.close).setIcon(R.drawable.btn_notification_close)
        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // Close does not return to the previous screen: it opens Products_Activity and then
        // finishes, so this screen leaves the back stack.
        Intent intent = new Intent(NotificationDetails_Activity.this,
            Products_Activity.class);
        startActivity(intent);
        finish();
        return true;
      }
    }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }

  @Override
  protected void setupNavigationMenu() {
    super.setupNavigationMenu();

    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    getSupportActionBar().setDisplayShowHomeEnabled(false);
    // The leading spaces pad the title, since the home icon is hidden.
    getSupportActionBar().setTitle("   " + getString(R.string.bc_liquor_stores));
  }
}
