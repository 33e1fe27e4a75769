/*
 * Base activity that adds app-wide behaviour on top of the parent activity: a sliding menu,
 * barcode and search action bar buttons with analytics tracking, and a guard against repeated
 * clicks. Input is blocked whenever the activity is paused and only re-enabled shortly after each
 * resume, so taps made during screen transitions are swallowed. Click handlers call
 * registerClickable first and act only if it returns true. The registered set is cleared in
 * onStart and when a dialog built with getOnDialogDismissListener is dismissed. Subclasses supply
 * a header title and may set mAnalyticsLabel, which is appended to tracked labels.
 */
package com.selbero.bcliquor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.model.SlidingMenuNavigationItem;
import com.selbero.azimov.util.AnalyticsUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base application activity for all views.
 */
public abstract class BCLiquor_Activity extends Azimov_Activity {

    /**
     * Static, so it is shared by every activity of this app in the process: only the first resume
     * of any of them toggles the sliding menu open automatically.
     */
    private static boolean mSlidingMenuInitialLoad;

    private static final long SLIDING_MENU_INITIAL_LOAD_DELAY = 1000l;

    private static final long ENABLE_INPUT_EVENTS_DELAY = 750l;

    /**
     * Objects whose click was already handled. It is synchronized and is only touched inside
     * synchronized methods, so a check and the add that follows it cannot interleave.
     */
    private Set<Object> mClickableCache = Collections.synchronizedSet(new HashSet<Object>());

    /**
     * When false, the dispatch methods below consume key, touch and trackball events without
     * passing them on.
     */
    boolean mEnableInputEvents;

    /**
     * Optional context text that appendAnalyticsLabel joins to event labels; subclasses set it.
     */
    protected String mAnalyticsLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(requiresInit) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clears click registrations each time the activity becomes visible again, so buttons used
        // before leaving it work on return.
        unregisterClickables();

        // Assigns the inherited title field from the overridable hook, which is null unless a
        // subclass overrides it.
        mTitle = getHeaderTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final View view = getSlidingMenu();

        // show sliding menu on first load
        if(!mSlidingMenuInitialLoad) {
            // Set before posting, so a second resume within the delay does not queue another
            // toggle.
            mSlidingMenuInitialLoad = true;

            view.postDelayed(new Runnable() {

                @Override
                public void run() {
                    toggleSlidingMenu();
                }
            }, SLIDING_MENU_INITIAL_LOAD_DELAY);
        }

        // Input stays blocked for 750 ms after every resume, not just the first.
        view.postDelayed(new Runnable() {

            @Override
            public void run() {
                mEnableInputEvents = true;
            }
        }, ENABLE_INPUT_EVENTS_DELAY);
    }

    @Override
    protected void onPause() {
        // Cleared before the superclass pause so no event slips through while the activity is
        // going away.
        mEnableInputEvents = false;

        super.onPause();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;

        switch (keyCode){
            // The hardware menu key opens or closes the sliding menu instead of an options menu
            // and is reported as handled.
            case KeyEvent.KEYCODE_MENU:
                toggleSlidingMenu();
                handled = true;
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    @Override
    protected void onSlidingMenuNavigationItemSelected(View rootView, int position, SlidingMenuNavigationItem data, boolean selected) {
        // Only the first row's divider is forced visible; the other rows' dividers are left as the
        // layout sets them.
        if(position == 0) {
            View divider = rootView.findViewById(R.id.divider);
            if(divider.getVisibility() != View.VISIBLE) {
                divider.setVisibility(View.VISIBLE);
            }
        }

        View selector = rootView.findViewById(R.id.selector);
        // The selector mirrors the selected flag, so a reused row view that is no longer selected
        // loses its highlight.
        if(selected) {
            selector.setVisibility(View.VISIBLE);
        }
        else {
            selector.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isSlidingMenuEnabled() {
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true while input is disabled tells the framework the event was handled, so no
        // view receives it.
        return mEnableInputEvents ? super.dispatchKeyEvent(event) : true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return mEnableInputEvents ? super.dispatchTouchEvent(event) : true;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return mEnableInputEvents ? super.dispatchTrackballEvent(event) : true;
    }

    /**
     * Builds the header title for this activity.
     *
     * @return the header title string, or null.
     */
    protected String getHeaderTitle() {
        // Default for activities without a custom header title; onStart stores whatever this
        // returns.
        return null;
    }

    protected OnMenuItemClickListener getOnSearchMenuItemClickListener() {
        return new OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // A second tap before the registrations are cleared does nothing, so only one
                // search screen opens.
                if(registerClickable(item)) {

                    // track event
                    String label = "Search";
                    AnalyticsUtils.getInstance(BCLiquor_Activity.this)
                            .trackEvent(
                                    "Clicks",
                                    "Header Button",
                                    label, 0);

                    // open search modal
                    Intent intent = new Intent(BCLiquor_Activity.this, Search_Activity.class);
                    // Passes the simple class name of the calling activity, for example
                    // "BarcodeScanner_Activity", to the search screen.
                    intent.putExtra(
                            "intent_search_first_class",
                            BCLiquor_Activity.this.getClass().getSimpleName());
                    startActivity(intent);
                }

                // Always reports the click as consumed, even when it was ignored as a repeat.
                return true;
            }
        };
    }

    protected OnMenuItemClickListener getOnBarcodeMenuItemClickListener() {
        return new OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(registerClickable(item)) {

                    // track event
                    String label = "Barcode Scanner";
                    AnalyticsUtils.getInstance(BCLiquor_Activity.this)
                            .trackEvent(
                                    "Clicks",
                                    "Header Button",
                                    label, 0);

                    // open barcode modal
                    Intent intent = new Intent(BCLiquor_Activity.this, BarcodeScanner_Activity.class);
                    startActivity(intent);
                }

                return true;
            }
        };
    }

    @Override
    protected int getSlidingMenuWidth() {
        return getResources().getDimensionPixelOffset(R.dimen.sliding_menu_width);
    }

    @Override
    protected int getSlidingMenuOffset() {
        return getResources().getDimensionPixelOffset(R.dimen.sliding_menu_offset);
    }

    @Override
    protected boolean addActionBarSherlockMenu(Menu menu) {
        // The barcode item is added before search, so it comes first in the action bar.
        menu.add(R.string.header_button_label_barcode)
                .setIcon(R.drawable.barcode_icon)
                .setOnMenuItemClickListener(getOnBarcodeMenuItemClickListener())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(R.string.header_button_label_search)
                .setIcon(R.drawable.search_icon_light)
                .setOnMenuItemClickListener(getOnSearchMenuItemClickListener())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    /**
     * Registers the given {@link Object} to avoid multiple clicks on the same item.
     * Example: Should be used to register a clicked {@link View} or {@link MenuItem}.
     *
     * @param obj the {@link Object} to register
     * @return true - if the given {@link Object} was registered successfully, false otherwise
     */
    public synchronized boolean registerClickable(Object obj) {
        // Null is never registered and yields false, so a handler given null does not act.
        if(obj != null) {
            if(!mClickableCache.contains(obj)) {
                mClickableCache.add(obj);

                return true;
            }
        }

        return false;
    }

    /**
     * Unregisters all {@link Object} that called registerClickable().
     */
    public synchronized void unregisterClickables() {
        mClickableCache.clear();
    }

    /**
     * Unregisters the given {@link Object} so it can be clicked again.
     *
     * @param obj the {@link Object} to unregister
     */
    public synchronized void unregisterClickable(Object obj) {
        if(obj != null) {
            // Lets one object be clicked again without clearing the others, for example after an
            // action that did not start.
            mClickableCache.remove(obj);
        }
    }

    /**
     * @return the dialog on dissmiss listener.
     */
    public DialogInterface.OnDismissListener getOnDialogDismissListener() {
        return new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dialog dismissal clears every registration, not only the one that opened the
                // dialog.
                unregisterClickables();
            }
        };
    }

    protected String appendAnalyticsLabel(String label) {
        // With label "Share" and mAnalyticsLabel "Gin" this yields "Share - Gin"; a null label
        // yields mAnalyticsLabel alone; a null mAnalyticsLabel leaves the label unchanged.
        if(label == null) {
            label = mAnalyticsLabel;
        }
        else if(mAnalyticsLabel != null) {
            label += " - " + mAnalyticsLabel;
        }

        return label;
    }

    /**
     * Sets the content of the given {@link TextView} if available, parsing the html and setting the links if available.
     *
     * @param target the {@link TextView} to be set
     * @param content the content string
     */
    protected void linkifyContent(TextView target, String content) {
        // Does nothing for a null view; otherwise the HTML is parsed first and web URLs in the
        // resulting text are then made clickable.
        if(target != null) {
            target.setText(Html.fromHtml(content));
            Linkify.addLinks(target, Linkify.WEB_URLS);
        }
    }
}
