/*
 * Drives the app through Phone to check the product screens from the user's side: the wine list
 * with its sort and filters, and the details screen with store stock, rating, cellar lists, notes
 * and sharing. Each test starts a fresh Phone and reaches a screen either through the wine list
 * (openWine) or directly by an intent carrying a product serial (details). It then taps, types and
 * waits on the texts shown. Store rows need a GPS fix, so tests that read them go through
 * nearVancouver. Some tests stop or start the server to follow the failure paths, and the request
 * paths kept by Phone.server() show what the app asked for.
 */
package com.selbero.bcliquor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Checkable;
import android.widget.RatingBar;

import com.selbero.bcliquor.model.UserPreferences;
import com.selbero.bcliquor.util.LocationFinder;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Products: a category's list with its sort and filters, product details with store stock, rating, cellar lists,
 * notes and sharing, and the cellar-lists dialog behind a product row's heart.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

	/**
	 * Product serials, sent as the "serial" extra of the details intent and found in the server's
	 * request paths; WISHLIST is the cellar list id given to UserPreferences.isFavorite.
	 */
	private static final int CEDAR_RIDGE = 100024;
	private static final int ICEWINE = 100131;
	private static final int GALILEE_HILLS = 100123;
	private static final int LES_COLLINES = 100040;
	private static final int RED_EARTH = 100149;
	private static final int WISHLIST = 2;

	@Test
	public void aCategoryListsItsProductsAndTheSortReordersThem() {
		Phone phone = openWine();

		// The texts are the failure message, so a wrong count prints everything on screen.
		assertTrue(phone.texts().toString(), phone.shows("Products: 12"));
		// The default order is by name, and assertOrder checks relative order only, so other
		// products may sit between these.
		assertOrder(phone, "Altos del Sur Malbec", "Bench Road Chardonnay", "Cedar Ridge Cabernet Sauvignon");

		// Tapping the current sort's label offers the choices and the next tap picks one, so each
		// change of sort takes two taps.
		phone.tap("Name: A to Z");
		phone.tap("Price: high to low");
		assertOrder(phone, "Okanagan Icewine Riesling", "Les Collines Pinot Noir", "Lakeview Pinot Gris");

		// The label now reads the price sort, so tapping it opens the choices again.
		phone.tap("Price: high to low");
		phone.tap("Top rated");
		// The first two match the price sort, but the third differs, which shows the order really
		// changed.
		assertOrder(phone, "Okanagan Icewine Riesling", "Les Collines Pinot Noir", "Galilee Hills Cabernet Sauvignon");
	}

	@Test
	public void aFilterNarrowsTheListTheHeaderCountsItAndResetClearsIt() {
		Phone phone = openWine();

		// Filters are chosen on their own screen, and Apply returns to the list, which is waited
		// for before its header is read.
		phone.tap("Filter");
		phone.waitFor(ProductListFilter_Activity.class);
		phone.tap("Organic");
		phone.tap("Apply");
		phone.waitFor(ProductList_Activity.class);
		// The header adds the number of filters applied after the product count.
		phone.waitUntil("the organic wines", () -> phone.shows("Products: 2 - 1 filter applied"));
		assertTrue(phone.shows("Les Collines Pinot Noir") && phone.shows("Lakeview Pinot Gris"));

		// filters of different kinds narrow together
		phone.tap("Filter");
		phone.waitFor(ProductListFilter_Activity.class);
		// Country opens a choice dialog, and after OK its row sums up the choice as a count.
		phone.tap("Country");
		phone.tap("Canada");
		phone.tap("OK");
		assertTrue(phone.shows("1 selected"));
		phone.tap("Apply");
		phone.waitFor(ProductList_Activity.class);
		// Organic and country count as two filters, and the list keeps only the products meeting
		// both.
		phone.waitUntil("the organic Canadian wine", () -> phone.shows("Products: 1 - 2 filters applied"));
		assertTrue(phone.shows("Lakeview Pinot Gris"));
		assertFalse(phone.shows("Les Collines Pinot Noir"));

		phone.tap("Filter");
		phone.waitFor(ProductListFilter_Activity.class);
		// Reset clears every choice on the filter screen, so its rows read All, but the list
		// changes only after Apply.
		phone.tap("Reset");
		assertTrue(phone.shows("All"));
		phone.tap("Apply");
		phone.waitFor(ProductList_Activity.class);
		phone.waitUntil("the whole category", () -> phone.shows("Products: 12"));
	}

	@Test
	public void detailsShowTheProductAndTheStockFromTheInventoryFeed() {
		Phone phone = openWine();
		phone.scrollTo("Okanagan Icewine Riesling");
		phone.tap("Okanagan Icewine Riesling");
		phone.waitFor(ProductDetails_Activity.class);

		assertTrue(phone.shows("$54.99") && phone.shows("Featured"));
		// The store rows show distances in km, and nearVancouver keeps feeding a fix until the
		// first store appears.
		nearVancouver(phone, "Alberni Street");
		// the stock of every store (store category 0) is asked for
		String inventory = "GET /app/product_by_sku/" + ICEWINE + "/inventory/";
		// findFirst().get() throws NoSuchElementException if the app never asked for this
		// product's stock.
		String asked = Phone.server().requests.stream().filter(r -> r.startsWith(inventory)).findFirst().get();
		// The store ids follow the path joined by '+', as in .../inventory/1+2+3+4+5+6+7+8. A set
		// ignores their order, and Set.of would throw on a repeated id.
		assertEquals(Set.of("1", "2", "3", "4", "5", "6", "7", "8"),
				Set.of(asked.substring(inventory.length()).split("\\+")));
		// Each store row reads its distance and then its stock, in the form "<distance> km - 4 in
		// stock".
		assertTrue(phone.texts().toString(), phone.texts().stream().anyMatch(t -> t.endsWith(" km - 4 in stock")));
		// Only the first stores are listed until "Show more locations" is tapped.
		assertFalse(phone.shows("Douglas Street"));
		phone.tap("Show more locations");
		assertTrue(phone.shows("Douglas Street"));
		// Even the expanded list never reaches this store.
		assertFalse(phone.seek("Kitsilano"));

		phone.scrollTo("Tasting notes");
		assertTrue(phone.texts().toString(),
				phone.texts().stream().anyMatch(t -> t.startsWith("Apricot, honey and candied lemon")));
		phone.scrollTo("SKU / UPC");
		// The row joins the serial and the UPC with " / ".
		assertTrue(phone.shows("100131 / 062356201312"));
	}

	@Test
	public void detailsListTheRecipesPairedWithTheProduct() {
		Phone phone = Phone.launch();
		// Opening by intent skips the list, so the screen has only the serial extra to go on.
		phone.open(details(CEDAR_RIDGE));
		phone.scrollTo("Food pairings");

		phone.tap("Braised Short Ribs");
		// The only check is that the paired recipe's screen comes up.
		phone.waitFor(RecipeDetails_Activity.class);
	}

	@Test
	public void aProductOutOfStockEverywhereShowsTheOutOfStockPanel() {
		Phone phone = Phone.launch();
		phone.open(details(GALILEE_HILLS));

		// The message is built from the same string resource with the help line as its argument,
		// so the match is on the exact formatted text.
		String message = phone.current().getString(R.string.product_out_of_stock,
				"Call customer service at 1-800-555-0199 for help.");
		nearVancouver(phone, message);
		phone.tap("Call customer service");
		// The last intent sent out is a chooser, and its EXTRA_INTENT holds the dial intent with
		// the number as a tel: URI.
		Intent dial = phone.external.get(phone.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:1-800-555-0199", dial.getDataString());
	}

	@Test
	public void aProductNoLongerSoldShowsOutOfStockWithoutAskingForStock() {
		Phone phone = Phone.launch();
		// reached from the search or the scanner: the lists show only products for sale
		phone.open(details(RED_EARTH));

		assertTrue(phone.shows("Red Earth Shiraz"));
		// The name still shows, but no price does.
		assertFalse(phone.shows("$13.99"));
		phone.scrollTo(phone.current().getString(R.string.product_out_of_stock,
				"Call customer service at 1-800-555-0199 for help."));
		// the network coming back asks for no stock either
		phone.current().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		// settle lets the broadcast's work finish before the requests are read, so even a late
		// stock request would be caught.
		phone.settle();
		assertFalse(Phone.server().requests.toString(),
				Phone.server().requests.stream().anyMatch(r -> r.contains(RED_EARTH + "/inventory/")));
		phone.scrollTo("Product information");
		assertTrue(phone.shows(" -"));
	}

	@Test
	public void whenTheInventoryFeedFailsTheFailedPanelShowsUntilTheNetworkComesBack() {
		Phone phone = Phone.launch();
		// Stopping the server before the screen opens makes its first stock request fail.
		Phone.stopServer();
		phone.open(details(ICEWINE));

		String message = phone.current().getString(R.string.product_inventory_failed,
				"Call customer service at 1-800-555-0199 for help.");
		phone.scrollTo(message);

		// With the server back, the connectivity broadcast makes the screen ask again, and the
		// failed panel must then be gone.
		Phone.startServer();
		phone.current().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		nearVancouver(phone, "Alberni Street");
		assertFalse(phone.seek(message));
	}

	@Test
	public void theStoresAskForTheLocationAgainWhenTheUserComesBackBeforeAFix() {
		Phone phone = Phone.launch();
		phone.open(details(ICEWINE));
		LocationFinder finder = LocationFinder.getInstance(RuntimeEnvironment.getApplication());
		// Waits until the screen has asked for a location but no fix has come in yet.
		phone.waitUntil("the location request", () -> finder.getStatus() == LocationFinder.Status.REQUESTING);

		// The user leaves and comes back before any fix, and the first screen must still list its
		// stores once fixes arrive.
		phone.open(details(CEDAR_RIDGE));
		phone.back();
		nearVancouver(phone, "Alberni Street");
	}

	@Test
	public void ratingSendsTheVoteAndShowsTheNewAverage() {
		Phone phone = Phone.launch();
		phone.open(details(CEDAR_RIDGE));
		phone.scrollTo("Ratings");
		// Starting at 12 ratings, the vote's effect shows in the count.
		assertTrue(phone.shows("Average of 12 ratings"));

		rate(phone, 5);

		phone.waitUntil("the new average", () -> phone.shows("Average of 13 ratings"));
		// The vote goes out as a GET whose path holds the serial and the stars as a float, such as
		// /app/rate/100024/.../5.0/.
		assertTrue(Phone.server().requests.stream().anyMatch(r -> r.startsWith("GET /app/rate/" + CEDAR_RIDGE + "/")
				&& r.contains("/5.0/")));
		RatingBar average = phone.current().findViewById(R.id.average_rating);
		// The average bar shows the new average, to within 0.05 of 4.3.
		assertEquals(4.3f, average.getRating(), 0.05f);
		assertEquals("Thanks for rating this product!", ShadowToast.getTextOfLatestToast());
		RatingBar mine = phone.current().findViewById(R.id.user_rating);
		// The user's own bar keeps the stars given.
		assertEquals(5f, mine.getRating(), 0f);
	}

	@Test
	public void aRatingThatCannotBeSentOffersARetry() {
		Phone phone = Phone.launch();
		phone.open(details(LES_COLLINES));
		// The server is stopped only after the screen has loaded, so only the vote fails.
		Phone.stopServer();

		phone.scrollTo("Ratings");
		rate(phone, 4);
		phone.waitUntil("the retry dialog", () -> phone.shows("Sorry, we couldn't submit your rating at this time."));
		// The failed vote leaves the count unchanged.
		assertTrue(phone.shows("Average of 20 ratings"));

		Phone.startServer();
		// Try Again sends the vote once more, and now it reaches the server.
		phone.tap("Try Again");
		phone.waitUntil("the new average", () -> phone.shows("Average of 21 ratings"));
	}

	@Test
	public void theDialogAddsAProductToAListAndTheListHoldsIt() {
		Phone phone = openWine();
		Context app = RuntimeEnvironment.getApplication();

		// The heart opens the Cellar lists dialog, and ticking a list and pressing OK stores the
		// product in it.
		tapHeart(phone, "Cedar Ridge Cabernet Sauvignon");
		assertTrue(phone.shows("Cellar lists"));
		phone.tap("Wishlist");
		phone.tap("OK");

		assertTrue(UserPreferences.isFavorite(app, CEDAR_RIDGE, WISHLIST));
		// shows sees the heart's selected state through the text favorite_icon_selected.
		assertTrue(phone.shows("favorite_icon_selected"));

		// the dialog shows the list ticked; unticking takes the product out again
		tapHeart(phone, "Cedar Ridge Cabernet Sauvignon");
		// The dialog opens with the product's lists already ticked.
		assertTrue(((Checkable) phone.find("Wishlist")).isChecked());
		phone.tap("Wishlist");
		phone.tap("OK");
		assertFalse(UserPreferences.isFavorite(app, CEDAR_RIDGE, WISHLIST));
		assertFalse(phone.shows("favorite_icon_selected"));
	}

	@Test
	public void aListRowOfTheDetailsTogglesTheProductInThatList() {
		Phone phone = Phone.launch();
		phone.open(details(CEDAR_RIDGE));
		phone.scrollTo("My cellar lists");

		// On the details screen a list row toggles at once, with no dialog and no OK.
		phone.tap("Wishlist");
		assertTrue(UserPreferences.isFavorite(RuntimeEnvironment.getApplication(), CEDAR_RIDGE, WISHLIST));
		View row = phone.find("Wishlist");
		// The row's icon shares a parent with the label, and its selected state follows whether
		// the product is in the list.
		assertTrue(((View) row.getParent()).findViewById(R.id.icon).isSelected());

		phone.tap("Wishlist");
		assertFalse(UserPreferences.isFavorite(RuntimeEnvironment.getApplication(), CEDAR_RIDGE, WISHLIST));
		assertFalse(((View) row.getParent()).findViewById(R.id.icon).isSelected());
	}

	@Test
	public void aNoteIsKept() {
		Phone phone = Phone.launch();
		phone.open(details(CEDAR_RIDGE));
		phone.scrollTo("My notes");
		phone.type("Decant an hour before.");
		// There is no save button: the note is typed and the screen is left, and reopening the
		// product must show the note again.
		phone.back();

		phone.open(details(CEDAR_RIDGE));
		phone.scrollTo("Decant an hour before.");
	}

	@Test
	public void sharingByEmailStartsTheIntentWithTheProductsText() {
		Phone phone = Phone.launch();
		phone.open(details(CEDAR_RIDGE));
		phone.scrollTo("Share this product");
		phone.tap("Share this product");
		phone.tap("Email");

		// The last intent sent is a chooser, and the email intent sits in its EXTRA_INTENT.
		Intent chooser = phone.external.get(phone.external.size() - 1);
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Check out Cedar Ridge Cabernet Sauvignon", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body carries a link holding product/ followed by the serial.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT),
				email.getStringExtra(Intent.EXTRA_TEXT).contains("product/" + CEDAR_RIDGE));
	}


	/**
	 * Opens the wine category from the home screen and waits for all 12 products, so each test
	 * starts from a loaded list.
	 */
	private static Phone openWine() {
		Phone phone = Phone.launch();
		phone.tap("products_menu_browse_wine");
		phone.waitFor(ProductList_Activity.class);
		phone.waitUntil("the wines", () -> phone.shows("Products: 12"));
		return phone;
	}

	/**
	 * An intent for the details screen of the product with that serial, opened directly without
	 * going through the list.
	 */
	private static Intent details(int serial) {
		return new Intent(RuntimeEnvironment.getApplication(), ProductDetails_Activity.class).putExtra("serial", serial);
	}

	/** Asserts that the names show in this order on screen. */
	private static void assertOrder(Phone phone, String... names) {
		// indexOf gives the first match or -1, and last starts at -1, so a missing name always
		// fails. With texts [A, B, C], names A, C give 0 then 2 and pass, while names C, A give 2
		// then 0 and fail.
		List<String> texts = phone.texts();
		int last = -1;
		for (String name : names) {
			int at = texts.indexOf(name);
			assertTrue(name + " after the one before it in " + texts, at > last);
			last = at;
		}
	}

	/** Lets the app run, the GPS giving a fix in Vancouver now and then, until a row of the list shows the text. */
	private static void nearVancouver(Phone phone, String text) {
		phone.waitUntil("\"" + text + "\" in the list", () -> {
			// A fix is fed on every poll, so one arrives whenever the app is listening, however
			// late it starts.
			Phone.locate(49.28, -123.12);
			return phone.seek(text);
		});
	}

	/** Taps the heart of the product row showing that name. */
	private static void tapHeart(Phone phone, String name) {
		View row = phone.find(name);
		// Climbs from the name's text to the first ancestor holding a heart. The name must sit
		// inside a row that has one, or the climb leaves the view tree and fails.
		while (row.findViewById(R.id.favorite) == null) {
			row = (View) row.getParent();
		}
		touch(phone, row.findViewById(R.id.favorite), 0.5f);
	}

	/** Opens the rating dialog and picks the stars by touching the bar. */
	private static void rate(Phone phone, int stars) {
		phone.tap("Rate this product");
		RatingBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.user_rating);
		// Touches the middle of the chosen star's slot. On a five-star bar, 5 stars gives (5 -
		// 0.5) / 5 = 0.9 of the width, and 4 stars gives 0.7.
		touch(phone, bar, (stars - 0.5f) / bar.getNumStars());
		// Confirms that the touch landed on the intended star before the rating is submitted.
		assertEquals(stars, bar.getRating(), 0f);
		phone.tap("Submit");
	}

	/** Touches the view at a fraction of its width, in the middle of its height. */
	private static void touch(Phone phone, View view, float fraction) {
		int[] at = new int[2];
		// Uses window coordinates, because the touch is sent to the root view.
		view.getLocationInWindow(at);
		// x is the given fraction across the width and y is the vertical centre. A 200-pixel-wide
		// bar at x 40 touched at 0.9 gets x 220.
		phone.touch(view.getRootView(), at[0] + view.getWidth() * fraction, at[1] + view.getHeight() / 2f);
	}
}
