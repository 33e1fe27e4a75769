/*
 * Checks My Cellar by seeding UserPreferences directly and then using the screens as a user would,
 * reading texts, toasts and dialogs through a Phone. The tests verify results both on screen and
 * through UserPreferences queries, which shows each change was written through. Lists are found by
 * name and serial rather than position, and set checks use containsAll, because lists from other
 * tests may also be present. Tab checks swipe the pager with synthetic touches and read the rows
 * of each tab fragment.
 */
package com.selbero.bcliquor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selbero.bcliquor.fragment.MyCellarTabsPager_F;
import com.selbero.bcliquor.model.UserPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My Cellar: the user's product lists with their counts, a list's details (rename, description, products, share,
 * delete), and the tabs of the products the user rated and wrote notes on. The user's data is kept in
 * userpreferences.db for the whole test class, so each test works on lists of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class MyCellarTest {

	/**
	 * The test data gives these names to 100024 (Cabernet), 100040 (Pinot) and 100058 (Malbec), as
	 * the later checks rely on.
	 */
	private static final String CABERNET = "Cedar Ridge Cabernet Sauvignon";
	private static final String PINOT = "Les Collines Pinot Noir";
	private static final String MALBEC = "Altos del Sur Malbec";

	@Test
	public void addingAListShowsItWithItsCountAndAnEmptyNameIsRefused() {
		Phone phone = Phone.launch();
		// List serial 1 is Favorites, which then shows a count of 2.
		UserPreferences.addProductFavorite(context(), 1, 100024);
		UserPreferences.addProductFavorite(context(), 1, 100040);
		openMyCellar(phone);

		phone.tap("Add List");
		phone.type("   ");
		// A name of only spaces is refused with a toast, and the dialog stays open for another
		// try.
		phone.tap("OK");
		assertEquals(string(R.string.my_cellar_lists_add_dialog_error_invalid), ShadowToast.getTextOfLatestToast());
		assertTrue("the dialog stays open", phone.shows(string(R.string.my_cellar_lists_add_dialog_title)));

		phone.type("Summer whites");
		phone.tap("OK");
		phone.waitUntil("the new list", () -> phone.shows("Summer whites"));
		assertFalse(phone.shows(string(R.string.my_cellar_lists_add_dialog_title)));
		// Zero for the new list and two for Favorites, read from the text that follows each name.
		assertEquals("0", counter(phone, "Summer whites"));
		assertEquals("2", counter(phone, "Favorites"));

		// The second add reaches the same dialog through the button text taken from the resource.
		phone.tap(string(R.string.my_cellar_lists_add));
		phone.type("Gifts");
		phone.tap("OK");
		phone.waitUntil("the second list", () -> phone.shows("Gifts"));
		// containsAll, since stored lists from other tests may sit beside these.
		assertTrue(UserPreferences.getProductFavoriteListNames(context()).containsAll(List.of("Summer whites", "Gifts")));
	}

	@Test
	public void listDetailsRenameKeepTheDescriptionListTheProductsAndDelete() {
		Phone phone = Phone.launch();
		UserPreferences.addProductFavoriteList(context(), "Weekend", "For Saturday");
		// The newest list's serial is taken as the last in the returned list.
		int serial = last(UserPreferences.getProductFavoriteListSerials(context()));
		UserPreferences.addProductFavorite(context(), serial, 100024);
		UserPreferences.addProductFavorite(context(), serial, 100058);
		openMyCellar(phone);
		assertEquals("2", counter(phone, "Weekend"));

		phone.tap("Weekend");
		phone.waitFor(MyCellarListsItemDetails_Activity.class);
		List<String> texts = phone.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Weekend", "For Saturday", CABERNET, MALBEC)));
		assertFalse(texts.contains(PINOT));
		// type appends to the focused description field, and the change is stored without any save
		// step.
		phone.type(" and Sunday");
		assertEquals("For Saturday and Sunday", UserPreferences.getProductFavoritesListDescription(context(), serial));

		phone.tap("Rename list");
		// The rename field starts empty, because appending later gives exactly the new name, so OK
		// at this point is refused.
		phone.tap("OK");
		assertEquals(string(R.string.my_cellar_lists_rename_dialog_error_invalid), ShadowToast.getTextOfLatestToast());
		typeInDialog("Weekend reds");
		phone.tap("OK");
		assertFalse(phone.shows(string(R.string.my_cellar_lists_rename_dialog_title)));
		assertTrue(phone.shows("Weekend reds"));
		assertEquals("Weekend reds", UserPreferences.getProductFavoritesListName(context(), serial));
		// Renaming rewrites only the name; the description typed earlier survives.
		assertEquals("the description is kept", "For Saturday and Sunday",
				UserPreferences.getProductFavoritesListDescription(context(), serial));

		phone.tap("Share this list");
		phone.tap("Email");
		// The email share goes through a chooser, and the mail is the intent wrapped inside it.
		Intent mail = phone.external.get(phone.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("Weekend reds") && body.contains(CABERNET) && body.contains(MALBEC));

		phone.tap("Share this list");
		phone.tap("Facebook");
		// The other share choice keeps this screen on top.
		assertTrue(phone.current() instanceof MyCellarListsItemDetails_Activity);

		phone.tap(MALBEC);
		phone.waitFor(ProductDetails_Activity.class);
		phone.back();
		phone.waitFor(MyCellarListsItemDetails_Activity.class);

		// The delete button shows the delete dialog's title as its text, and its message names the
		// list.
		phone.tap(string(R.string.my_cellar_lists_del_dialog_title));
		assertTrue(phone.shows(phone.current().getString(R.string.my_cellar_lists_details_del_dialog_message,
				"Weekend reds")));
		phone.tap("OK");
		phone.waitFor(MyCellar_Activity.class);
		phone.waitUntil("the list to go", () -> !phone.shows("Weekend reds"));
		assertFalse(UserPreferences.getProductFavoriteListSerials(context()).contains(serial));
		// Deleting the list also drops its products: querying the old serial returns no rows.
		try (Cursor products = UserPreferences.getProductFavorites(context(), serial)) {
			assertEquals(0, products.getCount());
		}
	}

	@Test
	public void aListOpenedByItsNameShowsThatList() {
		Phone phone = Phone.launch();
		UserPreferences.addProductFavoriteList(context(), "Picnic", "For the park");
		UserPreferences.addProductFavorite(context(), last(UserPreferences.getProductFavoriteListSerials(context())), 100040);

		phone.open(new Intent(context(), MyCellarListsItemDetails_Activity.class)
				.putExtra(MyCellarListsItemDetails_Activity.DATA_KEY_LIST_NAME, "Picnic"));
		List<String> texts = phone.texts();
		assertTrue(texts.toString(), texts.containsAll(List.of("Picnic", "For the park", PINOT)));
	}

	@Test
	public void ratingsAndNotesTabsListTheProductsTheUserRatedAndAnnotated() {
		Phone phone = Phone.launch();
		UserPreferences.setProductRating(context(), 100024, 4);
		// Ratings may be fractional.
		UserPreferences.setProductRating(context(), 100058, 2.5f);
		UserPreferences.setProductNotes(context(), 100040, "Open with duck");
		// An empty note does not count, so 100058 is absent from the notes tab.
		UserPreferences.setProductNotes(context(), 100058, "");
		openMyCellar(phone);

		swipeToNextTab(phone);
		// Order matters: Malbec's row comes before Cabernet's.
		assertEquals(List.of(MALBEC, CABERNET), rows(phone, MyCellar_Activity.Tab.MY_RATINGS));
		swipeToNextTab(phone);
		assertEquals(List.of(PINOT), rows(phone, MyCellar_Activity.Tab.MY_NOTES));
	}

	private static Context context() {
		// The application context, the same one the app's screens store through.
		return RuntimeEnvironment.getApplication();
	}

	private static String string(int id) {
		return context().getString(id);
	}

	private static int last(List<Integer> list) {
		return list.get(list.size() - 1);
	}

	/** Opens My Cellar from the sliding menu, as the user does. */
	private static void openMyCellar(Phone phone) {
		phone.tap("ic_sliding_menu");
		phone.tap("My Cellar");
		phone.waitFor(MyCellar_Activity.class);
		// The lists load after the screen shows, so the test waits for the Favorites row.
		phone.waitUntil("the lists", () -> phone.shows("Favorites"));
	}

	/** Types into the name field of the dialog on top (the screen's own field keeps its focus). */
	private static void typeInDialog(String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).append(text);
	}

	/** The product count shown on the row of the named list. */
	private static String counter(Phone phone, String list) {
		List<String> texts = phone.texts();
		// The count is the text right after the list's name on its row.
		return texts.get(texts.indexOf(list) + 1);
	}

	/** Drags the tab pages from right to left with a finger, to the next tab. */
	private static void swipeToNextTab(Phone phone) {
		ViewPager pager = phone.current().findViewById(R.id.pager);
		// Recorded before the swipe so that the wait below knows which page to expect.
		int next = pager.getCurrentItem() + 1;
		int[] at = new int[2];
		pager.getLocationInWindow(at);
		float y = at[1] + pager.getHeight() / 2f;
		// a screen drops input for a moment after it shows
		shadowOf(Looper.getMainLooper()).idleFor(800, TimeUnit.MILLISECONDS);
		long t = SystemClock.uptimeMillis();
		View root = pager.getRootView();
		// The finger goes down 10 px from the pager's right edge, halfway down.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 20 ms apart, each 8% of the width further left; at 1000 px wide the finger
			// goes from 990 to 190.
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
					pager.getWidth() - 10 - i * pager.getWidth() * 0.08f, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
		}
		// Lifts at 10% of the width, 220 ms after the press, fast and far enough to turn the page.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, pager.getWidth() * 0.1f, y, 0));
		phone.waitUntil("the next tab", () -> pager.getCurrentItem() == next);
		// settle waits until the pager has stopped sliding, so the next touch is not taken as
		// stopping the slide.
		phone.settle();
	}

	/** The product names in the rows of a tab's list. */
	private static List<String> rows(Phone phone, MyCellar_Activity.Tab tab) {
		// The tab pages live in MyCellarTabsPager_F inside the activity.
		MyCellarTabsPager_F pager = (MyCellarTabsPager_F) ((MyCellar_Activity) phone.current())
				.getSupportFragmentManager().findFragmentById(R.id.mycellar_tabs);
		ViewGroup list = pager.getTabFragment(tab).getView().findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		// Only the rows the list has laid out are read, that is, those on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.primary)).getText().toString());
		}
		return names;
	}
}
