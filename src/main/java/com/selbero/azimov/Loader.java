/*
 * Runs the app's startup sequence as a small state machine: a splash screen while the model loads,
 * then an interstitial video until it has played to completion once, then an interstitial picture,
 * then the main activity. loadSteps dispatches on mLoaderSteps. Each step either stops to wait for
 * a callback, such as model completion, video completion or a timer, or falls through to the next
 * case. Fragment swaps go through putFragmentInContentLayout. When a commit is refused, the step
 * stays recorded and mFragmentCannotLoad makes OnFragmentAttached rerun it once the empty fragment
 * resumes. Timers run on Model.TIMER and hop back to the UI thread before advancing.
 */
package com.selbero.azimov;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.selbero.azimov.fragments.EmptyFragmentWithCallbackOnResume;
import com.selbero.azimov.fragments.Interstitial_F;
import com.selbero.azimov.fragments.Splash_F;
import com.selbero.azimov.fragments.VideoPlayer_F;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.DownloadAPI;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.util.AnalyticsUtils;

import java.util.Date;
import java.util.TimerTask;

import net.hockeyapp.android.CrashManager;

/**
 * Class to load the model and, while model loads, display a splash screen
 *
 */
public class Loader extends FragmentActivity
        implements Model.OnModelInitializeListener, MediaPlayer.OnCompletionListener,
        EmptyFragmentWithCallbackOnResume.OnFragmentAttachedListener {

    /**
     * Minimum interstitial time in seconds.
     */
    private final static int MIN_INTERSTITIAL_TIME_SECS = 2;

    /**
     * The minimum amount of time that a splash screen must be displayed
     */
    private final static int MIN_SPLASH_TIME = 2000;

    private static final String TAG = "Loader";

    private static final String PREF_VIDEO_PLAYED = "com.selbero.azimov.Loader.PREF_VIDEO_PLAYED";

    public static final String LAUNCH_PARAMS = "launchParams";

    /**
     * Enum to hold various possible loader steps
     */
    private enum LoaderStepsEnum {
        START,                      // initial step
        SHOW_MULTI_EVENT_PICKER,
        SHOW_SPLASH,                // show a splash screen
        INIT_MODEL,                 // initialize the model and database
        MODEL_LOADED,               // model loaded successfully
        SHOW_INTERSTITIAL_VIDEO,    // interstitial video, displayed until it has been played once
        SHOW_INTERSTITIAL_PICTURE,  // interstitial image, displayed if one is available
        LAUNCH_MAIN                 // load the main activity
    }

    /**
     * Start time of the splash screen
     */
    private long mSplashStartTime;

    /**
     * Current loader step
     */
    private LoaderStepsEnum mLoaderSteps;


    /**
     * Set when a fragment commit threw IllegalStateException; cleared by OnFragmentAttached just
     * before it retries the current step.
     */
    private boolean mFragmentCannotLoad = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loader_layout);

        // Crash reporting is registered only when a non-empty id is configured.
        final String hockeyAppId = Settings.getString("ANDROID_CONFIG_hockeyapp_id");
        // Init HockeyApp
        if (!TextUtils.isEmpty(hockeyAppId)) {
            CrashManager.register(this, "https://rink.hockeyapp.net/", hockeyAppId);
        }

        Model.initDirectories(getBaseContext());

        // Debug mode turns on only when the launch URI's host equals the debug_host string, its
        // staging query parameter is exactly "1", and deleting the current database succeeds.
        boolean debugModeEnabled = false;
        // Enable debug mode if needed
        final Uri debugMode = getIntent().getData();
        if (debugMode != null) {
            final String debugHost = debugMode.getHost();
            if (debugHost != null && debugHost.equals(getString(R.string.debug_host))) {
                if ("1".equals(debugMode.getQueryParameter("staging"))) {    // Staging server
                    if (Database.deleteCurrentDatabase(this)) {
                        debugModeEnabled = true;
                        DownloadAPI.DEBUG_API_ROOT = "http://staging.example/";
                    }
                }
            }
        }
        // DEBUG MODE
        if (debugModeEnabled) {
            Model.DEBUG_MODE = true;
        } else {
            // These are static values that live as long as the process, so they are reset here;
            // otherwise an earlier debug launch in the same process would keep its API root.
            Model.DEBUG_MODE = false;
            DownloadAPI.DEBUG_API_ROOT = null;
        }

        // Need an empty fragment to determine when app can pop up fragments
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Its onResume triggers OnFragmentAttached, which marks the point where fragment commits
        // are accepted again.
        EmptyFragmentWithCallbackOnResume emptyFragment = new EmptyFragmentWithCallbackOnResume();
        ft.add(emptyFragment, "Empty Fragment");
        ft.commit();

        loadSteps(LoaderStepsEnum.START);
    }

    /**
     * Method is called when fragment is successfully attached and is in its onResume state.
     */
    @Override
    public void OnFragmentAttached() {
        //Load any steps that could not be loaded if fragments have is in between state
        if (mFragmentCannotLoad) {
            mFragmentCannotLoad = false;
            // mLoaderSteps still holds the step whose commit failed, so this replays it; for
            // example, a refused splash commit leaves START and the splash is shown again.
            loadSteps();
        }
    }

    /**
     * Replaces whatever fills the container, and returns false instead of throwing when commit is
     * rejected with IllegalStateException, which happens once the activity state has been saved.
     */
    private boolean putFragmentInContentLayout(Fragment contentFragment) {
        boolean fragmentAdded = false;
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container, contentFragment);

        try {
            ft.commit();
            fragmentAdded = true;
        } catch (IllegalStateException e) {
            mFragmentCannotLoad = true;
        }

        return fragmentAdded;
    }

    private void loadSteps(LoaderStepsEnum loaderStepsEnum) {
        mLoaderSteps = loaderStepsEnum;
        loadSteps();
    }

    private void loadSteps() {
        // Once the activity is finishing, no further step runs.
        if (isFinishing()) {
            finish();
        } else {
            // From MODEL_LOADED onward the cases have no break: each step that has nothing to show
            // falls into the next, ending at LAUNCH_MAIN.
            switch (mLoaderSteps) {
                case START:
                case SHOW_SPLASH:
                    // A shown splash breaks out to initModel; a refused commit returns and waits
                    // for the retry without starting the model.
                    if (showSplash()) {
                        break;
                    } else {
                        return;
                    }

                case INIT_MODEL:
                    // Breaking out of the switch leads straight to initModel.
                    break;

                case MODEL_LOADED:
                    afterModelLoaded();

                case SHOW_INTERSTITIAL_VIDEO:
                    // The video plays only if it is enabled in resources and not yet marked as
                    // played; onCompletion later resumes at SHOW_INTERSTITIAL_PICTURE.
                    final boolean videoPlayed = Prefs.getInstance(this).get(PREF_VIDEO_PLAYED, false);
                    if (getResources().getBoolean(R.bool.info_interstitial_video_enabled) && !videoPlayed) {
                        showInterstitialVideo();
                        return;
                    } else {
                        // Pass through to next step
                    }
                case SHOW_INTERSTITIAL_PICTURE:
                    // With no interstitial bitmap available, control falls into LAUNCH_MAIN.
                    final Bitmap interstitialBmp = Interstitial_F.getInterstitialBitmap(this);
                    if (interstitialBmp != null) {
                        showInterstitialPicture(interstitialBmp);
                        return;
                    } else {
                        // Pass through to next step
                    }
                case LAUNCH_MAIN:
                    routeToFirstActivity();
                    finish();
                    return;

                default:
                    return;
            }
            // Splash shown or model init requested: initialize the model
            initModel();
        }

    }

    private boolean showSplash() {
        // onComplete reads this timestamp to work out how long the splash has been visible.
        mSplashStartTime = new Date().getTime();

        return putFragmentInContentLayout(new Splash_F());
    }

    private void initModel() {
        // This activity is passed as the listener, so the result arrives through onComplete or
        // onDbUpdateCanceled.
        Model.initialize(this, this);
    }

    @Override
    public void onComplete(final boolean success, final boolean expected, final String msg) {

        // Both outcomes are delivered on the UI thread, because loadSteps swaps fragments and
        // crash builds a dialog.
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (success) {
                            loadSteps(LoaderStepsEnum.MODEL_LOADED);
                        } else {
                            crash(expected, msg);
                        }
                    }
                });
            }
        };

        long run_time = new Date().getTime() - mSplashStartTime;
        int min_splash_time = Settings.getInt("info_min_splash_milli_sec", MIN_SPLASH_TIME);
        // Only a success waits for the minimum; for example, with the 2000 ms default and 500 ms
        // already shown, the task runs 1500 ms later, while a failure is reported at once.
        if (success && run_time < min_splash_time) {
            // keep the splash visible at least for the minimum splash time
            Model.TIMER.schedule(task, min_splash_time - run_time);
        } else {
            // Calling run directly still posts the work to the UI thread through runOnUiThread.
            task.run();
        }
    }

    private void crash(boolean expected, final String msg) {
        // The dialog cannot be cancelled by back or an outside touch, so closing it always
        // finishes the loader; the title tells an expected failure apart from an unexpected one.
        new AlertDialog.Builder(this)
                .setTitle(expected ? R.string.can_not_run : R.string.oops)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(R.string.close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Loader.this.finish();
                            }
                        })
                .show();
    }

    /**
     * On database update canceled. The main screen is not ready yet, so just exit.
     */
    @Override
    public void onDbUpdateCanceled() {
        runOnUiThread(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    protected void afterModelLoaded() {

        AnalyticsUtils.clearAnalyticsInstance();
        AnalyticsUtils.getInstance(this).trackPageView(this.getClass().getSimpleName());

        // One analytics event records either way whether external storage was mounted when the
        // model finished loading.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AnalyticsUtils.getInstance(this).trackEvent("Model", "External Storage", "Available", 0);
        } else {
            AnalyticsUtils.getInstance(this).trackEvent("Model", "External Storage", "Not Available", 0);
        }
    }

    /**
     * Show the interstitial video
     */
    private void showInterstitialVideo() {
        final VideoPlayer_F videoPlayer_f = new VideoPlayer_F();
        final Bundle args = new Bundle();
        // The player is pointed at the bundled raw video through an android.resource URI built
        // from the package name and the resource id.
        args.putString("com.selbero.azimov.model.Constants.KEY_URL",
                "android.resource://" + getApplication().getPackageName() + "/" + R.raw.video);
        videoPlayer_f.setArguments(args);

        putFragmentInContentLayout(videoPlayer_f);
    }

    /**
     * Callback triggered after completion of a video
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Persisting the flag keeps the SHOW_INTERSTITIAL_VIDEO step from playing the video on
        // later launches.
        Prefs.getInstance(this).put(PREF_VIDEO_PLAYED, true);
        loadSteps(LoaderStepsEnum.SHOW_INTERSTITIAL_PICTURE);
    }

    /**
     * Show interstitial picture.
     *
     * @param interstitialBmp The interstitial bitmap to show.
     */
    private void showInterstitialPicture(Bitmap interstitialBmp) {
        final Interstitial_F interstitial_f = new Interstitial_F(interstitialBmp);
        boolean fragmentAdded = putFragmentInContentLayout(interstitial_f);

        if (fragmentAdded) {
            // The move to LAUNCH_MAIN is scheduled only after a successful commit; the configured
            // duration is in seconds, so the default 2 becomes a 2000 ms delay.
            Model.TIMER.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            loadSteps(LoaderStepsEnum.LAUNCH_MAIN);
                        }
                    });
                }
            }, Settings.getInt("info_interstitial_duration_secs", Integer.valueOf(MIN_INTERSTITIAL_TIME_SECS)) * 1000);
        }

    }

    /**
     * Route to the first activity in app navigation (dashboard or first item in footer)
     */
    private void routeToFirstActivity() {
        // post 'finish activity' event
        BusProvider.post(new Azimov_Activity.FinishActivity());

        // Main is started only after the FinishActivity event has been posted on the bus.
        final Intent intent = new Intent(this, Main.class);
        startActivity(intent);
        finish();
    }

}
