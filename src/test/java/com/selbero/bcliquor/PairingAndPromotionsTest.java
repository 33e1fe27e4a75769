/*
 * Walks the wine pairing and promotion screens that start from the products hub, finding texts and
 * pictures through a Phone and waiting for content that loads in the background from the content
 * server. The pairing test follows the tree from categories to a detail and then into a product
 * list filtered by a keyword. The promotion tests count the tiles of the feed and open a tile's
 * details. They also stop the server to check what shows when the feed cannot be fetched, both
 * with and without a feed kept from an earlier visit.
 */
package com.selbero.bcliquor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Wine pairing and promotions, opened from the products hub: the pairing tree down to a detail whose keywords open
 * wine lists, and the promotion tiles of the promotions feed that open their details.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingAndPromotionsTest {

	@Test
	public void pairingTreeWalksFromTheRootToADetailAndAKeywordOpensTheWineListNarrowedByIt() {
		Phone phone = Phone.launch();
		// The hub's pairing entry has no text; Phone finds it by the resource name of its picture.
		phone.tap("products_menu_wine_pairing");
		phone.waitFor(WinePairing_Activity.class);
		// The first six texts are the heading followed by the categories in order.
		assertEquals(List.of("Choose a category", "Cheese", "Dessert", "Meat", "Seafood", "Vegetarian"),
				phone.texts().subList(0, 6));

		phone.tap("Meat");
		phone.waitUntil("the meat pairings", () -> phone.shows("Choose a subcategory"));
		// subList(1, 4) skips the subcategory heading.
		assertEquals(List.of("Beef", "Lamb", "Poultry"), phone.texts().subList(1, 4));

		phone.tap("Beef");
		WinePairingDetails_Activity details = phone.waitFor(WinePairingDetails_Activity.class);
		ImageView picture = (ImageView) details.findViewById(R.id.image);
		// The picture loads in the background, so the test waits for a drawable.
		phone.waitUntil("the picture", () -> picture.getDrawable() != null);
		assertTrue(phone.texts().containsAll(List.of("Beef: beef",
				"Rich, full-bodied reds stand up to the fat and char of grilled or braised beef.",
				"Wines to serve with BEEF", "Cabernet Sauvignon", "Malbec", "Merlot")));

		phone.tap("Cabernet Sauvignon");
		phone.waitFor(ProductList_Activity.class);
		phone.waitUntil("the wine list", () -> phone.shows("Cedar Ridge Cabernet Sauvignon"));
		List<String> texts = phone.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Cabernet Sauvignon", "Products: 2",
				"Galilee Hills Cabernet Sauvignon")));
		// A wine that shares only "Sauvignon" with the keyword is left out, so matching is on the
		// whole keyword.
		assertFalse(texts.toString(), phone.shows("Southern Cross Sauvignon Blanc"));
	}

	@Test
	public void promotionsShowOneTilePerFeedPromotionAndATileOpensItsDetailsWithItsProducts() {
		Phone phone = Phone.launch();
		ViewGroup tiles = promotions(phone);
		// Once the tiles are in, the loader is gone.
		assertEquals(View.GONE, phone.current().findViewById(R.id.loader).getVisibility());

		// Index 1 is the second tile.
		tapTile(phone, tiles, 1);
		PromotionDetails_Activity details = phone.waitFor(PromotionDetails_Activity.class);
		ImageView banner = (ImageView) details.findViewById(R.id.banner);
		phone.waitUntil("the banner", () -> banner.getDrawable() != null);
		List<String> texts = phone.texts();
		assertTrue(texts.toString(), texts.contains("Discover wines from the Okanagan Valley."));
		List<String> products = List.of("Cedar Ridge Cabernet Sauvignon", "Harbour Light Merlot",
				"Lakeview Pinot Gris", "Okanagan Icewine Riesling");
		// Each product must appear after the heading and after the one before it, which checks
		// their order.
		int at = texts.indexOf("Featured selections");
		for (String product : products) {
			assertTrue(texts.toString(), texts.indexOf(product) > at);
			at = texts.indexOf(product);
		}
		// A product of another promotion must not show.
		assertFalse(texts.toString(), texts.contains("Golden Bubbles Prosecco"));
	}

	@Test
	public void whenTheFeedFailsThePromotionsKeepLoadingWithNoTiles() {
		Phone phone = Phone.launch();
		// Stopped before the screen opens, so the first feed request fails.
		Phone.stopServer();
		phone.tap("products_menu_promotions");
		Promotions_Activity promotions = phone.waitFor(Promotions_Activity.class);
		// The failure is detected by a log line naming the feed's path.
		phone.waitUntil("the feed to fail", () -> ShadowLog.getLogs().stream()
				.anyMatch(log -> log.msg.contains("app/promotion_by_sku")));
		phone.settle();

		assertEquals(View.VISIBLE, promotions.findViewById(R.id.loader).getVisibility());
		assertEquals(0, ((ViewGroup) promotions.findViewById(R.id.content)).getChildCount());
	}

	@Test
	public void whenTheFeedFailsThePromotionsShowTheLastFeedKeptAndATileOpensItsDetails() {
		Phone phone = Phone.launch();
		// The first visit fetches the feed and keeps it; the server is stopped only after leaving
		// the screen.
		promotions(phone);
		phone.back();
		Phone.stopServer();

		tapTile(phone, promotions(phone), 1);
		phone.waitFor(PromotionDetails_Activity.class);
		assertTrue(phone.texts().toString(), phone.shows("Discover wines from the Okanagan Valley."));
	}

	/** Opens the promotions from the products hub and waits for the three tiles of the feed. */
	private static ViewGroup promotions(Phone phone) {
		phone.tap("products_menu_promotions");
		ViewGroup tiles = (ViewGroup) phone.waitFor(Promotions_Activity.class).findViewById(R.id.content);
		// The feed holds three promotions, one tile each.
		phone.waitUntil("three tiles", () -> tiles.getChildCount() == 3);
		return tiles;
	}

	/** Taps the overlay of a promotion tile, which has no text to find it by. */
	private static void tapTile(Phone phone, ViewGroup tiles, int index) {
		View overlay = tiles.getChildAt(index).findViewById(R.id.overlay);
		assertNotNull(overlay);
		// Scrolls the tile into view before measuring where it is.
		overlay.requestRectangleOnScreen(new Rect(0, 0, overlay.getWidth(), overlay.getHeight()), true);
		phone.settle();
		int[] at = new int[2];
		overlay.getLocationInWindow(at);
		// Touches the centre of the overlay, in window coordinates.
		phone.touch(overlay.getRootView(), at[0] + overlay.getWidth() / 2f, at[1] + overlay.getHeight() / 2f);
	}
}
