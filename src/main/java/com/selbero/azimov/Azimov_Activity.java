/*
 * Base activity that screens in the app extend. It ties shared lifecycle behaviour to navigation
 * between activities. onCreate registers two broadcast receivers and the event bus, then either
 * starts model initialization or works out the top-level flag, parent class and title, and finally
 * builds the sliding menu. A kill broadcast from a top-level activity finishes the other
 * instances, and a database broadcast restarts them. Navigation uses footer tabs, an action-bar
 * dropdown list, or a sliding menu whose root, title and selected index sit in static fields
 * shared by every instance in the process.
 */
package com.selbero.azimov;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.selbero.azimov.adapter.SlidingMenuNavigationAdapter;
import com.selbero.azimov.adapter.SpinnerAdapterWithIcons;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.NavigationTabs;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.SlidingMenuNavigationItem;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Util;

import java.util.ArrayList;

/**
 * Abstract base for screens; subclasses choose the navigation style by overriding the protected
 * hooks, such as isSlidingMenuEnabled and hasProgressIndicator.
 */
abstract public class Azimov_Activity extends SlidingFragmentActivity
        implements Model.OnModelInitializeListener {
    /**
     * Tag for log lines that are not tied to one subclass; per-instance logging uses simpleName
     * instead.
     */
    static final String TAG = "Azimov_Activity";
    /**
     * Simple name of the runtime subclass. It serves as the identity compared against the
     * kill-exclude extra and the first-activity setting.
     */
    final String simpleName = getClass().getSimpleName();
    /**
     * killOtherActivities sends this action, and mReceiverActivityFinish is registered for it in
     * onCreate.
     */
    public static final String INTENT_ACTION_KILL = "com.selbero.azimov.Azimov_Activity.ACTIVITY_KILL";

    /**
     * LAUNCH_AS_TOP_LEVEL makes the started activity act as top-level and broadcast a kill.
     * KILL_EXCLUDE carries the sender's simple name. FORCE_TITLE overrides the title lookup.
     * FORCE_PARENT names the parent class and the caller used for the title.
     */
    public static final String
            EXTRA_INTENT_LAUNCH_AS_TOP_LEVEL =
            "com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_LAUNCH_AS_TOP_LEVEL",
            EXTRA_INTENT_ACTION_KILL_EXCLUDE =
                    "com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_EXCLUDE",
            EXTRA_INTENT_FORCE_TITLE = "com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_FORCE_TITLE",
            EXTRA_INTENT_FORCE_PARENT = "com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_FORCE_PARENT";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. They are written only
     * when footer tabs are off.
     */
    private static final String
            SAVE_LAUNCH_AS_TOP_LEVEL = "save_launch_as_top_level",
            SAVE_TITLE = "save_title",
            SAVE_PARENT_CLASS_NAME = "save_parent_class_name";

    /**
     * Options menu item ids. Items that subclasses add in addActionBarSherlockMenu must use other
     * ids, or onOptionsItemSelected routes them here.
     */
    private static final int MENU_PREFS = 999;
    private static final int MENU_ABOUT = 998;

    /**
     * Set to true by initApplication and launchLoader. While it is true, setupNavigationMenu
     * returns before touching the action bar.
     */
    protected boolean requiresInit = false;
    /**
     * Registered for the database action string. onComplete broadcasts the same string after a
     * successful init, so every live instance restarts through onDatabaseChange.
     */
    private BroadcastReceiver mReceiverDatabaseChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDatabaseChange();
        }
    };

    /**
     * Restarts by starting a fresh instance of the same runtime class and then finishing this one.
     * Subclasses may override it to refresh in place instead.
     */
    protected void onDatabaseChange() {
        // restart this activity with the same data and extras
        final Intent i = new Intent(getBaseContext(), getClass());
        // Copying the data URI and the extras keeps the restarted instance on the same content.
        // getExtras returns null when the intent was launched without extras, hence the check.
        i.setData(getIntent().getData());
        final Bundle extras = getIntent().getExtras();
        if (extras != null)
            i.putExtras(extras);
        startActivity(i);
        finish();
    }

    /**
     * Empty nested type with no members.
     */
    public static class FinishActivity {
    }

    ;
    /**
     * On a kill broadcast, finishes this activity unless its simple name is the excluded one or
     * the first-activity setting ends with it. Example: the sender is "Home_Activity" and the
     * setting is "x.Home_Activity"; a receiving "Map_Activity" finishes, while the sender and the
     * first activity stay.
     */
    private BroadcastReceiver mReceiverActivityFinish = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String excludeClass = intent.getStringExtra(
                    EXTRA_INTENT_ACTION_KILL_EXCLUDE);

            // A missing exclude extra means no instance is spared by name; only the first-activity
            // check can keep this one alive.
            if ((excludeClass == null) || (!excludeClass.equals(simpleName))) {
                // prevent closing first activity
                final String firstActivity = Settings.getString(
                        "first_activity_class", "");
                // Uses a suffix match, so the setting can hold either a full or a simple class
                // name. onCreate matches the same setting with contains on the full name.
                if (!firstActivity.endsWith(simpleName))
                    finish();
            }
        }
    };

    /**
     * Created empty in onCreate, unless initialization is needed first, so subclasses can reuse
     * one toast by changing its text.
     */
    protected Toast mToast;
    /**
     * When true, onCreate stops early and onSaveInstanceState stores nothing. setupNavigationMenu
     * then only hides the action bar title and home.
     */
    protected boolean mUseFooterTabs;
    /**
     * Decides whether this activity broadcasts a kill and whether it shows the dropdown list or an
     * up arrow.
     */
    protected boolean mIsTopLevel;
    /**
     * Fully qualified name that onHomeAsUpSelected launches. When it is empty or unresolvable,
     * that method finishes instead.
     */
    protected String mParentClassName;
    /**
     * Static, so it is shared by every instance and the last assignment wins. onResume resets it
     * for the navigation root because other activities overwrite it.
     */
    protected static String mTitle;

    /**
     * The theme is set before super.onCreate so the window and the views created afterwards use
     * it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        //Setup theme depending on debug/release modes.
        if (Model.DEBUG_MODE)
            setTheme(R.style.Theme_AzimovThemeDebug);
        else
            setTheme(R.style.Theme_AzimovTheme);

        super.onCreate(savedInstanceState);

        // Both receivers are registered before the init branch, so instances that are still
        // initializing also restart or finish on broadcasts. onDestroy unregisters them.
        registerReceiver(mReceiverDatabaseChange, new IntentFilter(
                "com.selbero.azimov.model.Database.INTENT_ACTION_URI"));
        registerReceiver(mReceiverActivityFinish, new IntentFilter(
                INTENT_ACTION_KILL));
        // Registered on every path and unregistered in onDestroy.
        BusProvider.getInstance().register(this);

        // When the model reports that it needs init, the rest of the setup is skipped.
        // Model.initialize reports back through onComplete or onDbUpdateCanceled. The sliding menu
        // is still built below on this path.
        if (Model.requireInit()) {
            initApplication();
        } else {
            // check for database updates if configured
            if (getResources().getBoolean(R.bool.database_check_auto))
                Database.checkForUpdateSilent(this);

            // Window features are requested only when a subclass overrides hasProgressIndicator to
            // return true. showActivityIndicator and hideActivityIndicator drive the indeterminate
            // one.
            if (hasProgressIndicator()) {
                requestWindowFeature((long) Window.FEATURE_PROGRESS);
                requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
            }

            mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            mUseFooterTabs = Settings.getBoolean("CONFIG_use_footer_tabs", false);

            // Returning here also skips initializeSlidingMenu, so footer-tab screens get no
            // sliding menu setup and no top-level, parent or title state.
            if (mUseFooterTabs) {
                // nothing else to initialize
                return;
            }

            // this may already have this value stored by previous onSaveInstanceState(Bundle)
            if (savedInstanceState == null) {
                // A fresh launch is not top-level unless the caller set the extra.
                mIsTopLevel = getIntent().getBooleanExtra(
                        EXTRA_INTENT_LAUNCH_AS_TOP_LEVEL, false);

                // if this activity is the first to show, it should get the
                // flags of top-level
                String firstActivity = Settings.getString(
                        "first_activity_class");

                // The empty check stops an unset setting from matching every class. Otherwise the
                // configured first activity counts as top-level even when it was launched without
                // the extra.
                if (!TextUtils.isEmpty(firstActivity) && getClass().getName().contains(firstActivity)) {
                    mIsTopLevel = true;
                }

                // Must run after mIsTopLevel is settled, because initActionBarTitle branches on
                // it.
                initParentClassName(getIntent());
                initActionBarTitle(getIntent());
            } else {
                // restore state
                mIsTopLevel = savedInstanceState.getBoolean(
                        SAVE_LAUNCH_AS_TOP_LEVEL);
                // Restoring overwrites the static title that all instances share with the value
                // saved for this instance.
                mTitle = savedInstanceState.getString(SAVE_TITLE);
                mParentClassName = savedInstanceState.getString(SAVE_PARENT_CLASS_NAME);
            }

            // Runs on both fresh and restored starts. Every other instance that receives the kill
            // finishes, unless it has the same simple name or is the first activity.
            if (mIsTopLevel) {
                killOtherActivities();
            }


        }
        // Runs on the init path too, but not for footer tabs, which returned above.
        initializeSlidingMenu();
    }

    /**
     * Title precedence: a forced title comes first. Otherwise a non-top-level screen without a
     * sliding menu takes the top-level title of its forced parent, or else its parent's title. A
     * top-level screen takes its own top-level title. A non-top-level screen with a sliding menu
     * leaves the static title unchanged.
     */
    protected void initActionBarTitle(Intent intent) {
        if (intent.hasExtra(EXTRA_INTENT_FORCE_TITLE)) {
            mTitle = intent.getStringExtra(EXTRA_INTENT_FORCE_TITLE);
        } else {
            if (!mIsTopLevel) {
                if (!isSlidingMenuEnabled()) {
                    if (intent.hasExtra(EXTRA_INTENT_FORCE_PARENT)) {
                        // get the caller's title
                        String callerName = intent.getStringExtra(EXTRA_INTENT_FORCE_PARENT);
                        mTitle = NavigationTabs.getInstance(this).getTopLevelActivityTitle(callerName);
                    } else {
                        mTitle = NavigationTabs.getInstance(this).getParentTitle(getClass().getName());
                    }
                }
            } else {
                mTitle = NavigationTabs.getInstance(this).getTopLevelActivityTitle(getClass().getName());
                // The root is recorded only while both statics are null, so the first top-level
                // sliding-menu activity in the process stays the navigation root from then on.
                if ((isSlidingMenuEnabled()) && (mNavigationRootTitle == null) && (mNavigationRootClassName == null)) {
                    mNavigationRootTitle = mTitle;
                    mNavigationRootClassName = getClass().getName();
                }
            }
        }
    }

    /**
     * A forced parent from the intent wins over the parent configured for this class.
     */
    protected void initParentClassName(Intent intent) {
        if (intent.hasExtra(EXTRA_INTENT_FORCE_PARENT)) {
            mParentClassName = intent.getStringExtra(EXTRA_INTENT_FORCE_PARENT);
        } else {
            mParentClassName = NavigationTabs.getInstance(this).getParentActivity(getClass().getName());
        }
    }

    /**
     * Saves nothing for footer tabs, which matches onCreate returning before it reads these keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (!mUseFooterTabs) {
            outState.putBoolean(SAVE_LAUNCH_AS_TOP_LEVEL, mIsTopLevel);
            outState.putString(SAVE_TITLE, mTitle);
            outState.putString(SAVE_PARENT_CLASS_NAME, mParentClassName);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Reached when a CLEAR_TOP and SINGLE_TOP launch targets an existing instance. Title and
     * parent are not recomputed for the new intent.
     */
    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        Log.d(simpleName, "onNewIntent()");
        // Replaces the stored intent so later getIntent calls, such as the restart in
        // onDatabaseChange, see the newest data and extras.
        setIntent(intent);

        if ((intent != null) && intent.getBooleanExtra(
                EXTRA_INTENT_LAUNCH_AS_TOP_LEVEL, false)) {
            killOtherActivities();
        }
    }

    /**
     * The broadcast carries this activity's simple name so its own receiver skips it. Any other
     * instance with the same simple name is skipped as well.
     */
    private void killOtherActivities() {
        Log.d(TAG, simpleName + " start to kill other activities");

        // send broadcast to kill other activities
        final Intent finishIntent = new Intent(Azimov_Activity.INTENT_ACTION_KILL);
        finishIntent.putExtra(EXTRA_INTENT_ACTION_KILL_EXCLUDE, simpleName);
        sendBroadcast(finishIntent);
    }

    /**
     * Marks init as pending and hands this activity to Model.initialize as the listener for the
     * result callbacks.
     */
    protected void initApplication() {
        requiresInit = true;
        Model.initDirectories(getBaseContext());
        Model.initialize(this, this);
    }

    /**
     * Replaces this screen with the Loader activity. It is used when initialization fails.
     */
    private void launchLoader() {
        requiresInit = true;
        final Intent loadIntent = new Intent(this, Loader.class);
        startActivity(loadIntent);
        finish();
    }

    /**
     * implement this call back to handle database update
     */
    @Override
    public void onComplete(boolean initSuccess, boolean dbUpToDate,
                           String dbMessage) {
        // On success, the database broadcast reaches every registered instance, this one included,
        // so each restarts through onDatabaseChange. On failure, control passes to the loader.
        if (initSuccess) {
            // now refresh the current activity - we have an update
            Intent updateIntent = new Intent("com.selbero.azimov.model.Database.INTENT_ACTION_URI");

            sendBroadcast(updateIntent);
        } else {
            launchLoader();
        }
    }

    /**
     * Posts finish to the UI thread, so it runs there whatever thread delivers the callback.
     */
    @Override
    public void onDbUpdateCanceled() {
        // finish this activity if user cancelled update
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * Hook read in onCreate before the window features are requested. An override must return a
     * fixed answer at that point.
     */
    protected boolean hasProgressIndicator() {
        return false;
    }

    /**
     * Highlighting needs list child views, which exist only after layout. A one-shot global layout
     * listener applies the selection, and requestLayout forces a pass so it fires.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (isSlidingMenuEnabled()) {
            // The selected index is static and may hold another activity's click, so the root puts
            // back its own recorded index on each start.
            if (isNavigationRoot()) {
                mSelectedNavigationIndex = mRootNavigationIndex;
            }
            ViewTreeObserver vto = mSlidingMenuNavigationList.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(getOnSlidingMenuNavigationListGlobalLayoutListener());
            }
            mSlidingMenuNavigationList.requestLayout();
        }
    }

    /**
     * Runs on every resume, so the page view is tracked and the action bar is rebuilt each time
     * the screen returns to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        analyticsTrack();

        // Another activity may have changed the shared static title, so the root restores the
        // title recorded by initActionBarTitle.
        if (isSlidingMenuEnabled() && isNavigationRoot()) {
            mTitle = mNavigationRootTitle;
            getSupportActionBar().setTitle(mTitle);
        }
        setupNavigationMenu();
    }

    /**
     * The offset is a quarter of the current screen width, so the behind width is recomputed after
     * rotation and the highlight is applied again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isSlidingMenuEnabled()) {
            getSlidingMenu().setBehindWidth(getSlidingMenuWidth() - getSlidingMenuOffset());
            selectSlidingMenuNavigationItem(mSelectedNavigationIndex, true);
        }
    }

    /**
     * Sets up one of three action bar modes: footer tabs, a sliding menu with the home icon as its
     * toggle, or, without a sliding menu, a dropdown list for top-level screens and an up arrow
     * for the others.
     */
    protected void setupNavigationMenu() {
        // don't bother if needed to pull from the store yet
        if (requiresInit)
            return;

        if (mUseFooterTabs) {
            // hide the action bar - we have widgets in the footer to do the same
            // thing
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        } else {
            if (isSlidingMenuEnabled()) {
                ActionBar actionBar = getSupportActionBar();
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setIcon(R.drawable.ic_sliding_menu);
            } else {
                if (mIsTopLevel) {
                    // Position of this class in the navigation list. -1 is passed as the default
                    // used when it is absent.
                    final int navigationMenuIndex = NavigationTabs.getInstance(this).getNavigationMenuIndex(getClass().getSimpleName(), -1);

                    getSupportActionBar().setNavigationMode(
                            ActionBar.NAVIGATION_MODE_LIST);
                    // get the list of names/icons for the top level dropdown
                    final String[] listNames = NavigationTabs.getInstance(this).getListNames();
                    final String[] listIcons = NavigationTabs.getInstance(this).getListIcons();
                    
                    SpinnerAdapterWithIcons spinnerAdapterWithIcons;
                    
                    // The five-argument constructor, with true, is used only when the show-logo
                    // setting is on.
                    if (Settings.getBoolean("CONFIG_action_bar_show_logo", false)) {
                        spinnerAdapterWithIcons =
                                new SpinnerAdapterWithIcons(this, R.id.label,
                                        listNames,
                                        listIcons,
                                        true);
                    } else {
                        spinnerAdapterWithIcons =
                                new SpinnerAdapterWithIcons(this, R.id.label,
                                        listNames,
                                        listIcons);
                    }
                    // A three-state counter kept in Prefs: 0 means the first callback after
                    // installing the adapter has not been seen, 1 means a programmatic reselection
                    // is pending, and 2 means selections now launch activities. It is reset each
                    // time the list is set up.
                    Prefs.getInstance(getBaseContext()).put("listNavigationInitialisation", 0);

                    getSupportActionBar().setListNavigationCallbacks(
                            spinnerAdapterWithIcons,
                            new ActionBar.OnNavigationListener() {
                                @Override
                                public boolean onNavigationItemSelected(
                                        int itemPosition, long itemId) {
                                    final int listNavigationInitialized =
                                            Prefs.getInstance(getBaseContext()).get("listNavigationInitialisation", 0);

                                    // Trace with this screen at index 3: the first callback
                                    // arrives for position 0, so the state becomes 1 and item 3 is
                                    // selected. The callback for 3 sets the state to 2 and returns
                                    // false. Only the next pick launches. At index 0, the first
                                    // callback goes straight to state 2.
                                    if (listNavigationInitialized == 0) {
                                        if (navigationMenuIndex == itemPosition) {
                                            Prefs.getInstance(getBaseContext()).put("listNavigationInitialisation", 2);
                                        } else {
                                            Prefs.getInstance(getBaseContext()).put("listNavigationInitialisation", 1);
                                            getSupportActionBar().setSelectedNavigationItem(navigationMenuIndex);
                                        }

                                        return false;
                                    } else {
                                        if (listNavigationInitialized == 1) {
                                            Prefs.getInstance(getBaseContext()).put("listNavigationInitialisation", 2);
                                            return false;
                                        } else if (listNavigationInitialized == 2) {
                                            // A user pick launches the class at that position as
                                            // top-level. CLEAR_TOP with SINGLE_TOP brings back an
                                            // existing instance through onNewIntent, which then
                                            // kills the others.
                                            final String[] listClassnames = NavigationTabs.getInstance(Azimov_Activity.this).getListClassnames();

                                            final Class<?> classToLaunch =
                                                    Util.getClassFromString(listClassnames[itemPosition]);
                                            final Intent navigationIntent =
                                                    new Intent(getBaseContext(), classToLaunch);
                                            navigationIntent.putExtra("KEY_POSITION", itemPosition);

                                            navigationIntent.putExtra(EXTRA_INTENT_LAUNCH_AS_TOP_LEVEL, true);
                                            navigationIntent
                                                    .setFlags(
                                                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            startActivity(navigationIntent);
                                        }
                                    }

                                    return true;
                                }
                            });

                    // this is to hide the title/subtitle that resides behind
                    // the
                    // drop down list
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    // Hiding the title and home leaves room for the dropdown that replaces them.
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                } else {
                    // display the back arrow to go back up
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    // The up arrow arrives as android.R.id.home and is handled by
                    // onHomeAsUpSelected.
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                }
            }

            // set titles accordingly
            if (!TextUtils.isEmpty(mTitle) //
                    && (getSupportActionBar() != null)) {
                // Set only when the static title is non-empty, so a null lookup result leaves the
                // current action bar title in place.
                getSupportActionBar().setTitle(mTitle);
            }
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * The page view is named after the runtime subclass. Subclasses may override it to track
     * something else.
     */
    protected void analyticsTrack() {
        AnalyticsUtils.getInstance(this).trackPageView(getClass().getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Preferences is shown only when the resource flag is true. About is shown unless the
        // setting is false, since its default is true.
        if (getResources().getBoolean(R.bool.airmail_enabled)) {
            menu.add(0, MENU_PREFS, 0, getString(R.string.preferences));
        }

        if (Settings.getBoolean("CONFIG_enable_about", true)) {
            menu.add(0, MENU_ABOUT, 0, getString(R.string.about));
        }

        // The subclass hook runs after the default items. Its return value is ignored, so the menu
        // is always shown.
        addActionBarSherlockMenu(menu);

        return true;
    }

    /**
     * Overide this method to add menu items after the default ones have been
     * added to the menu
     */
    protected boolean addActionBarSherlockMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids handled here report true; any other id is passed to the superclass for its result.
        boolean result = true;

        switch (item.getItemId()) {
            case MENU_PREFS: {
                AnalyticsUtils.getInstance(this).trackEvent("Clicks", "Menu", "Preferences", 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                final Intent prefsActivityIntent =
                        new Intent(getBaseContext(), AppPreferences_Activity.class);
                startActivity(prefsActivityIntent);

                break;
            }
            case MENU_ABOUT: {
                AnalyticsUtils.getInstance(this).trackEvent("Clicks", "Menu", "About", 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                final Intent infoIntent =
                        new Intent(getBaseContext(), About_Activity.class);
                startActivity(infoIntent);

                break;
            }

            case android.R.id.home: {
                onHomeAsUpSelected();
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * With a sliding menu, home toggles the menu. Otherwise it goes to the parent: the parent
     * class is resolved from its name, and if none resolves, the activity finishes with its
     * transition suppressed.
     */
    protected void onHomeAsUpSelected() {
        if (isSlidingMenuEnabled()) {
            toggleSlidingMenu();
        } else {
            // send user to the parent
            Class<?> classToLaunch = null;

            if (!TextUtils.isEmpty(mParentClassName)) {
                classToLaunch =
                        Util.getClassFromString(mParentClassName);
            }

            if (classToLaunch == null) {
                finish();

                // The call sits in a nested class that is touched only under this check, for API
                // level 5 and above.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR)
                    OverridePendingTransition.invoke(this);
            } else {
                final Intent intent =
                        new Intent(getBaseContext(), classToLaunch);
                // The parent starts as top-level and reuses any existing instance, so it becomes
                // the bottom screen and kills the others.
                intent.putExtra(EXTRA_INTENT_LAUNCH_AS_TOP_LEVEL, true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        }
    }

    private static final class OverridePendingTransition {
        static void invoke(Activity activity) {
            // Zero enter and exit animations make the finish happen without a transition.
            activity.overridePendingTransition(0, 0);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Only the analytics event and the empty show_search call happen. Returning false means no
        // search is started.
        AnalyticsUtils.getInstance(this).trackEvent("Clicks", "Physical Button", "Search", 0);

        show_search(this);
        return false;

    }

    /**
     * The body is empty, so calling it has no effect.
     */
    public static void show_search(Activity app) {
    }

    ;

    /**
     * Expects a window token, such as one from View.getWindowToken on a view in the focused
     * window.
     */
    public void hideKeyboard(IBinder windowToken) {
        InputMethodManager mgr =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Safe to call from any thread, because the change is posted to the UI thread. It pairs with
     * the indeterminate progress feature requested in onCreate when hasProgressIndicator returns
     * true.
     */
    public void showActivityIndicator() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setSupportProgressBarIndeterminateVisibility(true);
            }
        });
    }

    /**
     * The counterpart of showActivityIndicator, also posted to the UI thread.
     */
    public void hideActivityIndicator() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setSupportProgressBarIndeterminateVisibility(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Each unregister has its own try block. A receiver or bus that was never registered
        // throws IllegalArgumentException, and that must not skip the remaining steps or
        // super.onDestroy.
        try {
            unregisterReceiver(mReceiverDatabaseChange);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        try {
            unregisterReceiver(mReceiverActivityFinish);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        try {
            BusProvider.getInstance().unregister(this);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // RESULT_OK is accepted silently; any other result code is only logged.
        switch (resultCode) {
            case RESULT_OK: {
                break;
            }

            default: {
                Log.i(TAG, "==> result " + resultCode
                        + " from subactivity!  Ignoring...");
                break;

            }
        }
    }

    // ------------------------------------------------------------------------------------------------
    // ActionBarSherlock Sliding Menu
    // ---------------------------------------------------------------------------------------
    protected boolean useSwipingTopFilters = false;
    /**
     * Built in initializeSlidingMenuContent in the same order as the list rows, so a row position
     * indexes straight into it.
     */
    private ArrayList<SlidingMenuNavigationItem> mSlidingMenuNavigationItems;
    private ListView mSlidingMenuNavigationList;

    /**
     * Static navigation state shared by all instances: the root's class name and title, both set
     * once; the root's row index; and the selected row, which stays -1 until the first
     * sliding-menu click in the process.
     */
    private static String mNavigationRootClassName;
    private static String mNavigationRootTitle;
    private static Integer mRootNavigationIndex;
    private static int mSelectedNavigationIndex = -1;

    /**
     * Even when disabled, a behind view is installed with sliding and touch turned off, so the
     * menu exists but cannot be opened.
     */
    protected void initializeSlidingMenu() {
        SlidingMenu slidingMenu = null;
        if (!isSlidingMenuEnabled()) {
            View mainView = getSlidingMenuContentView();
            setBehindContentView(mainView);

            // sliding is disabled, so touch is turned off too
            slidingMenu = getSlidingMenu();
            slidingMenu.setSlidingEnabled(false);
            slidingMenu.setTouchModeAbove(-1);
            slidingMenu.setTouchModeBehind(-1);
        } else {
            View mainView = getSlidingMenuContentView();
            initializeSlidingMenuContentView(mainView);
            ViewGroup.LayoutParams layoutParams = getSlidingMenuContentViewLayoutParams();
            setBehindContentView(mainView, layoutParams);

            slidingMenu = getSlidingMenu();
            slidingMenu.setSlidingEnabled(isSlidingMenuEnabled());
            // Example: if an override returns 1080 on a 1080-pixel-wide screen, the offset is 270
            // and the behind view is 810 pixels wide.
            slidingMenu.setBehindWidth(getSlidingMenuWidth() - getSlidingMenuOffset());
            slidingMenu.setTouchModeAbove(getSlidingMenuTouchModeAbove());
            slidingMenu.setTouchModeBehind(getSlidingMenuTouchModeBehind());
        }
    }

    /**
     * Looks up the header, content and footer by id. The content view must be a ListView, because
     * initializeSlidingMenuContent casts it.
     */
    protected void initializeSlidingMenuContentView(View mainView) {
        // Header
        initializeSlidingMenuHeader(mainView.findViewById(R.id.header));

        // Content
        initializeSlidingMenuContent(mainView.findViewById(R.id.content));

        // Footer
        initializeSlidingMenuFooter(mainView.findViewById(R.id.footer));
    }

    protected void initializeSlidingMenuHeader(View header) {
        // Default implementation does nothing.

    }

    /**
     * Builds one item per index of the three parallel arrays, cut to the shortest. Example: five
     * names, four icons and five classes give four items.
     */
    protected void initializeSlidingMenuContent(View content) {
        NavigationTabs navigationTabs = NavigationTabs.getInstance(this);
        String[] titles = navigationTabs.getListNames();
        String[] iconsNames = navigationTabs.getListIcons();
        String[] classNames = navigationTabs.getListClassnames();
        mSlidingMenuNavigationItems = new ArrayList<SlidingMenuNavigationItem>();

        int count = Math.min(titles.length, Math.min(iconsNames.length, classNames.length));

        SlidingMenuNavigationItem item;
        String className;
        String thisClassName = getClass().getName();
        for (int i = 0; i < count; i++) {
            className = classNames[i];
            item = new SlidingMenuNavigationItem();
            item.iconResId = Util.getResourceId(this, "drawable", iconsNames[i]);
            item.label = titles[i];
            item.cls = Util.getClassFromString(className);

            // The root index is taken by the root only while mSelectedNavigationIndex is still -1.
            // After the first click, the static selection is kept for every later activity.
            if ((mSelectedNavigationIndex < 0) && isNavigationRoot() && (thisClassName.equals(className))) {
                // Matching is on the fully qualified class name, because the class-name array
                // entries are compared with getName.
                mRootNavigationIndex = i;
            }
            mSlidingMenuNavigationItems.add(item);
        }

        SlidingMenuNavigationAdapter mSlidingMenuNavigationAdapter = new SlidingMenuNavigationAdapter(this, mSlidingMenuNavigationItems);
        ListView listView = (ListView) content;
        listView.setAdapter(mSlidingMenuNavigationAdapter);
        listView.setOnItemClickListener(getOnSlidingMenuNavigationItemClickListener());
        // Kept for onStart, the layout listener and selectSlidingMenuNavigationItem. All of them
        // need the list built here first.
        mSlidingMenuNavigationList = listView;
        // Runs only while no sliding-menu item has been clicked in this process. A root with no
        // entry of its own gets -1, so that it highlights none.
        if (mSelectedNavigationIndex < 0) {
            if (mRootNavigationIndex == null) {
                mRootNavigationIndex = -1;
            }
            // The subclass hook fires on each build until the first click sets the static
            // selection.
            onSlidingMenuInitialLoad();
        }
    }

    protected void initializeSlidingMenuFooter(View footer) {
        // Default implementation does nothing.

    }

    /**
     * Moves the highlight from the old row to the clicked one and stores the index statically for
     * later activities. The launch waits for the menu to close.
     */
    protected AdapterView.OnItemClickListener getOnSlidingMenuNavigationItemClickListener() {
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectSlidingMenuNavigationItem(mSelectedNavigationIndex, false);
                mSelectedNavigationIndex = position;
                selectSlidingMenuNavigationItem(mSelectedNavigationIndex, true);
                SlidingMenuNavigationItem slidingMenuNavigationItem = mSlidingMenuNavigationItems.get(position);
                String label = slidingMenuNavigationItem.label;
                AnalyticsUtils.getInstance(Azimov_Activity.this).trackEvent("List", "Sliding Menu Navigation", label, 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                // The launch happens in the closed listener, so the menu finishes closing before
                // the next activity starts.
                getSlidingMenu().setOnClosedListener(getOnSlidingMenuClosedListener(slidingMenuNavigationItem));
                toggleSlidingMenu();
            }
        };
    }

    protected SlidingMenu.OnClosedListener getOnSlidingMenuClosedListener(final SlidingMenuNavigationItem slidingMenuNavigationItem) {
        return new SlidingMenu.OnClosedListener() {

            @Override
            public void onClosed() {
                // The listener clears itself first, so a later close, such as one from the home
                // toggle, does not launch the item again.
                getSlidingMenu().setOnClosedListener(null);
                if (slidingMenuNavigationItem != null) {
                    Intent intent = new Intent(Azimov_Activity.this, slidingMenuNavigationItem.cls);
                    intent.putExtra(Azimov_Activity.EXTRA_INTENT_LAUNCH_AS_TOP_LEVEL, true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        };
    }

    /**
     * A one-shot listener: it removes itself and then applies the highlight to every row at once.
     */
    private ViewTreeObserver.OnGlobalLayoutListener getOnSlidingMenuNavigationListGlobalLayoutListener() {
        return new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                ViewTreeObserver vto = mSlidingMenuNavigationList.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.removeGlobalOnLayoutListener(this);
                }
                int size = mSlidingMenuNavigationItems.size();
                boolean selected;
                for (int i = 0; i < size; i++) {
                    // Only the stored index is marked selected and every other row is cleared. A
                    // value of -1 clears all rows.
                    selected = ((mSelectedNavigationIndex >= 0) && (i == mSelectedNavigationIndex));
                    selectSlidingMenuNavigationItem(i, selected);
                }
            }
        };
    }

    /**
     * Returns true only when the row's view exists. Children cover only the visible rows, so the
     * index is shifted by the first visible position. Example: index 7 with first visible row 5
     * gives child 2, and rows that are off screen give null.
     */
    private boolean selectSlidingMenuNavigationItem(int navigationIndex, boolean selected) {
        boolean result = false;

        if ((navigationIndex >= 0) && (navigationIndex < mSlidingMenuNavigationItems.size())) {
            View view = mSlidingMenuNavigationList.getChildAt(navigationIndex - mSlidingMenuNavigationList.getFirstVisiblePosition());
            if (view != null) {
                SlidingMenuNavigationItem slidingMenuNavigationItem = mSlidingMenuNavigationItems.get(navigationIndex);
                onSlidingMenuNavigationItemSelected(view, navigationIndex, slidingMenuNavigationItem, selected);
                result = true;
            }
        }

        return result;
    }

    /**
     * Hook for subclasses to restyle a row on select or deselect; the base does nothing.
     */
    protected void onSlidingMenuNavigationItemSelected(View view, int navigationIndex, SlidingMenuNavigationItem data, boolean selected) {
        // Default implementation does nothing.
    }

    protected void onSlidingMenuInitialLoad() {

    }

    /**
     * Compares against the static root name. While no root has been recorded it is null, so this
     * returns false.
     */
    protected boolean isNavigationRoot() {
        return this.getClass().getName().equals(mNavigationRootClassName);
    }

    protected View getSlidingMenuContentView() {
        // Inflates without a parent, so the layout params come from
        // getSlidingMenuContentViewLayoutParams when sliding is enabled.
        return getLayoutInflater().inflate(getSlidingMenuContentViewResId(), null, false);
    }

    protected int getSlidingMenuContentViewResId() {
        return R.layout.sliding_menu;
    }

    protected ViewGroup.LayoutParams getSlidingMenuContentViewLayoutParams() {
        return null;
    }

    /**
     * Hook for the full menu width; the offset is subtracted from it to give the behind width.
     */
    protected int getSlidingMenuWidth() {
        return 0;
    }

    protected int getSlidingMenuOffset() {
        // A quarter of the current screen width in pixels, using integer division. Example: 1080
        // gives 270.
        return getResources().getDisplayMetrics().widthPixels / 4;
    }

    protected int getSlidingMenuTouchModeAbove() {
        return 0;
    }

    protected int getSlidingMenuTouchModeBehind() {
        return 0;
    }

    /**
     * Every sliding-menu path checks this hook, so the menu stays disabled unless a subclass
     * returns true.
     */
    protected boolean isSlidingMenuEnabled() {
        return false;
    }

    protected boolean isSlidingMenuVisible() {
        return getSlidingMenu().isBehindShowing();
    }

    /**
     * Does nothing when the sliding menu is disabled. Otherwise it closes the menu if it is
     * showing and opens it if not.
     */
    protected void toggleSlidingMenu() {
        if (isSlidingMenuEnabled()) {
            SlidingMenu slidingMenu = getSlidingMenu();
            if (isSlidingMenuVisible()) {
                slidingMenu.showAbove();
            } else {
                slidingMenu.showBehind();
            }
        }
    }
}
