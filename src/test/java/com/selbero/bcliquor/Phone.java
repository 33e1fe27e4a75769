/*
 * Keeps its own stack of activity controllers and moves the app forward in small steps, in which
 * it idles the main looper, draws a frame, opens any screen the app started and removes screens
 * that are finishing. Tests call launch, then tap, type, back, open and waitFor; every action ends
 * in settle, so background work and new screens are done before the next check. Each started
 * intent is kept at the same index as its controller, so a finishing screen can return its result
 * to the screen below it. Views are found by text, content description or picture resource name
 * across the screen, its dialogs and any popup, with the topmost window searched first.
 */
package com.selbero.bcliquor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.selbero.azimov.Loader;
import com.selbero.azimov.model.Prefs;
import com.selbero.bcliquor.util.LocationFinder;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;

import contentserver.ContentServer;

/**
 * Plays the phone's part for the tests and the run driver: starts the content server stand-in, launches the app
 * from its launcher, starts the app's activities that the app asks for, hands results back, and taps, types and
 * presses back as a user would. Intents for other apps are kept in {@link #external}.
 */
public class Phone {

	/**
	 * One server for the whole process, shared by every Phone; the static methods below are
	 * synchronized on the class.
	 */
	private static ContentServer sServer;

	/**
	 * mStack and mIntents run in parallel: index i holds the controller started by intent i.
	 */
	private final ArrayList<ActivityController<? extends Activity>> mStack = new ArrayList<>();
	private final ArrayList<Intent> mIntents = new ArrayList<>();
	/** Intents the app sent to other apps (browser, mail, dialer, scanner...), in order. */
	public final ArrayList<Intent> external = new ArrayList<>();
	/** What the screen draws its frames on, of the screen's size: a view off its bounds is not drawn. */
	private Canvas mFrame = new Canvas();

	/**
	 * A phone with the app freshly installed. The app keeps its files under the fixed path /data/data/&lt;package&gt;/,
	 * which here is this machine's own folder, so the install clears it.
	 */
	public Phone() {
		delete(new File("/data/data/" + RuntimeEnvironment.getApplication().getPackageName()));
		// a touch screen: lists keep no selected row to scroll to
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// the app's location finder and preferences live as long as the process: the last phone's GPS and settings
		forget(LocationFinder.class, "mInstance");
		forget(Prefs.class, "sPrefs");
	}

	private static void forget(Class<?> cls, String singleton) {
		try {
			Field field = cls.getDeclaredField(singleton);
			field.setAccessible(true);
			// Setting with a null receiver only works on static fields.
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Robolectric's own TabHost puts the tab indicators over the pages and ignores taps: the phone's is real. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	/** The real tab spec keeps its indicator and content, for the real TabHost. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		// Children go first, since a directory must be empty before it can be deleted; failed
		// deletes are ignored.
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	/** The content server stand-in, started once for this process. */
	public static synchronized ContentServer server() {
		startServer();
		return sServer;
	}

	/** Takes the content server stand-in down, as a network failure would. */
	public static synchronized void stopServer() {
		if (sServer != null) {
			sServer.stop();
			// Cleared so that a later startServer starts a new server.
			sServer = null;
		}
	}

	/** Starts the content server stand-in once for this process. */
	public static synchronized void startServer() {
		if (sServer == null) {
			try {
				// Each start serves from a new temporary directory.
				sServer = ContentServer.start(java.nio.file.Files.createTempDirectory("contentserver").toFile());
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Starts the app from its launcher and waits for its first screen; the sliding menu opens by itself on the
	 * first screen, and the user closes it.
	 */
	public static Phone launch() {
		startServer();
		Phone phone = new Phone();
		phone.startApp();
		// Loader is the launcher screen and moves on to the products hub by itself.
		phone.waitFor(Products_Activity.class);
		phone.closeMenu();
		return phone;
	}

	/**
	 * Waits a moment for the sliding menu, which opens by itself on the first screen the process shows, and
	 * closes it with a tap beside it.
	 */
	public void closeMenu() {
		SlidingMenu menu = ((SlidingFragmentActivity) current()).getSlidingMenu();
		// 1200 ms of looper time lets the menu finish opening before the check.
		shadowOf(Looper.getMainLooper()).idleFor(1200, TimeUnit.MILLISECONDS);
		if (!menu.isBehindShowing()) {
			return;
		}
		View root = current().getWindow().getDecorView();
		// A tap 5 px from the right edge lands beside the open menu and closes it.
		touch(root, root.getWidth() - 5, root.getHeight() / 2f);
		waitUntil("the sliding menu to close", () -> !menu.isBehindShowing());
	}

	/** Taps the app's launcher icon. */
	public void startApp() {
		open(new Intent(RuntimeEnvironment.getApplication(), Loader.class));
	}

	/** Starts one activity of the app with the given intent, as another screen or the system would. */
	public void open(Intent intent) {
		if (!mStack.isEmpty()) {
			// The screen being covered is paused and stopped, as the system does.
			top().pause().stop();
		}
		mIntents.add(intent);
		// setup takes the new activity through create, start and resume.
		mStack.add(Robolectric.buildActivity(activityClass(intent), intent).setup());
		settle();
	}

	public Activity current() {
		return top().get();
	}

	/** Lets the app run until its top screen is of the given class. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitFor(Class<T> cls) {
		// Thirty seconds of real time before giving up with a description of the screen.
		long end = System.currentTimeMillis() + 30000;
		while (!mStack.isEmpty() && !cls.isInstance(current())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for " + cls.getSimpleName() + ", screen is " + describe());
			}
			step();
		}
		return (T) current();
	}

	/**
	 * Lets the app run for a while: background work, timers and the screens it starts, until a pager that changes
	 * its page has come to rest (a pager that is still sliding takes a touch as the stop of its slide).
	 */
	public void settle() {
		// Ten steps give background work about 200 ms of both real and looper time.
		for (int i = 0; i < 10; i++) {
			step();
		}
		waitUntil("the pages to come to rest", () -> {
			ViewPager pager = first(roots(), ViewPager.class);
			// At rest, a pager's scroll equals its page times its width; on page 2 at 720 px wide
			// that is 1440.
			return pager == null || pager.getScrollX() == pager.getCurrentItem() * pager.getWidth();
		});
	}

	/** Lets the app run until the condition holds. */
	public void waitUntil(String what, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for " + what + ", screen is " + describe());
			}
			step();
		}
	}

	private void step() {
		try {
			// The real sleep lets background threads run; the idle then runs 20 ms of main-looper
			// time.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		if (!mStack.isEmpty()) {
			// a frame: scrolling views such as a pager move on as the screen redraws
			View screen = current().getWindow().getDecorView();
			if (mFrame.getWidth() != screen.getWidth() || mFrame.getHeight() != screen.getHeight()) {
				// Bitmaps cannot have a zero size, so each side is at least 1.
				mFrame = new Canvas(Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
						Bitmap.Config.ARGB_8888));
			}
			screen.draw(mFrame);
		}
		// Only one started activity is taken per step: the app's own screens are opened, and
		// anything else is recorded as external.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null && next.getComponent() != null
				&& next.getComponent().getClassName().startsWith("com.selbero.")) {
			open(next);
		} else if (next != null) {
			external.add(next);
		}
		// Goes backwards so that removing an entry does not shift the ones still to visit.
		for (int i = mStack.size() - 1; i >= 0; i--) {
			if (mStack.get(i).get().isFinishing()) {
				finish(i);
			}
		}
	}

	private void finish(int index) {
		boolean wasTop = index == mStack.size() - 1;
		ActivityController<? extends Activity> done = mStack.remove(index);
		Intent request = mIntents.remove(index);
		Activity finished = done.get();
		if (wasTop) {
			// Only the top screen was resumed; the ones under it were already stopped when they
			// were covered.
			done.pause().stop();
		}
		done.destroy();
		if (wasTop && !mStack.isEmpty()) {
			try {
				// The finished screen's result goes back to the new top with the intent that
				// started it.
				shadowOf(current()).receiveResult(request, shadowOf(finished).getResultCode(),
						shadowOf(finished).getResultIntent());
			} catch (RuntimeException notForResult) {
				// a result only goes back to a screen that asked for one
			}
			// The uncovered screen comes back through restart, start and resume.
			top().restart().start().resume();
		}
	}

	/** Hands a result back to the top screen for the intent it sent to another app (e.g. the scanner). */
	public void answer(Intent request, int resultCode, Intent data) {
		shadowOf(current()).receiveResult(request, resultCode, data);
		settle();
	}

	/**
	 * Taps the view, list row, dialog button or menu item showing the text (or a picture of that name), swiping the
	 * screen's list to the row first if it is below the screen's edge.
	 */
	public void tap(String text) {
		View view = find(text);
		// A menu item is tried only when no view shows the text.
		MenuItem item = view == null ? menuItem(text) : null;
		if (item != null) {
			invoke(item);
			settle();
			return;
		}
		// Otherwise the screen's list is scrolled to bring the row into view, and the search is
		// repeated.
		if (view == null && seek(text)) {
			view = find(text);
		}
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" on " + describe());
		}
		// Scrolls the view onto the screen before measuring, so the touch lands on it.
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		shadowOf(Looper.getMainLooper()).idle();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		touch(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	/**
	 * Touches the screen at a point, in the pixels of {@link #shot}: the top window (a dialog over the screen) takes
	 * it.
	 */
	public void touch(float x, float y) {
		List<View> roots = roots();
		// The last root is the topmost window.
		View root = roots.get(roots.size() - 1);
		int[] at = new int[2];
		root.getLocationOnScreen(at);
		// Converts screen coordinates into the window's own.
		touch(root, x - at[0], y - at[1]);
	}

	/** Touches the screen at a point of the window, as a finger would. */
	public void touch(View root, float x, float y) {
		// a screen drops input for a moment after it shows
		shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS);
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		// Down, then up 50 ms later at the same point, reads as a short tap.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	private MenuItem menuItem(String title) {
		Menu menu = shadowOf(current()).getOptionsMenu();
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (title.contentEquals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void invoke(MenuItem item) {
		try {
			// The item's public invoke() is looked up by name at runtime; a class without it fails
			// the test.
			item.getClass().getMethod("invoke").invoke(item);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Types text into the focused field, of a dialog over the screen if one shows. */
	public void type(String text) {
		field().append(text);
		settle();
	}

	/** Presses the keyboard's action key (search, done...) for the focused field. */
	public void enter() {
		EditText field = field();
		// The mask keeps only the action part of the field's IME options.
		field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		settle();
	}

	/** The focused field of the top window, or its first field; else the first field of a window under it. */
	private EditText field() {
		List<View> roots = roots();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View focus = roots.get(i).findFocus();
			// Tries the focused field first, then the window's first field, from the top window
			// down.
			EditText field = focus instanceof EditText ? (EditText) focus : first(roots.get(i), EditText.class);
			if (field != null) {
				return field;
			}
		}
		throw new AssertionError("no field on " + describe());
	}

	public void back() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog that is showing takes the back press before the screen does.
		if (dialog != null && dialog.isShowing()) {
			dialog.onBackPressed();
		} else {
			current().onBackPressed();
		}
		settle();
	}

	/** Puts the device at a place, as the GPS would. */
	public static void locate(double latitude, double longitude) {
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// Both providers get the same fix, so whichever one the app listens to reports it.
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location l = new Location(provider);
			l.setLatitude(latitude);
			l.setLongitude(longitude);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** The texts on screen, the top screen's first, then those of a dialog over it. */
	public List<String> texts() {
		ArrayList<String> texts = new ArrayList<>();
		for (View root : roots()) {
			collect(root, texts);
		}
		return texts;
	}

	public boolean shows(String text) {
		return find(text) != null;
	}

	/** Lets the app run until a row of the screen's list shows the text, and scrolls that row to the top. */
	public void scrollTo(String text) {
		waitUntil("\"" + text + "\" in the list", () -> seek(text));
	}

	/**
	 * Scrolls the screen's list from its top, as a finger would, until the row showing the text is at the top; false
	 * when no row shows it.
	 */
	public boolean seek(String text) {
		// This is the app's R.id.list, not android.R.id.list; without a ListView, seek only checks
		// whether the text already shows.
		View view = current().findViewById(R.id.list);
		if (!(view instanceof ListView)) {
			return shows(text);
		}
		ListView list = (ListView) view;
		// Selects positions 0, 1, 2 and so on until the text appears, and gives up past the last
		// position.
		for (int i = 0; !shows(text); i++) {
			if (i >= list.getCount()) {
				return false;
			}
			list.setSelection(i);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
		// Then puts the found row's own position at the top.
		list.setSelection(list.getPositionForView(find(text)));
		shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		return true;
	}

	/** Saves a picture of the screen (and of a dialog over it) as a PNG. */
	public void shot(File png) throws Exception {
		View root = current().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		// Each window is drawn at its offset on the screen, bottom to top.
		for (View view : roots()) {
			canvas.save();
			int[] at = new int[2];
			view.getLocationOnScreen(at);
			canvas.translate(at[0], at[1]);
			view.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	public String describe() {
		return (mStack.isEmpty() ? "none" : current().getClass().getSimpleName()) + " " + texts();
	}

	private ActivityController<? extends Activity> top() {
		return mStack.get(mStack.size() - 1);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private List<View> roots() {
		ArrayList<View> roots = new ArrayList<>();
		if (!mStack.isEmpty()) {
			roots.add(current().getWindow().getDecorView());
		}
		// Includes every dialog shown so far that is still showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				roots.add(d.getWindow().getDecorView());
			}
		}
		// A showing popup is added last, as the topmost window.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup != null && popup.isShowing()) {
			roots.add(popup.getContentView().getRootView());
		}
		return roots;
	}

	/** The view showing the text (or a picture of that name), on a dialog over the screen first; null if none. */
	public View find(String text) {
		List<View> roots = roots();
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = find(roots.get(i), text);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		// A hidden view and its whole subtree are skipped.
		if (!view.isShown()) {
			return null;
		}
		if ((view instanceof TextView && text.contentEquals(((TextView) view).getText()))
				|| text.contentEquals(String.valueOf(view.getContentDescription())) || text.equals(imageName(view))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The resource name of the picture an image view shows: a tile's word is in its picture. */
	private static String imageName(View view) {
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			try {
				int id = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
				// An id of 0 means the drawable was not made from a resource.
				return id > 0 ? view.getResources().getResourceEntryName(id) : null;
			} catch (RuntimeException notFromAResource) {
				// a downloaded picture has no resource name
			}
		}
		return null;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped, so indexes into the list count only visible words.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	private static <T extends View> T first(List<View> roots, Class<T> cls) {
		for (View root : roots) {
			T found = first(root, cls);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T first(View view, Class<T> cls) {
		// Returns the first shown instance, depth-first.
		if (cls.isInstance(view) && view.isShown()) {
			return (T) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = first(group.getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
