/*
 * Shows one recipe's detail screen as a single ListView whose rows come from a MergeAdapter: a
 * title header, a share button, an optional description section and an optional pairings section
 * whose product rows are filled later by a cursor loader. The recipe is built from the "serial"
 * intent extra in onCreate and kept in mRecipe, which the title, image, share, analytics-click and
 * loader code all read afterwards. Sharing opens a dialog listing the ShareType names, then builds
 * content for the chosen network from the recipe, its pairings and Settings strings.
 */
package com.selbero.bcliquor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.bcliquor.adapter.ProductListCursorAdapter;
import com.selbero.bcliquor.model.Product;
import com.selbero.bcliquor.model.Recipe;
import com.selbero.bcliquor.model.RecipeCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecipeDetails_Activity extends AbsDetails_Activity implements LoaderManager.LoaderCallbacks<Cursor>{

	/**
	 * Holds the pairing product rows; created only when the recipe has pairings, starts without a
	 * cursor and gets one in onLoadFinished.
	 */
	private ProductListCursorAdapter mProductListCursorAdapter;

	private static final int SHOW_MORE_PAIRINGS_COLLAPSE_SIZE = 3;

	private static final int SHOW_MORE_PAIRINGS_SHOW_SIZE = -1;

	private static final int SHOW_MORE_RECIPE_COLLAPSE_SIZE_DP = 108;

	/**
	 * Loader id used both when starting the pairing loader and when choosing the query in
	 * onCreateLoader.
	 */
	private final int LOADER_PAIRING = 0;

	private Recipe mRecipe;

	/**
	 * Otto subscriber: a FinishActivity event posted on the bus closes this screen.
	 */
	@Subscribe
	public void finish(Azimov_Activity.FinishActivity event) {
		finish();
	}

	/**
	 * Builds its own Recipe from the intent extra instead of reading mRecipe; the recipe name
	 * becomes mAnalyticsLabel only after super.analyticsTrack() runs, and the extra page view is
	 * sent only when extras existed.
	 */
	@Override
	protected void analyticsTrack() {
		// set the label for analytics

		Recipe recipe = null;

		// get the extras
		final Intent intent = getIntent();
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				// getInt yields 0 when the "serial" key is absent.
				final int recipe_serial = extras.getInt("serial");

				recipe = new Recipe(recipe_serial);
			}
		}

		super.analyticsTrack();
		if (recipe != null) {
			mAnalyticsLabel = recipe.name();

			AnalyticsUtils.getInstance(this).trackPageView(appendAnalyticsLabel(getClass().getSimpleName()));
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bc_liquor_list);

		// When the inherited requiresInit flag is set, none of the list setup below runs.
		if (!requiresInit) {

			// get the extras
			final Intent intent = getIntent();
			if (intent != null) {
				final Bundle extras = intent.getExtras();
				if (extras != null) {
					final int recipe_serial = extras.getInt("serial");

					mRecipe = new Recipe(recipe_serial);
				}
			}

			// The order of the addView/addAdapter calls below is the on-screen row order: margin,
			// title header, margin, share button, margin, recipe section, margin, pairings, bottom
			// padding.
			mergeAdapter = new MergeAdapter();

			// get the listview
			final ListView listView = (ListView) findViewById(R.id.list);

			// set the layout
			mImageFullLayout = findViewById(R.id.fullscreen_layout);

			// The header and share button are inflated without a parent because the MergeAdapter,
			// not a layout, places them in the list.
			mHeader = View.inflate(this, R.layout.recipe_details_header, null);
			shareButtonView = View.inflate(this, R.layout.share_button, null);

			// add the headers first

			// -------------------------------//
			// Title
			// -------------------------------//
			addMargin(mergeAdapter);
			mergeAdapter.addView(mHeader);
			// Reads views from mHeader, so the header must be inflated first.
			initializeTitle();
			// -------------------------------//
			// Share Button
			// -------------------------------//
			addMargin(mergeAdapter);
			mergeAdapter.addView(shareButtonView);
			initializeShare();
			// -------------------------------//
			// Recipe
			// -------------------------------//
			addMargin(mergeAdapter);
			// Adds nothing when the description is empty, though the margin before it is still
			// added.
			initializeRecipe(mergeAdapter);
			// -------------------------------//
			// Pairings
			// -------------------------------//
			addMargin(mergeAdapter);
			// The pairing adapter is added before setAdapter, but its rows arrive only after the
			// loader finishes.
			initializePairings();

			// ++++++++++++++++++++++++++++++//
			// Empty View for List Padding
			// ++++++++++++++++++++++++++++++//
			mergeAdapter.addView(ViewUtil.makeEmptyListViewItemDp(this, 50));

			// set the adapter on the listview
			listView.setAdapter(mergeAdapter);

		}
	}

	/**
	 * Override for initialize the image for the recipe since we have our own handling here
	 */
	@Override
	protected void initializeImage() {
		// get the image
		final ImageView image = (ImageView) mHeader.findViewById(R.id.image);
		// A category default icon is set first so the header shows something while the remote
		// picture loads; other category types leave the image as inflated.
		switch (RecipeCategory.getType(mRecipe.category_type())) {
		case FOOD:
			image.setImageResource(R.drawable.default_food_recipe_icon);
			break;
		case DRINK:
			image.setImageResource(R.drawable.default_drink_recipe_icon);
			break;

		}

		// try to load the recipe image
		final Bitmap bitmap = ImageUtil.loadBitmapFromUrl(mRecipe.picture_big_url(), HttpQueue.PRIORITY_RESOURCE,
				getHeaderImageLoadedListener());

		// A bitmap returned immediately is applied now; otherwise only the listener passed to
		// loadBitmapFromUrl can update the image.
		if (bitmap != null) {
			updateImages(bitmap);
		}
	}

	/**
	 * Method to initialize and set the text from the title
	 */
	private void initializeTitle() {
		final TextView title = (TextView) mHeader.findViewById(R.id.title);
		title.setText(mRecipe.name());
	}

	private void initializeRecipe(MergeAdapter mergeAdapter) {
		// The header colours are white and app_primary turned into a hex string, e.g. 0xFF3F51B5
		// gives "#ff3f51b5".
		if (!TextUtils.isEmpty(mRecipe.description())) {

			// ------------------------------------//
			// Recipe Header View
			// ------------------------------------//

			final View headerView = ViewUtil.makeListHeaderItem(this, R.string.recipe_details_subtitle_recipe,
					"#FFFFFFFF", "#" + Integer.toHexString(getResources().getColor(R.color.app_primary)));

			mergeAdapter.addView(headerView);

			// ------------------------------------//
			// Recipe text view
			// ------------------------------------//

			final View textViewLayout = makeExpandableTextView(
					this, 
					mRecipe.description(), 
					100
			);
			mergeAdapter.addView(textViewLayout);

		}

	}

	/**
	 * Private Method to initialize the pairings
	 */
	private void initializePairings() {

		// With zero pairings there is no header, no adapter and no loader, so
		// mProductListCursorAdapter stays null.
		if (mRecipe.pairing_count() != 0) {
			// add the header
			final View headerView = ViewUtil.makeListHeaderItem(this, R.string.recipe_details_subtitle_pairings,
					"#FFFFFFFF", "#" + Integer.toHexString(getResources().getColor(R.color.app_primary)));

			mergeAdapter.addView(headerView);

			mProductListCursorAdapter = new ProductListCursorAdapter(this, null);
			mergeAdapter.addAdapter(mProductListCursorAdapter);

			// restartLoader discards any earlier loader with this id and runs onCreateLoader
			// afresh.
			getSupportLoaderManager().restartLoader(LOADER_PAIRING, null, this);
		}

	}

	@Override
	protected String getHeaderTitle() {
		return Settings.getString("SEMANTICS_header_title_taste");
	}

	@Override
	protected String getShareButtonLabel() {
		// Formats share_this_x with the recipe label; this text is also the analytics label for
		// share clicks.
		return getString(R.string.share_this_x, getString(R.string.share_label_recipe));
	}

	@Override
	protected View.OnClickListener getFullImageOnClickListener() {
		// Tapping the full-size image hides its layout; the header thumbnail listener below shows
		// it again. Both log the recipe serial.
		return new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Track the click
				AnalyticsUtils.getInstance(RecipeDetails_Activity.this).trackEvent("Clicks", "Button", "Recipe Details Full Image", mRecipe.serial());

				// hide the image
				mImageFullLayout.setVisibility(View.GONE);
			}
		};
	}

	@Override
	protected View.OnClickListener getHeaderImageOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Track the click
				AnalyticsUtils.getInstance(RecipeDetails_Activity.this).trackEvent("Clicks", "Button", "Recipe Details Thumb Image", mRecipe.serial());

				// show the image
				mImageFullLayout.setVisibility(View.VISIBLE);
			}
		};

	}

	@Override
	protected View.OnClickListener getShareOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Clicks are handled only when the inherited registerClickable accepts the view.
				if (registerClickable(v)) {
					// Track the click
					AnalyticsUtils.getInstance(RecipeDetails_Activity.this).trackEvent("Clicks", "Button", getShareButtonLabel(), mRecipe.serial());

					final ShareType[] types = ShareType.values();

					// Get the string of the types
					final List<String> showList = new ArrayList<String>();
					// Items are listed in ShareType declaration order, so the tapped index maps
					// straight back to ShareType.values().
					for (ShareType type : types) {
						showList.add(type.name());
					}

					// Set up the alert to show
					final AlertDialog.Builder builder = new AlertDialog.Builder(RecipeDetails_Activity.this);
					builder.setTitle(R.string.share_dialog_title).setItems(showList.toArray(new String[showList.size()]), getShareItemOnClickListener());

					// Create and show the dialog
					final AlertDialog shareDialog = builder.create();
					shareDialog.setCancelable(true);
					// The view's context is cast to BCLiquor_Activity, so this button must live in
					// such an activity.
					shareDialog.setOnDismissListener(((BCLiquor_Activity)v.getContext()).getOnDialogDismissListener());
					
					shareDialog.show();
				}
			}
		};
	}

	private DialogInterface.OnClickListener getShareItemOnClickListener() {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				final ShareType[] types = ShareType.values();
				final int count = types.length;

				// to avoid array out of bounds
				if (which >= 0 && which < count) {

					// share the recipe
					final Activity activity = RecipeDetails_Activity.this;
					
					
					final ShareType shareType = types[which];
					// record the analytics
					AnalyticsUtils.getInstance(activity).trackEvent("List", getShareButtonLabel(), (shareType.name() + " " + mRecipe.name()), 1);

					// Null when the setting is missing; TextUtils.isEmpty treats that as empty
					// below.
					final String appStoreUrl = Settings.getString("INFO_app_store_url", null);

					final String recipeTitle = getString(R.string.share_recipe_title);
					final String recipeUrl = mRecipe.url(getApplicationContext());

					switch (types[which]) {
					// The last argument is the app store URL when set, otherwise the same picture
					// URL again.
					case Facebook:
						ShareUtil.shareViaFacebook(activity, //
								recipeTitle, // the share title
								recipeUrl, // the link to the recipe
								mRecipe.name(), // the name of the recipe
								null, // No Description
								// The recipe picture URL
								getPictureUrl(activity), //
								// Use the app store url
								// if it exists
								// otherwise just
								// the picture url
								TextUtils.isEmpty(appStoreUrl) ? getPictureUrl(activity) : appStoreUrl);
						break;
						
					case Twitter:
						// make the string to tweet
						final String tweetStr = mRecipe.name() + " - " + recipeUrl;
						ShareUtil.shareViaTwitter(activity, //
								tweetStr, getPictureUrl(activity));
						break;
						
					case SMS:
						ShareUtil.shareViaSms(activity, mRecipe.name() + " - " + recipeUrl);
						break;
						
					// The body is the recipe message, then one share_recipe_pairing line per
					// pairing wrapped in share_recipe_pairings, then the app and website lines
					// only when an app store URL exists.
					case Email:
						// Recipe Subject email
						final String subjectRecipe = getString(R.string.share_recipe_subject, mRecipe.name(), recipeTitle);

						// Recipe Message email
						String messageRecipe = getString(R.string.share_recipe_message, mRecipe.name(), mRecipe.description(), recipeUrl);
						
						// The pairings are part of the message
						final int pairingCount = mRecipe.pairing_count();
						if(pairingCount > 0) {
							String pairingMessage = "";
							
							// Pairings come from the recipe model, not the loader cursor; with two
							// pairings, two formatted lines are concatenated before being wrapped.
							for(int i = 0; i < pairingCount; i++) {
								final int productSerial = mRecipe.pairing(i);
								final Product product = new Product(productSerial);
								
								pairingMessage += getString(R.string.share_recipe_pairing, product.name(), product.url(getApplicationContext()));
							}
							
							// append all of the pairings
							messageRecipe += getString(R.string.share_recipe_pairings, pairingMessage);
						}
						
						// The App message comes after the pairings
						if (!TextUtils.isEmpty(appStoreUrl)) {
							messageRecipe += "\n\n";
							messageRecipe += getString(R.string.share_app_message, appStoreUrl) + " ";
							messageRecipe += getString(R.string.share_website_mesage, Settings.getString("INFO_website_url"));
						}
						
						File pictureFile = null;
						// go to the screen to select the email client
						ShareUtil.shareViaEmail(activity, subjectRecipe, messageRecipe, pictureFile);
						break;
						
					}
				}
			}
		};
	}

	/**
	 * Helper method which returns the most appropriate picture URL to be used when sharing
	 */
	private String getPictureUrl(final Activity activity) {
		// Falls back from the big picture to the regular picture, and then to app_picture_url
		// formatted with the cid and pid resources.
		String pictureUrl = mRecipe.picture_big_url();

		if (TextUtils.isEmpty(pictureUrl)) {
			pictureUrl = mRecipe.picture_url();
			if (TextUtils.isEmpty(pictureUrl)) {
				// just use the app picture url
				final String cid = activity.getString(R.string.cid);
				final String pid = activity.getString(R.string.pid);

				pictureUrl = getString(R.string.app_picture_url, cid, pid);
			}
		}
		return pictureUrl;
	}

	/**
	 * Enum that represent each of the different types of Sharing options
	 * 
	 */
	private enum ShareType {
		/**
		 * Declaration order sets the dialog item order and the index used to pick a share type.
		 */
		Facebook,
		Email,
		Twitter,
		SMS
	};
	
	private enum ShowMore {
		RECIPE,
		PAIRINGS;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		SqlCursorLoader loader = null;

		// Any id other than LOADER_PAIRING returns a null loader.
		switch (id) {
		case LOADER_PAIRING:
			String pairingsByComma = Database.getDB().getString("SELECT pairings FROM recipe WHERE serial=" + mRecipe.serial());

			if (pairingsByComma != null) {
				// make sure the pairings are separated by a ',' with no spaces
				pairingsByComma = pairingsByComma.replace(",", " ").trim().replace(" ", ",");
			} else {
				// With no stored pairings the query ends in "IN ()".
				pairingsByComma = "";
			}

			// Only products with status 1 among the paired serials are returned.
			final String sqlStatement = Product.getProductListBaseQuery(this) + " WHERE et.status=1 AND et.serial IN (" + pairingsByComma + ")";

			loader = new SqlCursorLoader(this, Database.getDB().get_sqlite_database(), sqlStatement, null);

			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			// Swaps in the new pairing cursor; this callback only comes from the pairing loader,
			// which is started only after this adapter is created.
			mProductListCursorAdapter.swapCursor(data);		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

}
