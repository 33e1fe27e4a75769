/*
 * Checks three launches against the local test server: a first start downloads the full database
 * and lands on the products hub with its sliding menu, a second start only asks for changes, and a
 * start with the server stopped stays on the Loader with its error dialog. Each test starts the
 * app, then waits for a screen or a condition before asserting. The server's request log is static
 * and shared, so the second test clears it between its two starts.
 */
package com.selbero.bcliquor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.ViewGroup;

import com.selbero.azimov.Loader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the launcher's Loader downloads the content database from the content server, then the first screen,
 * the products hub, opens with the sliding menu of the top-level screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static final String DB = "GET /xomo/api/bcliquor/db/";

	@Test
	public void freshStartDownloadsTheDatabaseAndShowsTheProductsHub() {
		Phone.startServer();
		Phone phone = new Phone();
		phone.startApp();
		phone.waitFor(Products_Activity.class);

		// Requests are logged as method and path, so the full download is matched exactly by this
		// line.
		assertTrue(Phone.server().requests.contains(DB));
		Products_Activity products = (Products_Activity) phone.current();
		assertEquals(6, ((ViewGroup) products.findViewById(R.id.content)).getChildCount());
		phone.waitUntil("the sliding menu", () -> phone.shows("My Cellar"));
		assertTrue(phone.texts().containsAll(List.of("Products", "Stores", "Taste", "My Cellar", "About")));
	}

	@Test
	public void secondStartAsksForTheChangelistAndDownloadsNothing() {
		Phone phone = Phone.launch();
		// Leaving with back and clearing the log means only the restart's requests are checked
		// below.
		phone.back();
		Phone.server().requests.clear();

		phone.startApp();
		phone.waitFor(Products_Activity.class);

		List<String> requests = new ArrayList<>(Phone.server().requests);
		assertTrue(requests.toString(), requests.contains("GET /xomo/api/bcliquor/dbwithversion/1/"));
		assertFalse(requests.toString(), requests.contains(DB));
	}

	@Test
	public void withTheServerDownTheStartEndsInTheCannotRunDialog() {
		// The server is stopped before the Phone is made, so the Loader's first request already
		// fails.
		Phone.stopServer();
		Phone phone = new Phone();
		phone.startApp();

		phone.waitUntil("the error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertTrue(phone.current() instanceof Loader);
		assertTrue(phone.texts().toString(), phone.shows(phone.current().getString(R.string.can_not_run)));
	}
}
