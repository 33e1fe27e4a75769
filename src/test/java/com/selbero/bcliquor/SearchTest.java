/*
 * Checks the search and barcode screens from the user's side. Typed words give sectioned results
 * whose rows open the right details screen, and codes from the scanner or the UPC field open a
 * product or bring up the right error. Results are read from the screen's texts, where headers
 * such as "Products (1)" give each section's count, and each screen opened is identified by its
 * "serial" extra.
 */
package com.selbero.bcliquor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.selbero.azimov.model.Database;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The header's search and barcode buttons: words find products, recipes and stores in sections whose rows open
 * their details; a scanned or typed UPC opens its product, or the screen says why it could not.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void aWordFindsProductsRecipesAndStoresAndEachRowOpensItsDetails() {
		Phone phone = Phone.launch();
		// The button is found by its string resource, so the tap follows the label in any
		// language.
		phone.tap(phone.current().getString(R.string.header_button_label_search));
		phone.waitFor(Search_Activity.class);
		phone.type("victoria");
		phone.waitUntil("the results", () -> phone.shows("Stores (2)"));

		List<String> texts = phone.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Products (1)", "Victoria Botanical Gin",
				"Recipes (1)", "Classic Gin and Tonic", "Stores (2)", "Douglas Street")));

		phone.tap("Victoria Botanical Gin");
		// Each row opens its own kind of details screen with the row's serial, and back returns to
		// the same results for the next tap.
		assertEquals(300039, phone.waitFor(ProductDetails_Activity.class).getIntent().getIntExtra("serial", 0));
		phone.back();
		phone.tap("Douglas Street");
		assertEquals(5, phone.waitFor(StoreDetails_Activity.class).getIntent().getIntExtra("serial", 0));
		phone.back();
		phone.tap("Classic Gin and Tonic");
		assertEquals(6, phone.waitFor(RecipeDetails_Activity.class).getIntent().getIntExtra("serial", 0));
	}

	@Test
	public void aRowShowingASpecialPriceShowsNoneForTheNextProductWithout() {
		Phone phone = Phone.launch();
		// Clears one product's price in the database before the search, so the wine found later
		// has none.
		Database.getDB().execSQL("UPDATE event_type SET price = NULL WHERE serial = 100024"); // no price yet
		phone.tap(phone.current().getString(R.string.header_button_label_search));
		phone.waitFor(Search_Activity.class);
		phone.type("victoria");
		phone.waitUntil("the gin on sale", () -> phone.shows("$35.99"));

		phone.tap(phone.current().getString(R.string.search_clear_button_label));
		phone.type("cedar");
		phone.waitUntil("the wine with no price", () -> phone.shows("Cedar Ridge Cabernet Sauvignon"));
		// The gin row's $35.99 must not carry over to the wine row, which has no price.
		assertFalse(phone.texts().toString(), phone.shows("$35.99"));
	}

	@Test
	public void searchFromTheStoresListsStoresFirstMatchesEveryWordAndClears() {
		Phone phone = Phone.launch();
		// The extra names the screen that search was opened from, and with Stores_Activity the
		// stores section comes first.
		phone.open(new Intent(phone.current(), Search_Activity.class)
				.putExtra(Search_Activity.INTENT_SEARCH_FIRST_CLASS, Stores_Activity.class.getSimpleName()));
		// Every word must match: no store matches both words, hence Stores (0), while one product
		// and one recipe do.
		phone.type("Victoria, gin");
		phone.waitUntil("the results", () -> phone.shows("Recipes (1)"));

		List<String> texts = phone.texts();
		int stores = texts.indexOf("Stores (0)");
		// stores >= 0 is checked on its own, since a missing header's -1 would pass the order
		// test.
		assertTrue(texts.toString(), stores >= 0 && stores < texts.indexOf("Products (1)")
				&& texts.indexOf("Products (1)") < texts.indexOf("Recipes (1)"));

		phone.tap(phone.current().getString(R.string.search_clear_button_label));
		texts = phone.texts();
		// Clearing empties the field and resets every section to a count of zero.
		assertTrue(texts.toString(), texts.containsAll(List.of("Stores (0)", "Products (0)", "Recipes (0)")));
		assertEquals("", ((EditText) phone.current().findViewById(R.id.input)).getText().toString());
	}

	@Test
	public void aScannedCodeOpensItsProduct() {
		Phone phone = scanner();
		Intent scan = phone.external.get(phone.external.size() - 1);
		// The scan intent carries the ZXing action and targets the app's own package, so it
		// resolves within the app to CaptureActivity.
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		assertEquals(phone.current().getPackageName(), scan.getPackage());
		assertEquals("com.journeyapps.barcodescanner.CaptureActivity",
				phone.current().getPackageManager().resolveActivity(scan, 0).activityInfo.name);

		// a UPC-A code of a product stored without its leading zero, as its second code
		phone.answer(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "062356200258"));

		assertEquals(100024, phone.waitFor(ProductDetails_Activity.class).getIntent().getIntExtra("serial", 0));
	}

	@Test
	public void aTypedUpcOpensItsProduct() {
		Phone phone = scanner();
		// A typed 13-digit code opens its product without the scanner.
		enter(phone, "8001150011513");

		assertEquals(100115, phone.waitFor(ProductDetails_Activity.class).getIntent().getIntExtra("serial", 0));
	}

	@Test
	public void codesThatMatchNothingOrAreTooShortOrEmptyAreRefused() {
		Phone phone = scanner();
		BarcodeScanner_Activity screen = (BarcodeScanner_Activity) phone.current();

		// an inactive product's code, then a part of a product's code (shown without its leading zero)
		enter(phone, "9311490014902");
		assertTrue(phone.texts().toString(), phone.shows(screen.getString(
				R.string.barcode_scanner_description_error_not_found, "9311490014902")));
		// The leading zero is dropped, so the message names 356200241 rather than the typed
		// 0356200241.
		enter(phone, "0356200241");
		assertTrue(phone.texts().toString(), phone.shows(screen.getString(
				R.string.barcode_scanner_description_error_not_found, "356200241")));

		// Eight digits is below the minimum of 9, so only a toast answers.
		enter(phone, "12345678");
		assertEquals(screen.getString(R.string.barcode_scanner_field_error_min_size, 9),
				ShadowToast.getTextOfLatestToast());
		// Blank input counts as empty, and none of these codes leaves the scanner screen.
		enter(phone, "  ");
		assertEquals(screen.getString(R.string.barcode_scanner_field_error_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(phone.current() instanceof BarcodeScanner_Activity);
	}

	/** Opens the barcode scanner screen from the header, which starts the scanner; the user cancels it. */
	private static Phone scanner() {
		Phone phone = Phone.launch();
		phone.tap(phone.current().getString(R.string.header_button_label_barcode));
		phone.waitFor(BarcodeScanner_Activity.class);
		return phone;
	}

	/** Types a code into the UPC field and presses the keyboard's action key. */
	private static void enter(Phone phone, String code) {
		// Sets the text and fires the search action as the keyboard would, then settles so that
		// the lookup's result is on screen.
		EditText field = phone.current().findViewById(R.id.edit);
		field.setText(code);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		phone.settle();
	}
}
