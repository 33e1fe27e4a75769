/*
 * Drives the app through a Phone as a user would: it taps texts, reads what is on screen, and
 * checks the intents the app hands to other apps. Each test launches a fresh Phone, which clears
 * the app's data and closes the sliding menu, so every test starts on the products hub with
 * nothing stored. Push tests deliver alerts through PushManager. That sends them through
 * PushReceiver into PersistentStorage, and the list screen later reads them back from there. The
 * other tests open the framework's web and list screens directly by intent and inspect their
 * views.
 */
package com.selbero.bcliquor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbero.azimov.PushMessageList_Activity;
import com.selbero.azimov.ShowMoreList_Activity;
import com.selbero.azimov.WebInfo_Activity;
import com.selbero.azimov.adapter.LineBarAdapter.LineBarItem;
import com.selbero.azimov.adapter.ShowMoreCursorAdapter;
import com.selbero.azimov.fragments.WebViewTwitter_F;
import com.selbero.azimov.fragments.WebView_F;
import com.selbero.azimov.view.LineButton;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * About (the app's and the framework's), Preferences with push on or off, push messages (details, close, list),
 * and the framework's web page and full-list screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutRateWebsiteAndFeedbackStartTheirIntentsWithTheConfiguredValues() {
		Phone phone = Phone.launch();
		openAbout(phone);

		phone.tap("Rate this app");
		// Rate and website go through a chooser; chosen checks that wrapper and returns the intent
		// inside it.
		assertEquals("market://details?id=com.selbero.bcliquor", chosen(phone).getDataString());

		phone.tap("Visit our website");
		assertEquals(phone.current().getString(R.string.INFO_website_url), chosen(phone).getDataString());

		phone.tap("Send feedback");
		Intent mail = chosen(phone);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// EXTRA_EMAIL is a string array; comparing it as a list checks that it holds exactly the
		// one configured address.
		assertEquals(List.of(phone.current().getString(R.string.INFO_info_feedback_email)),
				Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals(phone.current().getString(R.string.INFO_info_feedback_subject),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The expected body is built from the same template resource with the arguments the screen
		// is expected to pass, so changing either the template's placeholders or those arguments
		// breaks this check.
		assertEquals(phone.current().getString(R.string.about_feedback_device_info, Build.MODEL,
				Build.VERSION.RELEASE, "1.0", 1, "BC Liquor"), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(phone.shows(phone.current().getString(R.string.INFO_info_text)));
	}

	@Test
	public void theOverflowAboutIsTheFrameworksAboutWithTheInfoTableTexts() {
		Phone phone = Phone.launch();
		phone.tap("More options");
		// About is not a view but an options-menu item, which Phone.tap invokes directly when no
		// view shows the text.
		phone.tap("About");
		// Fully qualified because this package has its own About_Activity, the one openAbout waits
		// for.
		phone.waitFor(com.selbero.azimov.About_Activity.class);

		assertTrue(phone.texts().toString(), phone.shows(
				"Browse wines, beers, spirits and ciders, find a store near you and pair drinks with food."));
		phone.tap("Send feedback");
		// This mail is the last external intent itself, not wrapped in a chooser as in the app's
		// own About.
		Intent mail = phone.external.get(phone.external.size() - 1);
		assertEquals(List.of("feedback@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("App feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void preferencesSwitchPushOnAndOffThroughThePushService() {
		Phone phone = Phone.launch();
		phone.tap("More options");
		phone.tap("Preferences");
		// the screen's preference listener must outlive a garbage collection
		System.gc();

		// The first tap must leave push enabled and the second must disable it, so each tap
		// switches the state.
		phone.tap("Push notifications");
		assertTrue(PushManager.isPushEnabled());
		phone.tap("Push notifications");
		assertFalse(PushManager.isPushEnabled());
	}

	@Test
	public void aPushIsShownKeptAndListedAndItsCloseOpensTheProductsHub() {
		Phone phone = Phone.launch();
		// Push is switched on directly so that the delivered alert is handled.
		PushManager.enablePush();
		openAbout(phone);

		// The alert reaches PushReceiver, which stores it and starts the details screen; Phone
		// picks that start up while it waits.
		PushManager.deliverPush(phone.current(), "Half price on cider");
		phone.waitFor(NotificationDetails_Activity.class);
		assertTrue(phone.shows("Half price on cider"));
		phone.tap("Close");
		// Close leads to the products hub, not back to About, which was on top before the push.
		assertTrue(phone.describe(), phone.current() instanceof Products_Activity);

		// The list reads PersistentStorage, so the alert showing here proves the receiver kept it.
		phone.open(new Intent(phone.current(), PushMessageList_Activity.class));
		assertTrue(phone.shows("Half price on cider"));
	}

	@Test
	public void readingAListedPushMarksThatOneRead() {
		Phone phone = Phone.launch();
		PushManager.enablePush();
		// Each alert opens its own details screen, and back closes it before the next alert
		// arrives.
		for (String alert : new String[] {"Half price on cider", "New wines in store"}) {
			PushManager.deliverPush(phone.current(), alert);
			phone.waitFor(NotificationDetails_Activity.class);
			phone.back();
		}
		phone.open(new Intent(phone.current(), PushMessageList_Activity.class));
		// Newest first: the alert delivered second heads the list, and subList(0, 2) relies on the
		// rows being the first texts on the screen.
		assertEquals(List.of("New wines in store", "Half price on cider"), phone.texts().subList(0, 2));
		assertTrue(bold(phone, "Half price on cider"));

		phone.tap("Half price on cider");
		// bold below searches the current screen, so reading must show "Message" over the list
		// without replacing it as the top screen.
		assertTrue(phone.texts().toString(), phone.shows("Message"));
		// Only the tapped row loses its bold; the other message stays unread.
		assertFalse(bold(phone, "Half price on cider"));
		assertTrue(bold(phone, "New wines in store"));
	}

	@Test
	public void aPushOnAStorageOfTheFirstVersionAddsBothLaterTables() {
		Phone phone = Phone.launch();
		File file = phone.current().getDatabasePath("persistentstorage.db");
		// Builds a first-version storage file by hand with only UserLocations, so the storage
		// opened for the next push has to add the later tables.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE UserLocations (_id INTEGER PRIMARY KEY, label TEXT, latitude INTEGER, "
				+ "longitude INTEGER, icon TEXT)");
		// The user_version of 1 marks the file as the first version.
		old.setVersion(1);
		old.close();

		PushManager.enablePush();
		PushManager.deliverPush(phone.current(), "Half price on cider");
		phone.waitFor(NotificationDetails_Activity.class);
		// Opened read-only after the receiver has closed its storage, only to read the schema.
		SQLiteDatabase storage = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor tables = storage.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('ImageRatings', "
				+ "'PushMessages')", null)) {
			// A count of 2 means both later tables were added, not just the one the push writes
			// to.
			assertEquals(2, tables.getCount());
		} finally {
			storage.close();
		}
	}

	@Test
	public void webInfoLoadsItsPageUrlOrTheConfiguredSite() {
		Phone phone = Phone.launch();
		phone.open(new Intent(phone.current(), WebInfo_Activity.class)
				.putExtra(WebView_F.EXTRA_URL, "http://localhost:8765/stores.html"));
		assertEquals("http://localhost:8765/stores.html", loadedUrl(phone));
		phone.back();

		// Without EXTRA_URL, the screen loads the root of the configured site.
		phone.open(new Intent(phone.current(), WebInfo_Activity.class));
		assertEquals("http://localhost:8765/", loadedUrl(phone));
		phone.back();

		phone.open(new Intent(phone.current(), WebInfo_Activity.class)
				.putExtra(WebView_F.EXTRA_URL, "https://twitter.com/bcliquor"));
		assertEquals("https://twitter.com/bcliquor", loadedUrl(phone));
		// An address on that host puts WebViewTwitter_F into the layout instead of the plain web
		// fragment.
		assertTrue(((FragmentActivity) phone.current()).getSupportFragmentManager()
				.findFragmentById(R.id.layout) instanceof WebViewTwitter_F);
	}

	@Test
	public void showMoreListShowsTheRowsItIsLaunchedWith() {
		Phone phone = Phone.launch();
		// The second row has no second text, so its address takes that place among the texts, as
		// the expected list shows.
		ShowMoreList_Activity.launchArrayList(phone.current(), List.of(
				new LineBarItem("Kelowna", "3 stores", R.drawable.nav_stores, null),
				new LineBarItem("Victoria", null, 0, "http://localhost:8765/victoria")));
		phone.waitFor(ShowMoreList_Activity.class);

		assertEquals(List.of("Kelowna", "3 stores", "Victoria", "http://localhost:8765/victoria"),
				phone.texts().subList(0, 4));
	}

	@Test
	public void showMoreListRowsReusedFromRowsWithoutIconShowTheirIcons() {
		Phone phone = Phone.launch();
		List<LineBarItem> items = new ArrayList<>();
		// Rows 1 to 15 have no icon and 16 to 30 have one, so scrolling down makes icon rows reuse
		// views that were first bound without an icon.
		for (int i = 1; i <= 30; i++) {
			items.add(new LineBarItem("Store " + i, null, i > 15 ? R.drawable.nav_stores : 0, null));
		}
		ShowMoreList_Activity.launchArrayList(phone.current(), items);
		ListView list = (ListView) phone.waitFor(ShowMoreList_Activity.class).findViewById(android.R.id.list);
		for (int i = 0; i < items.size(); i++) {
			// Selecting each position in turn scrolls the list and recycles row views; the 50 ms
			// idle lets each layout pass run.
			list.setSelection(i);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
		View row = phone.find("Store 30");
		// Climbs from the matched text up to its row view, the LineButton.
		while (!(row instanceof LineButton)) {
			row = (View) row.getParent();
		}
		assertEquals(View.VISIBLE, ((LineButton) row).getIconView().getVisibility());
	}

	@Test
	public void aFullCursorListComesBackInANewProcess() throws Exception {
		Phone phone = Phone.launch();
		// The list is given as a query plus an adapter class; serial is aliased to _id because
		// cursor adapters need that column.
		ShowMoreList_Activity.launchCursorList(phone.current(), "SELECT serial AS _id, name FROM venue ORDER BY name",
				null, StoreNames.class);
		Intent intent = phone.waitFor(ShowMoreList_Activity.class).getIntent();
		// the system ends the process in the background and starts the screen again from its intent
		Field adapterClass = ShowMoreList_Activity.class.getDeclaredField("sAdapterClass");
		adapterClass.setAccessible(true);
		// Only the static field is cleared, and the intent keeps what launchCursorList put in it,
		// so the reopened screen has to rebuild its list from the intent alone.
		adapterClass.set(null, null);
		phone.open(intent);
		phone.waitUntil("the stores to show", () -> phone.shows("Douglas Street"));
	}

	/** The stores' names in a full list, as a screen's show-more list hands them on. */
	public static class StoreNames extends ShowMoreCursorAdapter {
		/**
		 * Public, static and constructed from a Context alone, because the screen receives it as a
		 * class rather than an instance.
		 */
		public StoreNames(Context context) {
			super(context, R.layout.row_2lines);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			((TextView) view.findViewById(R.id.title)).setText(cursor.getString(1));
		}
	}

	/** Opens the app's About from the sliding menu. */
	private static void openAbout(Phone phone) {
		phone.tap("ic_sliding_menu");
		phone.tap("About");
		phone.waitFor(About_Activity.class);
	}

	/** The intent the user is asked to open with another app, the last one the app sent. */
	private static Intent chosen(Phone phone) {
		// The last intent the app sent out must be a chooser; the real intent travels in its
		// EXTRA_INTENT.
		Intent chooser = phone.external.get(phone.external.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static String loadedUrl(Phone phone) {
		// The WebView's shadow reports the address it was last asked to load.
		return shadowOf((WebView) phone.current().findViewById(R.id.webview)).getLastLoadedUrl();
	}

	private static boolean bold(Phone phone, String text) {
		Typeface face = find(phone.current().getWindow().getDecorView(), text).getTypeface();
		// A view with no typeface counts as not bold; the bit test also accepts BOLD_ITALIC.
		return face != null && (face.getStyle() & Typeface.BOLD) != 0;
	}

	private static TextView find(View view, String text) {
		// Depth-first, returning the first match in tree order; unlike Phone.find, hidden views
		// are not skipped.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
