/*
 * Walks the recipe screens: it opens the taste tabs from the sliding menu or directly by intent,
 * reads the recipe rows that are actually on screen, and follows paired products and recipes,
 * checking them by the serial extra of the screen that opens. When a recipe is shared, the chooser
 * intent recorded in phone.external is unwrapped and its subject and body are checked. rows and
 * collectRows read the visible label views under one container, in layout order.
 */
package com.selbero.bcliquor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.Azimov_Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Taste: the recipe tabs, recipe details with sharing and paired products, and the recipes paired with a
 * product on its details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class TasteTest {



	@Test
	public void eachTabListsItsCategorysFeaturedRecipes() {
		Phone phone = Phone.launch();
		// Here the menu is opened with its icon, found by that name.
		phone.tap("ic_sliding_menu");
		phone.tap("Taste");
		phone.waitFor(Taste_Activity.class);
		// The list fills after the screen opens, so the first read waits for rows.
		phone.waitUntil("the recipes", () -> !rows(phone).isEmpty());
		assertEquals(List.of("Braised Short Ribs", "Cheddar and Apple Tart", "Grilled Salmon with Lemon Butter",
				"Mushroom Risotto"), rows(phone));

		phone.tap("Drinks");
		// The Drinks tab's rows are read straight after the tap, with no wait.
		assertEquals(List.of("Classic Gin and Tonic", "Dark and Stormy", "Margarita", "Okanagan Sangria"), rows(phone));
	}

	@Test
	public void aRecipeShowsItsTextAndItsCurrentPairedProductsThatOpenTheirDetails() {
		Phone phone = taste();
		phone.tap("Braised Short Ribs");
		phone.waitFor(RecipeDetails_Activity.class);
		phone.waitUntil("the paired products", () -> phone.shows("Dublin Dry Stout"));
		List<String> texts = phone.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Braised Short Ribs", "Recipe", "Pairs well with",
				"Cedar Ridge Cabernet Sauvignon", "Altos del Sur Malbec", "Dublin Dry Stout")));
		// the recipe also names a discontinued product, which the shelves no longer have
		assertFalse(texts.toString(), texts.contains("Red Earth Shiraz"));

		// The full recipe text is only shown after this tap.
		phone.tap("Show full recipe");
		assertTrue(phone.shows("Brown 2 kg short ribs, then soften onion, carrot and garlic in the same pot. Add a cup"
				+ " of red wine and two cups of stock, cover and braise at 160 C for 3 hours."));

		phone.tap("Dublin Dry Stout");
		ProductDetails_Activity details = phone.waitFor(ProductDetails_Activity.class);
		// The product screen is opened by serial, which must be the stout's, 200032.
		assertEquals(200032, details.getIntent().getIntExtra("serial", 0));
		assertTrue(phone.shows("Dublin Dry Stout"));
	}

	@Test
	public void productDetailsListThePairedRecipesThatOpenThem() {
		Phone phone = Phone.launch();
		// Opened directly by serial, without going through a list.
		phone.open(new Intent(RuntimeEnvironment.getApplication(), ProductDetails_Activity.class).putExtra("serial", 100066));
		// Scrolled in two steps, first to the section heading and then to the row to be tapped.
		phone.scrollTo("Food pairings");
		phone.scrollTo("Mushroom Risotto");
		assertTrue(phone.shows("Grilled Salmon with Lemon Butter"));

		phone.tap("Mushroom Risotto");
		RecipeDetails_Activity recipe = phone.waitFor(RecipeDetails_Activity.class);
		// The recipe screen is opened by serial as well; Mushroom Risotto's is 3.
		assertEquals(3, recipe.getIntent().getIntExtra("serial", 0));
	}

	@Test
	public void sharingARecipeByEmailSendsItsTextAndPairingsAndOnFacebookKeepsTheRecipe() {
		Phone phone = taste();
		phone.tap("Drinks");
		phone.tap("Margarita");
		phone.waitFor(RecipeDetails_Activity.class);
		phone.tap("Share this recipe");
		phone.tap("Email");

		// The last external intent is the chooser started by the email choice; the email itself is
		// its EXTRA_INTENT.
		Intent chooser = phone.external.get(phone.external.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("A recipe to try: Margarita", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith("Margarita\n\nShake 45 mL tequila, 25 mL lime juice and 20 mL orange liqueur"
				+ " with ice. Strain into a salt-rimmed glass.\n\nFull recipe: "));
		// After the full-recipe link, which ends in recipe/10, the paired products follow one per
		// line, each name followed by a colon and more text.
		assertTrue(body, body.contains("recipe/10\n\nPairs well with:\nAgave Azul Tequila Blanco: "));
		assertTrue(body, body.contains("\nLime Splash Vodka Cooler: "));

		// the Facebook post links the app store page, which must be a web link
		phone.tap("Share this recipe");
		phone.tap("Facebook");
		// Sharing on Facebook must leave the recipe screen in front; describe gives the failure
		// message.
		assertTrue(phone.describe(), phone.current() instanceof RecipeDetails_Activity);
	}

	/** The taste screen, opened as the sliding menu opens it. */
	private static Phone taste() {
		Phone phone = Phone.launch();
		phone.open(new Intent(RuntimeEnvironment.getApplication(), Taste_Activity.class)
				.putExtra(Azimov_Activity.EXTRA_INTENT_LAUNCH_AS_TOP_LEVEL, true));
		return phone;
	}

	/** The recipe rows on screen, top to bottom. */
	private static List<String> rows(Phone phone) {
		ArrayList<String> rows = new ArrayList<>();
		// Rows are looked for only under the view with id stores_tabs.
		collectRows(phone.current().findViewById(R.id.stores_tabs), rows);
		return rows;
	}

	private static void collectRows(View view, List<String> rows) {
		// getGlobalVisibleRect is false for a label that is scrolled off or hidden, so only rows
		// at least partly on screen count; the search does not go below a label.
		if (view.getId() == R.id.label && view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
			rows.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectRows(((ViewGroup) view).getChildAt(i), rows);
			}
		}
	}
}
