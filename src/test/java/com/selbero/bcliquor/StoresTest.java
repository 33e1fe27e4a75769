/*
 * Drives the stores screens on a tall screen, with the test's own clock and location. clock shifts
 * the default time zone so that the local time of day is a chosen hour, and Phone.locate feeds a
 * position. The tests then wait for the nearby list, the map pins or a detail screen before
 * reading what is shown. The helpers below walk the shown view tree in order to read names, row
 * labels, counters, overlays and pins, and touch the map at computed window coordinates.
 * restoreZone puts the time zone back after each test.
 */
package com.selbero.bcliquor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.selbero.azimov.model.Database;
import com.selbero.bcliquor.view.maps.MyLocationItemizedOverlay;
import com.selbero.bcliquor.view.maps.StoresItemizedOverlay;
import com.selbero.bcliquor.view.maps.StoresOverlayItem;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Stores: the nearby, map and A–Z tabs, a city's stores, store details and the store map screen. "Open now"
 * follows the clock: each test puts the phone at a time of day, whatever the weekday, by its time zone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class StoresTest {

	/**
	 * The eight store names in A–Z order. names filters the screen's texts against them, so any
	 * other text is ignored unless it is passed as an extra.
	 */
	private static final List<String> STORES = List.of("Alberni Street", "Commercial Drive", "Douglas Street",
			"Harvey Avenue", "Kitsilano", "Lakeshore Road", "Main Street", "Oak Bay");



	/** The time zone before the test, restored after it; a test sets its own to choose the time of day. */
	private final TimeZone mZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(mZone);
	}

	@Test
	public void nearbyListsTheFourNearestStoresThenTheCitiesByDistance() {
		// The clock is set before launch; the location is fed only once the stores screen is up,
		// and the list waits for it.
		Phone phone = stores(13, 0);
		Phone.locate(48.4284, -123.3656); // Victoria

		phone.waitUntil("the nearby stores", () -> phone.shows("Cities nearest you"));
		assertEquals(List.of("Stores nearest you", "Douglas Street", "Oak Bay", "Main Street", "Kitsilano",
				"Cities nearest you", "Victoria", "Vancouver", "Kelowna"), names(phone, "Stores nearest you",
						"Cities nearest you", "Victoria", "Vancouver", "Kelowna"));
		assertTrue(phone.texts().containsAll(List.of("0.4 km - 1105 Douglas St", "93.0 km - 4360 Main St")));
		// One shown counter per city row, in the city order above; 2 + 4 + 2 accounts for all
		// eight stores.
		assertEquals(List.of("2", "4", "2"), texts(phone.current(), R.id.counter));
	}

	@Test
	public void withNoLocationTheNearbyTabSaysSo() {
		// Both providers are turned off before the screen opens, so it never gets a fix and shows
		// its message instead of the lists.
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Phone phone = stores(13, 0);

		phone.waitUntil("the message", () -> phone.current().findViewById(R.id.message).isShown());
		assertFalse(phone.shows("Stores nearest you"));
		assertTrue(names(phone).isEmpty());
	}

	@Test
	public void aToZListsEveryStoreByNameWithWhetherItIsOpenNow() {
		Phone phone = stores(13, 0);
		phone.tap("A–Z");

		phone.waitUntil("the stores", () -> phone.shows("Oak Bay"));
		assertEquals(STORES, names(phone));
		assertTrue(label(phone, "Main Street").startsWith("Open until "));
		assertEquals("Closed", label(phone, "Lakeshore Road")); // no hours posted
	}

	@Test
	public void aCityListsItsStores() {
		Phone phone = stores(13, 0);
		Phone.locate(48.4284, -123.3656);
		phone.waitUntil("the cities", () -> phone.shows("Kelowna"));

		// Tapping a city row opens a list holding only that city's two stores.
		phone.tap("Kelowna");
		phone.waitFor(StoreList_Activity.class);
		assertEquals(List.of("Harvey Avenue", "Lakeshore Road"), names(phone));
	}

	@Test
	public void storeDetailsShowAddressPhoneHoursOpenNowAndHolidays() {
		Phone phone = stores(7, 0);
		phone.tap("A–Z");
		phone.tap("Douglas Street");

		phone.waitFor(StoreDetails_Activity.class);
		List<String> texts = phone.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Douglas Street", "Signature Store",
				"1105 Douglas St, Victoria, BC, Canada, V8W 2C2", "250-555-0105", "Monday: 9:00 AM - 10:00 PM",
				"Friday: 9:00 AM - 11:00 PM\r\n  Wine tasting from 4 pm", "Sunday: 10:00 AM - 8:00 PM")));
		// the store's pin on the map says whether it is open now: at 7 am it opens later today
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Closed until ")));
		// The holiday heading is a text of its own with two leading line breaks; each of the three
		// texts after it must be a holiday at 11 AM - 6 PM followed by its date.
		int holidays = texts.indexOf("\r\n\r\nHOLIDAY HOURS");
		assertTrue(texts.toString(), holidays > 0);
		for (String holiday : texts.subList(holidays + 1, holidays + 4)) {
			assertTrue(holiday, holiday.matches("(?s)\r\n.+: 11:00 AM - 6:00 PM\r\n  \\w{3} \\w{3} \\d+, \\d{4}"));
		}

		// Each icon hands its intent to a chooser, and phone.external records these in tap order,
		// so index 0 is the directions and 1 is the call.
		phone.tap("directions_icon");
		phone.tap("phone_icon");
		assertEquals("http://maps.google.com/maps?daddr=48.425,-123.3648", target(phone, 0).getDataString());
		assertEquals("tel:250-555-0105", target(phone, 1).getDataString());
	}

	@Test
	public void aStoreWithNoHoursIsClosedEveryDay() {
		Phone phone = Phone.launch();
		// as its row in a list opens it
		phone.open(new Intent(phone.current(), StoreDetails_Activity.class).putExtra("serial", 8)
				.putExtra("available", false).putExtra("availability", "Closed"));

		// Serial 8 is Lakeshore Road, which has no hours, so every weekday must read Closed while
		// the holiday heading still appears.
		List<String> texts = phone.texts();
		for (String day : List.of("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")) {
			assertTrue(texts.toString(), texts.contains(day + ": Closed"));
		}
		assertTrue(texts.toString(), texts.containsAll(List.of("Lakeshore Road", "Closed")));
		assertTrue(texts.toString(), texts.contains("\r\n\r\nHOLIDAY HOURS"));
	}

	@Test
	public void aStoreWithNoHoursRowIsClosedAndOneWithNoCoordinatesIsNotNearbyNorPinned() {
		clock(13, 0);
		Phone phone = Phone.launch();
		// The database is changed after launch but before the stores screen opens, so the screen
		// reads the altered rows.
		SQLiteDatabase db = Database.getDB().get_sqlite_database();
		db.execSQL("DELETE FROM store_weekday_hours WHERE venue_ref = 4"); // Main Street
		db.execSQL("UPDATE venue SET gps_lat = NULL WHERE serial = 8"); // Lakeshore Road
		menu(phone);
		phone.tap("Stores");
		phone.waitFor(Stores_Activity.class);
		Phone.locate(49.8880, -119.4960); // Kelowna

		phone.waitUntil("the nearby stores", () -> phone.shows("Cities nearest you"));
		// Lakeshore Road, in Kelowna, is missing from the four nearest because it no longer has a
		// latitude; Main Street, with no hours rows left, is still listed but reads Closed.
		assertEquals(List.of("Harvey Avenue", "Commercial Drive", "Main Street", "Alberni Street"),
				names(phone).subList(0, 4));
		assertEquals("Closed", label(phone, "Main Street"));
		phone.tap("Map");
		MapView map = first(phone.current().getWindow().getDecorView(), MapView.class);
		phone.waitUntil("the pins", () -> overlay(map, StoresItemizedOverlay.class) != null);
		// Seven pins: the store without coordinates is left off the map.
		assertEquals(7, overlay(map, StoresItemizedOverlay.class).size());
		phone.tap("Nearby");
		phone.tap("Main Street");
		phone.waitFor(StoreDetails_Activity.class);
		assertTrue(phone.texts().toString(), phone.texts().contains("Monday: Closed"));
	}

	@Test
	public void mapTabPinsEveryStoreOpenOrClosedAndABalloonOpensTheStore() throws Exception {
		// This time the location is set before launch, so a position is already known when the
		// screen opens.
		Phone.locate(49.2827, -123.1207); // the phone knows it is downtown Vancouver
		Phone phone = stores(21, 30);
		phone.tap("Map");

		MapView map = first(phone.current().getWindow().getDecorView(), MapView.class);
		phone.waitUntil("the pins", () -> overlay(map, StoresItemizedOverlay.class) != null);
		StoresItemizedOverlay stores = overlay(map, StoresItemizedOverlay.class);
		assertEquals(8, stores.size());
		// at 9:30 pm Alberni Street is open every day, Main Street closed every day
		assertNotNull(marker(pin(stores, "Alberni Street")));
		assertNull(marker(pin(stores, "Main Street")));

		// Tapping the pin shows a balloon inside the map view; touching the balloon's centre opens
		// that store's details.
		tapPin(phone, map, pin(stores, "Alberni Street"));
		TextView balloon = first(map, TextView.class);
		assertEquals("Alberni Street", balloon.getText().toString());
		phone.touch(map.getRootView(), centre(balloon).x, centre(balloon).y);

		phone.waitFor(StoreDetails_Activity.class);
		assertTrue(phone.shows("1120 Alberni St, Vancouver, BC, Canada, V6E 1A5"));
	}

	@Test
	public void storeMapFromTheMenuPinsTheStoresAndMyLocationAndShowsABalloonPerTap() {
		Phone.locate(49.2827, -123.1207);
		clock(13, 0);
		Phone phone = Phone.launch();
		menu(phone);
		phone.tap("Store Map");

		phone.waitFor(StoresMap_Activity.class);
		MapView map = first(phone.current().getWindow().getDecorView(), MapView.class);
		assertEquals(8, overlay(map, StoresItemizedOverlay.class).size());
		// The location is fed again once the map screen is up, and the test then waits for the
		// my-location overlay to be added.
		Phone.locate(49.2827, -123.1207);
		phone.waitUntil("my location", () -> overlay(map, MyLocationItemizedOverlay.class) != null);

		tapPin(phone, map, pin(overlay(map, StoresItemizedOverlay.class), "Alberni Street"));
		assertTrue(phone.shows("Alberni Street"));
		assertTrue(phone.texts().stream().anyMatch(t -> t.startsWith("Open until ")));
		// A touch in the bottom-left corner, away from the pin, closes the balloon.
		phone.touch(map.getRootView(), 5, map.getRootView().getHeight() - 5);
		assertFalse(phone.shows("Alberni Street"));
	}

	/** The stores screen at the given time of day, reached from the sliding menu. */
	private static Phone stores(int hour, int minute) {
		clock(hour, minute);
		Phone phone = Phone.launch();
		menu(phone);
		phone.tap("Stores");
		phone.waitFor(Stores_Activity.class);
		return phone;
	}

	/** Puts the phone at the time of day, today or yesterday, by its time zone. */
	private static void clock(int hour, int minute) {
		long day = DateUtils.DAY_IN_MILLIS;
		// offset is how far the wall clock must move forward, from 0 to under a day, to reach the
		// target time of day: at 20:00 GMT, aiming for 13:00, 13h - 20h = -7h folds to 17h.
		long offset = Math.floorMod(hour * DateUtils.HOUR_IN_MILLIS + minute * DateUtils.MINUTE_IN_MILLIS
				- System.currentTimeMillis(), day);
		// Offsets over half a day are taken as negative, so the zone stays within twelve hours of
		// GMT: 17h becomes -7h, or -420 minutes. The division drops the seconds, so the local time
		// lands within a minute of the target.
		int minutes = (int) ((offset > day / 2 ? offset - day : offset) / DateUtils.MINUTE_IN_MILLIS);
		// -420 minutes gives GMT-07:00, which makes the local time 13:00 when it is 20:00 in GMT.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+",
				Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
	}


	/** Opens the sliding menu with the action bar's home button. */
	private static void menu(Phone phone) {
		// The home button is found by its accessibility text: the screen title followed by ",
		// Navigate up".
		phone.tap(phone.current().getActionBar().getTitle() + ", Navigate up");
		// Waits until the menu's behind view is showing, so that its entries are on screen before
		// the next tap.
		phone.waitUntil("the sliding menu", ((SlidingFragmentActivity) phone.current()).getSlidingMenu()::isBehindShowing);
	}

	/** The store names on screen (and the other given texts), in order. */
	private static List<String> names(Phone phone, String... others) {
		List<String> names = new ArrayList<>();
		// Keeps the texts in screen order, repeats included, so a name shown twice appears twice.
		for (String text : phone.texts()) {
			if (STORES.contains(text) || List.of(others).contains(text)) {
				names.add(text);
			}
		}
		return names;
	}

	/** The open or closed label of a store's row. */
	private static String label(Phone phone, String store) {
		// Finds the shown TextView with id primary that reads the store name, then reads the
		// ternary view in the same row parent; a row that is not on screen fails the test.
		for (TextView primary : views(phone.current().getWindow().getDecorView(), TextView.class)) {
			if (primary.getId() == R.id.primary && store.contentEquals(primary.getText())) {
				return ((TextView) ((View) primary.getParent()).findViewById(R.id.ternary)).getText().toString();
			}
		}
		throw new AssertionError("no row " + store);
	}

	private static List<String> texts(android.app.Activity activity, int id) {
		List<String> texts = new ArrayList<>();
		for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
			// Only shown views count, so the counters of hidden rows or tabs are left out.
			if (view.getId() == id && view.isShown()) {
				texts.add(view.getText().toString());
			}
		}
		return texts;
	}

	/** The app the chooser was asked to pick for. */
	private static Intent target(Phone phone, int index) {
		// Each recorded external intent is a chooser that wraps the real one in EXTRA_INTENT;
		// index follows the order in which they were started.
		return phone.external.get(index).getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@SuppressWarnings("unchecked")
	private static <T> T overlay(MapView map, Class<T> cls) {
		// The first overlay of the class, or null while none has been added, which lets waitUntil
		// poll for the pins.
		for (Overlay overlay : map.getOverlays()) {
			if (cls.isInstance(overlay)) {
				return (T) overlay;
			}
		}
		return null;
	}

	private static OverlayItem pin(StoresItemizedOverlay overlay, String store) {
		for (int i = 0; i < overlay.size(); i++) {
			// Matches by the store behind each item, not by the item's title; fails the test when
			// no pin has that name.
			if (((StoresOverlayItem) overlay.getItem(i)).getStore().name().equals(store)) {
				return overlay.getItem(i);
			}
		}
		throw new AssertionError("no pin " + store);
	}

	/** The pin's own marker (the open pin), or null for the overlay's default (the closed pin). */
	private static Drawable marker(OverlayItem item) throws ReflectiveOperationException {
		java.lang.reflect.Field marker = OverlayItem.class.getDeclaredField("mMarker");
		marker.setAccessible(true);
		return (Drawable) marker.get(item);
	}

	/** Touches the pin, a little above its point (the pin stands on it). */
	private static void tapPin(Phone phone, MapView map, OverlayItem item) {
		// toPixels gives the point relative to the map view; adding the map's window location
		// turns it into coordinates on the root view, where the touch is sent.
		Point p = map.getProjection().toPixels(item.getPoint(), null);
		int[] at = new int[2];
		map.getLocationInWindow(at);
		phone.touch(map.getRootView(), at[0] + p.x, at[1] + p.y - 10);
	}

	private static Point centre(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Window coordinates of the view's middle, for a touch on the root view.
		return new Point(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
	}

	private static <T extends View> T first(View root, Class<T> cls) {
		List<T> views = views(root, cls);
		// Null when no shown view of the class is found.
		return views.isEmpty() ? null : views.get(0);
	}

	private static <T extends View> List<T> views(View view, Class<T> cls) {
		List<T> found = new ArrayList<>();
		// Collects depth-first, each parent before its children, which is the order the tests read
		// as top to bottom; isShown also leaves out views under a hidden ancestor.
		if (cls.isInstance(view) && view.isShown()) {
			found.add(cls.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) view).getChildAt(i), cls));
			}
		}
		return found;
	}
}
