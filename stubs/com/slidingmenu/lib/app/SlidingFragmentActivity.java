package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Stand-in for the SlidingMenu library's activity base, used by the project's Azimov_Activity.
 * It keeps one {@link SlidingMenu} holding the behind view and lays it over the window's content
 * (android.R.id.content), above whatever setContentView put there, so that showing the menu
 * shows the behind view over the left part of the screen. The menu is attached after onCreate and
 * again after each setContentView, which empties the content. It also declares the
 * isRouteDisplayed hook of the maps activity the real base was built on; the map stand-in needs
 * no such activity.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {

    private SlidingMenu mSlidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
        }
        return mSlidingMenu;
    }

    public void setBehindContentView(View view) {
        setBehindContentView(view, null);
    }

    public void setBehindContentView(View view, ViewGroup.LayoutParams params) {
        getSlidingMenu().setBehindContentView(view, params);
    }

    /**
     * The maps activity's hook: no route is shown.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The SlidingMenu library's activity throws IllegalStateException here when onCreate did
        // not set both a behind view and a content view. This stub checks neither.
        attachSlidingMenu();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        attachSlidingMenu();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        attachSlidingMenu();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        attachSlidingMenu();
    }

    /**
     * Adds the menu on top of the content unless it is already there.
     */
    private void attachSlidingMenu() {
        SlidingMenu slidingMenu = getSlidingMenu();
        ViewGroup content = getWindow().getDecorView().findViewById(android.R.id.content);
        if (slidingMenu.getParent() != content) {
            if (slidingMenu.getParent() != null) {
                ((ViewGroup) slidingMenu.getParent()).removeView(slidingMenu);
            }
            content.addView(slidingMenu, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }
}
