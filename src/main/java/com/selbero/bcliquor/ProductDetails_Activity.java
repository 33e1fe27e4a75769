/*
 * Shows the details screen for one product, chosen by the integer "serial" extra of the launching
 * intent, as a single ListView whose MergeAdapter stacks the sections in a fixed order with
 * margins between them: header, stores, ratings, favourite lists, share button, flavour
 * description, notes, pairings, info table and disclaimer. Two HTTP feeds fill parts of the list
 * after onCreate has built it. The product feed supplies the flavour text through three
 * placeholder adapters. The inventory feed fills mStoreMap with per-store quantities, and a
 * location fix or its timeout then launches the stores cursor loader, whose rows
 * StoresShowMoreAdapter binds. A second loader fills the recipe pairings, and ratings are saved
 * locally, posted on the Otto bus and sent to the server, with a retry dialog when sending fails.
 */
package com.selbero.bcliquor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.adapter.ShowMoreCursorAdapter;
import com.selbero.azimov.fragments.ShowMoreList_F;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.StringDownloader;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.MathUtil;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.ViewHolder;
import com.selbero.bcliquor.adapter.RecipeListCursorAdapter;
import com.selbero.bcliquor.adapter.ViewAdapter;
import com.selbero.bcliquor.model.DrinkCategory;
import com.selbero.bcliquor.model.Product;
import com.selbero.bcliquor.model.Recipe;
import com.selbero.bcliquor.model.Store;
import com.selbero.bcliquor.model.StoreCategory;
import com.selbero.bcliquor.model.UserPreferences;
import com.selbero.bcliquor.model.preferences.ProductListPreferences;
import com.selbero.bcliquor.util.LocationFinder;
import com.selbero.bcliquor.util.NetworkStateReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails_Activity extends AbsDetails_Activity implements LoaderManager.LoaderCallbacks<Cursor> {
    // Default product feed paths
    private static final String DEFAULT_PRODUCT_FEED_URL_SUBPATH = "app/product_by_sku/";
    /**
     * Appended right after the product serial in the inventory URL unless
     * CONFIG_product_feed_url_inventory_subpath overrides it. Its leading slash separates it from
     * the serial, as in .../product_by_sku/42/inventory/ followed by the store serials.
     */
    private static final String DEFAULT_PRODUCT_FEED_URL_INVENTORY_SUBPATH = "/inventory/";
    private static final int SHOW_MORE_LISTS_COLLAPSE_SIZE = 2;
    private static final int SHOW_MORE_LISTS_SHOW_SIZE = -1;
    private static final int SHOW_MORE_PAIRINGS_COLLAPSE_SIZE = 3;
    private static final int SHOW_MORE_PAIRINGS_SHOW_SIZE = -1;
    /**
     * Number of store rows StoresShowMoreAdapter shows while collapsed; initializeStores copies it
     * into mMaxCountWhenCollapsed.
     */
    private static final int SHOW_MORE_STORES_COLLAPSE_SIZE = 1;
    private static final int SHOW_MORE_STORES_SHOW_SIZE = 5;
    private static final int SHOW_MORE_FLAVOUR_COLLAPSE_SIZE_DP = 72;
    /**
     * Built lazily by getProduct from the intent's serial extra and reused afterwards; it stays
     * null when the intent or its extras are missing.
     */
    private Product mProduct;
    /**
     * Binds the LOADER_STORES cursor. It is created only when there are stores and the product is
     * available, so it is null on every other path.
     */
    private StoresShowMoreAdapter mStoresShowMoreAdapter;
    /**
     * Created only when the product has pairings; onLoadFinished swaps the LOADER_PAIRING cursor
     * into it.
     */
    private RecipeListCursorAdapter mRecipeListCursorAdapter;
    /**
     * Maps store serial to the quantity in stock. It is replaced with an empty map on each
     * inventory request and filled by parseProductInventoryFeed with serials from mStores only.
     * Both the stores loader query and every bound store row read it.
     */
    private SparseArray<Integer> mStoreMap;
    /**
     * Spinner row shown above the store list. When LOADER_STORES finishes, its children are
     * removed and its padding is zeroed so it takes no height.
     */
    private View mStoreLoader;
    /**
     * Ratings section view; updateRatingLayout looks its children up again after every local or
     * server rating change.
     */
    private View mRatingLayout;
    /**
     * Recipes paired with this product. Whether it is empty decides if the pairings section is
     * added at all, and addProductDetailsPairings indexes into it by absolute position.
     */
    private ArrayList<Recipe> mPairings;
    /**
     * These three placeholders are added to the merged list empty so their slot is fixed before
     * the product feed answers; initializeFlavour later fills title, text and bottom margin.
     */
    private ViewAdapter mDescriptionTitle;
    private ViewAdapter mDescriptionText;
    private ViewAdapter mDescriptionMargin;
    /**
     * Holds the "not available" message row of the store section. It is empty until
     * enableProductNotAvailableAdapter gives it a layout, and it is hidden before a
     * network-triggered retry. It is null when there are no stores, because initializeStores
     * returns before creating it.
     */
    private ViewAdapter mProductNotAvailableAdapter;
    /**
     * Serials of the stores in the last chosen store category. They are used both to build the
     * inventory URL and to filter inventory entries, and they are cleared when the product is
     * unavailable.
     */
    private ArrayList<Integer> mStores;
    /**
     * Assigned only on the available-product branch of initializeStores, so a non-null value also
     * means the store list is waiting on inventory and location; the network and lifecycle
     * handlers test it for that reason.
     */
    private LocationFinder mLocationFinder;
    /**
     * True from just before an inventory download is queued until its onFinish runs;
     * requestProductInventoryFeed returns early while it is set.
     */
    private boolean mRequestProductInventoryFeedPending;
    /**
     * Set once an inventory response has been parsed, which stops network-change retries after a
     * success.
     */
    private boolean mProductInventoryLoaded;
    // flag to track if location finding was started
    private boolean mLocationFinderPending;
    // for locating the stores by distance and stock
    private final int LOADER_STORES = 0;
    /**
     * Loader id for the recipe pairings query. Like LOADER_STORES, it is a final field with a
     * constant initializer and therefore a compile-time constant, which is what lets both ids
     * serve as case labels in the loader callbacks.
     */
    private final int LOADER_PAIRING = 1;
    /**
     * Plain text of the feed's HTML description after Html.fromHtml has stripped the markup.
     */
    private String mFlavourDescription;

    /**
     * Event to finish the activity
     *
     * @param event
     */
    @Subscribe
    public void finish(Azimov_Activity.FinishActivity event) {
        finish();
    }

    @Override
    protected void analyticsTrack() {
        // Reads the serial extra straight into a fresh Product instead of going through
        // getProduct, so mProduct is left untouched here.
        Product product = null;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                product = new Product(extras.getInt("serial"));
            }
        }
        // The base tracking runs before mAnalyticsLabel is set to the sku, so only the page view
        // sent below carries the product label.
        super.analyticsTrack();
        if (product != null) {
            // Update the label based on the product sku
            mAnalyticsLabel = product.sku();
            AnalyticsUtils.getInstance(this).trackPageView(appendAnalyticsLabel(getClass().getSimpleName()));
        }
    }

    /**
     * Gets the product from the intent extras
     */
    private Product getProduct() {
        // The serial column will be in the bundle
        if (mProduct == null) {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle intentData = intent.getExtras();
                if (intentData != null) {
                    // Bundle.getInt returns 0 when the "serial" key is absent from a non-null
                    // bundle, so the product is then built with serial 0.
                    mProduct = new Product(intent.getExtras().getInt("serial"));
                }
            }
        }
        return mProduct;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_liquor_list);

        // When the base class still needs initialization, the screen keeps the bare layout and no
        // section, feed request or loader is started.
        if (super.requiresInit == false) {

            // Is this product featured?
            boolean isFeatured = getProduct().isFeatured();
            if (isFeatured) {
                // The banner is only ever made visible here; for a product that is not featured it
                // keeps whatever visibility the layout gives it.
                View featuredBanner = findViewById(R.id.product_details_featured_banner);
                featuredBanner.setVisibility(View.VISIBLE);
            }

            // Sections are appended in display order, so the order of the calls below is the
            // on-screen order. Sections with nothing to show (no stores, no lists, no pairings)
            // add no rows, although their surrounding margins are still added.
            mergeAdapter = new MergeAdapter();
            ListView listView = (ListView) findViewById(R.id.list);

            // Full-screen image overlay; the thumbnail click listener shows it and the full-image
            // click listener hides it.
            mImageFullLayout = findViewById(R.id.fullscreen_layout);
            /**
             * Header layout
             */
            mHeader = View.inflate(this, R.layout.product_details_header, null);

            /**
             * Share button layout
             */
            shareButtonView = View.inflate(this, R.layout.share_button, null);

			/*
             * Margin
			 */
            addMargin(mergeAdapter);

            /**
             * Header section
             */
            mergeAdapter.addView(mHeader);
            // initializeHeader looks its views up inside mHeader, so the header must be inflated
            // before this call.
            initializeHeader();

			/*
             * Margin
			 */
            addMargin(mergeAdapter);

            /**
             * Store location section
             */
            initializeStores(mergeAdapter);

			/*
             * Margin
			 */
            addMargin(mergeAdapter);

            /**
             * Product Rating section
             */
            initializeRatings(mergeAdapter);

			/*
             * Margin
			 */
            addMargin(mergeAdapter);

            /**
             * Product List Section
             */
            initializeLists();

			/*
             * Margin
			 */
            addMargin(mergeAdapter);

            /**
             * Share Button
             */
            mergeAdapter.addView(shareButtonView);
            initializeShare();

			/*
             * Margin
			 */
            addMargin(mergeAdapter);

            /**
             * Description and my notes section
             */
            initializeDescription(mergeAdapter);
            // Notes follow the description placeholders, so when the flavour text arrives it
            // appears above the notes.
            initializeNotes(mergeAdapter);

			/*
             * Margin
			 */
            addMargin(mergeAdapter);

            /**
             * Pairings section
             */
            initializePairings();

			/*
             * Margin
			 */
            addMargin(mergeAdapter);

            /**
             * Product information section
             */
            initializeInfo();

            addMargin(mergeAdapter);

            /**
             * Disclaimer section
             */
            mergeAdapter.addView(View.inflate(this, R.layout.product_details_disclaimer, null));

			/*
             * Margin
			 */
            mergeAdapter.addView(ViewUtil.makeEmptyListViewItemDp(this, 50));

            /**
             * Set the final list adapter
             */
            listView.setAdapter(mergeAdapter);
        }
    }

    /**
     * Set the description view
     *
     * @param mergeAdapter
     */
    private void initializeDescription(MergeAdapter mergeAdapter) {
        /**
         * Set the description
         */
        mDescriptionTitle = new ViewAdapter(this); // Not set at the beginning
        // The adapters are registered now, even though the feed answer comes after the list is
        // built, so the description always lands at this position.
        mergeAdapter.addAdapter(mDescriptionTitle);
        mDescriptionText = new ViewAdapter(this); // Not set at the beginning
        mergeAdapter.addAdapter(mDescriptionText);
        mDescriptionMargin = new ViewAdapter(this); // Not set at the beginning
        mergeAdapter.addAdapter(mDescriptionMargin);

        // Asyncronous with the HTTP Request
        requestProductFeed(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Resume location finder
        if (this.mLocationFinder != null && this.mLocationFinder.getStatus() == LocationFinder.Status.IDLE) {
            // A new location request is made only when a finder exists, it is idle and no earlier
            // request is outstanding. onPause clears the pending flag when it cancels, so this
            // check passes again after a pause.
            if (this.mLocationFinderPending == false) {
                this.mLocationFinderPending = true;
                this.mLocationFinder.requestLocationUpdates(getOnLocationUpdateListener());
            }
        }

        refreshLists();
    }

    @Override
    protected void onPause() {
        // Stop location finder
        if (this.mLocationFinder != null && this.mLocationFinder.getStatus() == LocationFinder.Status.REQUESTING) {
            // Only a finder that is actively REQUESTING is cancelled; when it is idle there is
            // nothing to stop, and the pending flag is left as it is.
            this.mLocationFinder.cancelLocationUpdates();
            // No request is pending any more, so onRestart asks again.
            this.mLocationFinderPending = false;
        }

        super.onPause();
    }

    /**
     * Listen to network changes
     *
     * @param state
     */
    @Subscribe
    public void onNetWorkStateChanged(NetworkStateReceiver.NetworkState state) {
        // A retry happens only when the network is up, the store list asks for the inventory (the
        // product is available and there are stores), no inventory request is in flight and the
        // inventory has not loaded yet.
        if (state.isConnected && mLocationFinder != null && mRequestProductInventoryFeedPending == false && mProductInventoryLoaded == false) {
            // Hide the product not available view (so we don't flicker if the request fails)
            mProductNotAvailableAdapter.hideLayout();
            // Trigger the request
            requestProductInventoryFeed();
        }
    }

    @Override
    protected void initializeImage() {
        // Whenever loadBitmapFromUrl returns null, the bundled default product icon is shown in
        // its place.
        Bitmap image = ImageUtil.loadBitmapFromUrl(getProduct().picture_big_url(), HttpQueue.PRIORITY_RESOURCE, getHeaderImageLoadedListener());
        if (image == null) {
            image = BitmapFactory.decodeResource(getResources(), R.drawable.default_product_icon);
        }
        updateImages(image);
    }

    /**
     * Stores section
     *
     * @param mergeAdapter
     */
    private void initializeStores(MergeAdapter mergeAdapter) {
        // Get the store list
        this.mStores = Store.getStoresSerials(StoreCategory.getLastStoreCategory(this));

        // Check if there are no stores where to go
        if (this.mStores.isEmpty()) {
            // With no stores, no title, adapter or request is created, which leaves both
            // mProductNotAvailableAdapter and mLocationFinder null.
            return;
        }

        // Add the stores title
        mergeAdapter.addView(makeTitle(R.string.product_details_subtitle_stores));

        // Add the "product not available" adapters
        mProductNotAvailableAdapter = new ViewAdapter(this);
        // This is empty for now, it is only filled when the product or its inventory is unavailable
        mergeAdapter.addAdapter(mProductNotAvailableAdapter);

        // The store list, spinner and inventory request exist only for an available product.
        // Otherwise the store serials are cleared and the out-of-stock message is shown straight
        // away.
        if (getProduct().available()) {
            // Add the store adapter
            this.mStoresShowMoreAdapter = new StoresShowMoreAdapter(this);
            // The show-more row label comes from the show_more_x format filled with the locations
            // label.
            this.mStoresShowMoreAdapter.mShowMoreText = getString(R.string.show_more_x, getString(R.string.show_more_label_locations));
            this.mStoresShowMoreAdapter.mMaxCountWhenCollapsed = SHOW_MORE_STORES_COLLAPSE_SIZE;

            // Add the loader
            mStoreLoader = View.inflate(this, R.layout.loader_dark, null);
            mergeAdapter.addView(mStoreLoader);
            // It will be filled once the data is retrieved
            mergeAdapter.addAdapter(this.mStoresShowMoreAdapter);

            this.mLocationFinder = LocationFinder.getInstance(this);
            // Location requests time out after CONFIG_location_timeout, which defaults to 5 * 60 *
            // 1000 = 300000 ms, that is five minutes.
            this.mLocationFinder.setUpdateTimeOut(Settings.getInt("CONFIG_location_timeout", 5 * 60 * 1000));
            // Location is requested when the inventory request completes
            requestProductInventoryFeed();
        } else {
            this.mStores.clear();
            enableProductNotAvailableAdapter(R.string.product_out_of_stock);
        }
    }

    /**
     * Enables the product not available adapter
     */
    private void enableProductNotAvailableAdapter(int messageResId) {
        // Add the "product not available" layout
        View layoutView = View.inflate(this, R.layout.product_details_store_unavailable, null);
        // Each call inflates a fresh message layout. The support button in it dials customer
        // service through getSupportOnClickListener.
        View supportButton = layoutView.findViewById(R.id.button);
        supportButton.setOnClickListener(getSupportOnClickListener());
        // Force a good feedback message by including the derived parameters
        String supportText = getString(messageResId, getString(R.string.customer_service_action_description, getString(R.string.customer_service_number)));
        // The message resource is formatted with one argument, the
        // customer_service_action_description string, which is itself formatted with
        // customer_service_number, so the visible text nests two format steps.
        TextView supportTV = (TextView) layoutView.findViewById(R.id.message);
        supportTV.setText(supportText);
        mProductNotAvailableAdapter.setLayoutView(layoutView);
    }

    /**
     * Makes the list section
     */
    private void initializeLists() {
        // Get the list of lists
        Cursor cursor = UserPreferences.getProductFavoritesListCursor(this, getProduct().serial());
        // Columns are read by index: 0 is the list id, 1 the title and 2 the favourite flag, where
        // 1 means true. The title section is added only when the cursor has at least one row.
        if (cursor.getCount() > 0) {
            // Add the lists title section
            mergeAdapter.addView(makeTitle(R.string.product_details_subtitle_lists));

            while (cursor.moveToNext()) {
                int itemPosition = cursor.getPosition();
                int listId = cursor.getInt(0);
                String listTitle = cursor.getString(1);
                boolean isFavorite = cursor.getInt(2) == 1;
                // The cursor position is passed along so that only the first row hides its
                // divider.
                View view = getProductDetailsList(listId, listTitle, isFavorite, itemPosition);
                mergeAdapter.addView(view);
            }
        }
        // Closed once the loop has copied every needed value into the row views.
        cursor.close();
    }

    /**
     * Initializes the flavour
     */
    private void initializeFlavour(String description) {
        // A null or empty description adds nothing, so the three placeholders stay empty.
        if (!TextUtils.isEmpty(description)) {
            mFlavourDescription = Html.fromHtml(description).toString();
            // This runs from the product feed callback, so view changes go through runOnUiThread,
            // which runs the task at once when already on the UI thread and posts it otherwise.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Add the flavour title section
                    mDescriptionTitle.setLayoutView(makeTitle(R.string.product_details_subtitle_flavour));

                    // Field is present so add the view
                    TextView view = new TextView(getBaseContext());
                    // AbsListView.LayoutParams is the params type list rows use, since the
                    // MergeAdapter hands this view to the ListView as a row.
                    view.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The same spacing_medium dimension is applied as padding on all four sides.
                    int padding = (int) getResources().getDimension(R.dimen.spacing_medium);
                    view.setPadding(padding, padding, padding, padding);
                    view.setTextColor(getResources().getColor(android.R.color.black));
                    view.setBackgroundResource(android.R.color.white);
                    view.setText(mFlavourDescription);

                    // Use a static view instead, don't make it too clever with
                    // the collapsing thing
                    mDescriptionText.setLayoutView(view);
                    // A 10 dp empty row below the text separates it from the notes title.
                    mDescriptionMargin.setLayoutView(ViewUtil.makeEmptyListViewItemDp(getBaseContext(), 10));
                }
            });
        }
    }

    /**
     * The product rating section for consumers
     *
     * @param mergeAdapter
     */
    private void initializeRatings(MergeAdapter mergeAdapter) {
        // Add the ratings title section
        mergeAdapter.addView(makeTitle(R.string.product_details_subtitle_ratings));

        // Add the product rating view

        mRatingLayout = View.inflate(this, R.layout.product_details_ratings, null);
        // Update the rating layout
        updateRatingLayout();

        mergeAdapter.addView(mRatingLayout);
    }

    /**
     * The notes section
     *
     * @param mergeAdapter
     */
    private void initializeNotes(MergeAdapter mergeAdapter) {
        // Add the notes title section
        mergeAdapter.addView(makeTitle(R.string.product_details_subtitle_notes));

        // Add the product notes view
        final int productSerial = getProduct().serial();
        View notesLayout = View.inflate(this, R.layout.product_details_notes, null);
        EditText textView = (EditText) notesLayout.findViewById(R.id.notes);
        // The saved notes as they were when the section was built. The watcher compares every
        // later edit against this fixed starting value, not against the previous keystroke.
        final String productNotes = UserPreferences.getProductNotes(getBaseContext(), productSerial);
        textView.setText(productNotes);
        textView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit is saved at once. "Added" is tracked when the notes started empty and
                // are now non-empty, "Removed" when they started non-empty and are now empty. For
                // example, starting from "" and typing "ab" sends "Added" twice, once per
                // keystroke, while edits that never empty the text send nothing.
                String action = null;
                String notes = s.toString();
                // Update preferences
                UserPreferences.setProductNotes(getBaseContext(), productSerial, notes);
                if (TextUtils.isEmpty(productNotes) && !TextUtils.isEmpty(notes)) {
                    action = "Added";
                }
                if (!TextUtils.isEmpty(productNotes) && TextUtils.isEmpty(notes)) {
                    action = "Removed";
                }
                if (action != null) {
                    action = action + " " + getProduct().sku();
                    AnalyticsUtils.getInstance(ProductDetails_Activity.this).trackEvent("Text", "Product Notes", action, 1);
                }
            }
        });

        // add the view
        mergeAdapter.addView(notesLayout);
    }

    /**
     * Updates the information about the product rating
     */
    private void updateRatingLayout() {
        // Product rating section
        final int productId = getProduct().serial();
        // Reads views from mRatingLayout, so initializeRatings must inflate it before the first
        // call.
        final RatingBar averageRatingBar = (RatingBar) mRatingLayout.findViewById(R.id.average_rating);
        Float consumerRating = getProduct().getConsumerRating();
        // A null or zero consumer rating leaves the average bar at whatever it already shows.
        if (consumerRating != null && consumerRating > 0) {
            averageRatingBar.setRating(consumerRating);
        }
        TextView averageRatingTV = (TextView) mRatingLayout.findViewById(R.id.average_rating_text);
        Integer consumerRatingCount = getProduct().getConsumerRatingCount();
        if (consumerRatingCount != null && consumerRatingCount > 0) {
            // The plural form follows the count, which is also the format argument; for 12 ratings
            // the resource gets 12 for both.
            averageRatingTV.setText(getResources().getQuantityString(R.plurals.rate_this_product_average_x, consumerRatingCount, consumerRatingCount));
        } else {
            averageRatingTV.setText(R.string.rate_this_product_no_average);
        }
        // A non-null saved rating means this user has rated. The my-rating row then shows the
        // value and the rate button is hidden; otherwise the rate button opens the rating popup.
        // The my-rating row gets the same listener in both cases.
        Float userRating = UserPreferences.getProductRating(this, productId);

        View myRatingLayout = mRatingLayout.findViewById(R.id.my_rating_layout);
        myRatingLayout.setOnClickListener(getOnUserRatingButtonClickListener());
        View rateThisProductLayout = mRatingLayout.findViewById(R.id.rate_this_product_button);

        if (userRating != null) {
            myRatingLayout.setVisibility(View.VISIBLE);
            RatingBar userRatingBar = (RatingBar) mRatingLayout.findViewById(R.id.user_rating);
            userRatingBar.setRating(userRating);
            rateThisProductLayout.setVisibility(View.GONE);
        } else {
            rateThisProductLayout.setOnClickListener(getOnUserRatingButtonClickListener());
        }
    }

    /**
     * Listener to the user rating button changes
     */
    private View.OnClickListener getOnUserRatingButtonClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup view is inflated inline in the builder, so the submit handler looks
                // the rating bar up in the dialog when the button is pressed.
                AlertDialog rateThisProductPopup = new AlertDialog.Builder(
                        ProductDetails_Activity.this).setTitle(R.string.rate_this_product)
                        .setView(View.inflate(getBaseContext(), R.layout.rate_this_product_popup, null))
                        .setPositiveButton(R.string.submit, new Dialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Capture the user rating
                                RatingBar userRatingBar = (RatingBar) ((Dialog) dialog).findViewById(R.id.user_rating);
                                float userRating = userRatingBar.getRating();

                                // track the event
                                AnalyticsUtils.getInstance(ProductDetails_Activity.this).trackEvent("Clicks",
                                        "Rating Bar", getProduct().sku(), 1);

                                // The rating is saved locally first, then the layout is refreshed
                                // and RatingChanged is posted, so the screen shows the rating
                                // before the server answers and whatever that answer is.
                                final int productId = getProduct().serial();
                                // Save the OFFLINE preferences indicating this
                                // product was rated
                                UserPreferences.setProductRating(getBaseContext(), productId, userRating);
                                // Update the rating layout
                                updateRatingLayout();
                                // Notify all top level views about the event
                                BusProvider.getInstance().post(new UserPreferences.RatingChanged(productId, userRating));
                                // Attempt to send the rating
                                sendRating(productId, getProduct().getSkuInt(), userRating);
                            }
                        }
                ).setNegativeButton(R.string.cancel, null).create();

                rateThisProductPopup.show();
            }
        };
    }

    /**
     * Sends the rating to the server
     *
     * @param rating
     */
    private void sendRating(final int productId, final int sku, final float rating) {
        // Request the rating feed
        String deviceId = Util.deviceUniqueId(this);
        // The hash is the MD5 of the salt string followed by the device id. The API_rating_url
        // format receives sku, device id, rating and hash in that order and is appended to
        // server_root.
        String salt = getString(R.string.API_rating_salt);
        String hash = MathUtil.md5(salt + deviceId);
        String url = getString(R.string.server_root) + getString(R.string.API_rating_url, sku, deviceId, rating, hash);
        // onFinish does not look at requestSuccess. It counts a send as successful only when the
        // response parses, contains a voteReturn object and that object's error text is empty.
        HttpQueue.addLoadTask(new StringDownloader(url, "") {
            protected void onFinish(boolean requestSuccess) {
                String result = result();
                boolean success = false;
                final ProductDetails_Activity context = ProductDetails_Activity.this;
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject json_result = json.getJSONObject("voteReturn");
                        // optString returns an empty string when the error key is absent, so a
                        // missing error counts as success.
                        String error = json_result.optString("error");
                        if (TextUtils.isEmpty(error)) {
                            success = true;
                            final Float newRating = (float) json_result.getDouble("new_rating");
                            final int ratingCount = json_result.getInt("count");
                            // Flag the rating has been sent
                            UserPreferences.setProductRatingSent(getApplicationContext(), productId);
                            // Update the local products
                            Product product = new Product(productId);
                            product.setConsumerRating(newRating);
                            product.setConsumerRatingCount(ratingCount);
                            // Update the UI layout
                            Util.runOnUiThread(context, new Runnable() {
                                public void run() {
                                    updateRatingLayout();
                                    // Notify the UI of the changes that we have
                                    // received from the normal channel
                                    BusProvider.getInstance().post(new UserPreferences.RatingChanged(productId, rating));
                                    Toast.makeText(getBaseContext(), R.string.rate_this_product_thanks,
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }

                            });
                        }
                    } catch (JSONException je) {
                        // invalid
                    }
                }

                // We were not able to submit the rating at this time
                if (!success) {
                    // Offer a retry
                    Util.runOnUiThread(context, new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Sorry, we couldn't submit your rating at this time.");
                            AlertDialog retryRating = builder.create();
                            retryRating.setButton(DialogInterface.BUTTON_NEGATIVE,
                                    getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Just leave the dialog
                                            return;
                                        }
                                    }
                            );
                            retryRating.setButton(DialogInterface.BUTTON_POSITIVE, "Try Again",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Try again the required rating
                                            sendRating(productId, sku, rating);
                                        }
                                    }
                            );
                            retryRating.show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Pairings section
     */
    private void initializePairings() {
        // Get the pairing of this product
        this.mPairings = Recipe.getPairings(getProduct().serial());
        // Check if we have something to show
        if (this.mPairings.isEmpty()) {
            // With no pairings, no title or adapter is added, mRecipeListCursorAdapter stays null
            // and LOADER_PAIRING is never started.
            return;
        }

        // Add the pairings title section
        mergeAdapter.addView(makeTitle(R.string.product_details_subtitle_pairings));

        /**
         * The recipe list cursor adapter
         */
        mRecipeListCursorAdapter = new RecipeListCursorAdapter(this, null);
        mergeAdapter.addAdapter(mRecipeListCursorAdapter);

        // Filled by the pairing loader
        getSupportLoaderManager().restartLoader(LOADER_PAIRING, null, this);
    }

    /**
     * Product information section
     */
    private void initializeInfo() {
        mergeAdapter.addView(makeTitle(R.string.product_details_subtitle_info));
        // Add the info container
        ViewGroup infoContainer = (ViewGroup) View.inflate(this, R.layout.product_details_info, null);
        // An unavailable product shows " -" instead of its price.
        String price = " -";
        if (getProduct().available()) {
            price = getProduct().price();
        }

        // Each pair holds a label string resource and a value of any type.
        // addProductDetailsInfoItem turns Boolean values into yes or no and drops empty values and
        // "no", so flags that are Boolean false produce no row.
        Pair<?, ?>[] items = new Pair<?, ?>[]{
                Pair.create(R.string.product_details_info_price, price),
                Pair.create(R.string.product_details_info_type, DrinkCategory.getName(this, getProduct().type()) + " - " + getProduct().subtype()),
                Pair.create(R.string.product_details_info_varietal, getProduct().varietal()),
                Pair.create(R.string.product_details_info_volume, getProduct().volume()),
                Pair.create(R.string.product_details_info_country, getProduct().country()),
                Pair.create(R.string.product_details_info_percentage, getProduct().percentage() + "%"),
                Pair.create(R.string.product_details_info_code, getProduct().sku() + " / " + getProduct().upc()),
                Pair.create(R.string.product_details_info_kosher, getProduct().kosher()),
                Pair.create(R.string.product_details_info_organic, getProduct().organic()),
                Pair.create(R.string.product_details_info_vqa, getProduct().vqa()),
                Pair.create(R.string.product_details_info_colour, getProduct().color()),
                Pair.create(R.string.product_details_info_locality, getProduct().locality()),
                Pair.create(R.string.product_details_info_sweetness, getProduct().sweetness())
        };

        for (Pair<?, ?> item : items) {
            // The first element of every pair is a resource id, so the cast to Integer holds for
            // every item in the array.
            addProductDetailsInfoItem(infoContainer, (Integer) item.first, item.second);
        }

        mergeAdapter.addView(infoContainer);
    }

    /**
     * Initialize the product information
     */
    private void initializeHeader() {
        // Update the product info
        View headerInfo = mHeader.findViewById(R.id.title);
        String productName = getProduct().name();

        TextView name = (TextView) headerInfo.findViewById(R.id.name);
        name.setText(productName);
        TextView price = (TextView) headerInfo.findViewById(R.id.price);
        // Update the pricing...consider availability
        TextView priceSpecialTimeDisplayTV = (TextView) headerInfo.findViewById(R.id.price_special_time_display);
        // For an available product, a non-empty special price replaces the regular one and gets
        // the primary colour background, and the special-price time text is shown only when
        // non-empty. An unavailable product hides the price with INVISIBLE, which keeps its space,
        // and removes the time text with GONE.
        if (getProduct().available()) {
            String priceStringRegular = getProduct().price();
            String priceStringSpecial = getProduct().priceSpecial();
            // Special price takes precedence
            if (!TextUtils.isEmpty(priceStringSpecial)) {
                price.setText(priceStringSpecial);
                price.setBackgroundResource(R.color.app_primary);
            } else {
                price.setText(priceStringRegular);
            }
            String priceSpecialTimeDisplay = getProduct().priceSpecialTimeDisplay();
            if (!TextUtils.isEmpty(priceSpecialTimeDisplay)) {
                priceSpecialTimeDisplayTV.setText(priceSpecialTimeDisplay);
            } else {
                priceSpecialTimeDisplayTV.setVisibility(View.GONE);
            }
        } else {
            // Simply hide the price
            price.setVisibility(View.INVISIBLE);
            // Hide the secondary price layout
            priceSpecialTimeDisplayTV.setVisibility(View.GONE);
        }

    }

    @Override
    protected String getHeaderTitle() {
        // Read from the settings store with no fallback value.
        return Settings.getString("SEMANTICS_header_title_products");
    }

    @Override
    protected String getShareButtonLabel() {
        return getString(R.string.share_this_x, getString(R.string.share_label_product));
    }

    private FileCache.Listener getPairingsItemImageLoadedListener(final ImageView imageView) {
        // Loads the bitmap named by the cache callback's data string and sets it through
        // updatePairingsItemImage, which switches to the UI thread.
        return new FileCache.Listener() {
            @Override
            public void resourceLoaded(String data) {
                Bitmap image = ImageUtil.loadBitmapFromUrl(data, HttpQueue.PRIORITY_RESOURCE, null);
                updatePairingsItemImage(imageView, image);
            }
        };
    }

    @Override
    protected View.OnClickListener getFullImageOnClickListener() {
        // Both image listeners track the click with the integer sku as the event value; this one
        // closes the overlay and the thumbnail listener opens it.
        return new View.OnClickListener() {
            public void onClick(View view) {
                String analyticsAction = "Product Details Full Image";
                AnalyticsUtils.getInstance(ProductDetails_Activity.this).trackEvent("Clicks", "Button", analyticsAction, getProduct().getSkuInt());
                // Close full screen
                mImageFullLayout.setVisibility(View.GONE);
            }
        };
    }

    /**
     * Image on click overrides the default one
     */
    @Override
    protected View.OnClickListener getHeaderImageOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(final View view) {
                String analyticsAction = "Product Details Thumb Image";
                AnalyticsUtils.getInstance(ProductDetails_Activity.this).trackEvent("Clicks", "Button", analyticsAction, getProduct().getSkuInt());
                // Show full-screen
                mImageFullLayout.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Overrides the share on click
     */
    @Override
    protected View.OnClickListener getShareOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(final View view) {
                // Nothing happens when registerClickable returns false. The dismiss listener cast
                // requires the view's context to be a BCLiquor_Activity.
                if (registerClickable(view)) {
                    // Track the click
                    String analyticsAction = getShareButtonLabel();
                    AnalyticsUtils.getInstance(ProductDetails_Activity.this).trackEvent("Clicks", "Button", analyticsAction, getProduct().getSkuInt());
                    // Define the share types
                    ShareType[] shareTypes = ShareType.values();
                    String[] shareActions = new String[shareTypes.length];
                    for (int index = 0; index < shareActions.length; index++) {
                        shareActions[index] = shareTypes[index].name();
                    }

                    // Show the alert dialog
                    AlertDialog shareDialog = new AlertDialog.Builder(ProductDetails_Activity.this).setTitle(R.string.share_dialog_title)
                            .setItems(shareActions, getShareItemOnClickListener()).create();
                    shareDialog.setCancelable(true);
                    shareDialog.setOnDismissListener(((BCLiquor_Activity) view.getContext()).getOnDialogDismissListener());
                    shareDialog.show();
                }
            }
        };
    }

    /**
     * Listens to any share action chosen by the user
     */
    private DialogInterface.OnClickListener getShareItemOnClickListener() {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Get the current index
                ShareType[] shareTypes = ShareType.values();
                // Indices outside the enum range are ignored.
                if (item >= 0 && item < shareTypes.length) {
                    // Track the action type was clicked
                    final Activity activity = ProductDetails_Activity.this;
                    final ShareType action = shareTypes[item];
                    AnalyticsUtils.getInstance(activity).trackEvent("List", getShareButtonLabel(), action.name() + " " + getProduct().sku(), 1);
                    // Create the message string
                    String productUrl = getProduct().url(getApplicationContext());
                    // Both settings default to null; each share branch checks the one it needs
                    // with TextUtils.isEmpty.
                    String appStoreUrl = Settings.getString("INFO_app_store_url", null);
                    String clientWebUrl = Settings.getString("INFO_website_url", null);

                    String shareMessage = getString(R.string.share_product_message, getProduct().name());
                    String appMessage = null;
                    // Without an app store URL, appMessage stays null and the SMS and email
                    // branches leave it out.
                    if (!TextUtils.isEmpty(appStoreUrl)) {
                        appMessage = getString(R.string.share_app_message, appStoreUrl);
                    }
                    switch (action) {
                        case SMS:
                            // SMS text is the share message, then a space and the app message when
                            // there is one.
                            if (!TextUtils.isEmpty(appMessage)) {
                                shareMessage = shareMessage + " " + appMessage;
                            }
                            ShareUtil.shareViaSms(activity, shareMessage);
                            break;
                        case Email:
                            // The subject is the share message. The body adds the product URL on
                            // the next line and, after a blank line, the app message; no
                            // attachment is sent.
                            String emailSubject = shareMessage;
                            String emailMessage = shareMessage + "\n" + productUrl;
                            if (!TextUtils.isEmpty(appMessage)) {
                                emailMessage = emailMessage + "\n\n" + appMessage;
                            }
                            File emailAttachment = null;
                            ShareUtil.shareViaEmail(activity, emailSubject, emailMessage, emailAttachment);
                            break;
                        case Twitter:
                            // Twitter gets the share message and the product URL separated by a
                            // space, with nothing else.
                            String tweetMessage = shareMessage + " " + productUrl;
                            ShareUtil.shareViaTwitter(activity, tweetMessage, null);
                            break;
                        case Facebook:
                            String fbTitle = getProduct().name();
                            String fbTitleLink = productUrl;
                            String fbText;
                            // The post text is price and volume for an available product and the
                            // unavailable string otherwise.
                            if (getProduct().available()) {
                                fbText = getProduct().price() + " - " + getProduct().volume();
                            } else {
                                fbText = getString(R.string.product_unavailable);
                            }
                            String fbCaption = getString(R.string.bc_liquor_stores);
                            String fbPicture = getProduct().picture_big_url();
                            // Fall back to the small picture, then to the app picture
                            if (TextUtils.isEmpty(fbPicture)) {
                                fbPicture = getProduct().picture_url();
                                if (TextUtils.isEmpty(fbPicture)) {
                                    String customerId = activity.getString(R.string.cid);
                                    String appId = activity.getString(R.string.pid);
                                    fbPicture = getString(R.string.app_picture_url, customerId, appId);
                                }
                            }
                            String fbPictureLink = clientWebUrl;
                            // Fall back to the fbPicture if the website URL is not set
                            if (TextUtils.isEmpty(fbPictureLink)) {
                                fbPictureLink = fbPicture;
                            }
                            ShareUtil.shareViaFacebook(activity, fbTitle, fbTitleLink, fbText, fbCaption, fbPicture, fbPictureLink);
                            break;
                    }
                }
            }

        };
    }

    /**
     * Location finder callback
     */
    private LocationFinder.OnLocationUpdateListener getOnLocationUpdateListener() {
        return new LocationFinder.OnLocationUpdateListener() {
            // Belongs to this listener instance, and each location request gets a new listener, so
            // the flag tracks only the current request.
            boolean locationFound = false;

            @Override
            public void onLocationObtained(final Location location) {
                // Both callbacks clear the pending flag, so onRestart or the next inventory load
                // may request location again.
                mLocationFinderPending = false;
                if (location != null) {
                    locationFound = true;
                }
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A null location still launches the loader, only without coordinates.
                        launchStoresLoader(location);
                    }

                });
            }

            @Override
            public void onLocationTimedOut() {
                mLocationFinderPending = false;
                // Use fallback position
                if (!locationFound) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            launchStoresLoader(null);
                        }
                    });
                }
            }
        };
    }

    /**
     * Launches the stores loader with location info when available
     *
     * @param location
     */
    private void launchStoresLoader(Location location) {
        // The location may be null when a timeout occurs
        Bundle locationBundle = new Bundle();
        // Only lat and lon are ever put, so onCreateLoader's containsKey checks leave the
        // coordinates null when there is no fix. restartLoader drops any previous stores query, so
        // each call produces a fresh one.
        if (location != null) {
            locationBundle.putDouble("lat", location.getLatitude());
            locationBundle.putDouble("lon", location.getLongitude());
        }
        // Simply rebind the loader
        getSupportLoaderManager().restartLoader(LOADER_STORES, locationBundle, this);
    }

    /**
     * Compares two stores by product stock, highest first
     */
    private Comparator<Store> getStoreStockComparator() {
        return new Comparator<Store>() {
            @Override
            public int compare(Store lhs, Store rhs) {
                // Orders by stock, highest first: stocks 5 and 2 return -1, placing the store with
                // 5 first, and equal stocks return 0.
                int lhsStock = lhs.getProductStock(getProduct().serial());
                int rhsStock = rhs.getProductStock(getProduct().serial());
                if (lhsStock > rhsStock) {
                    return -1;
                } else if (lhsStock < rhsStock) {
                    return 1;
                }
                return 0;
            }
        };
    }

    /**
     * Listener to make a support phone request
     */
    private View.OnClickListener getSupportOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // Use the default phone...skip the options dialog
                String label = getString(R.string.customer_service_action);
                // The click is tracked with the action label followed by the sku before
                // dial_intent is called with the customer service number.
                AnalyticsUtils.getInstance(ProductDetails_Activity.this).trackEvent("Clicks", "Button", label + " " + getProduct().sku(), 1);
                Util.dial_intent(ProductDetails_Activity.this, getString(R.string.customer_service_number), label);
            }
        };
    }

    /**
     * Updates the pairings image
     *
     * @param imageView
     * @param image
     */
    private void updatePairingsItemImage(final ImageView imageView, final Bitmap image) {
        // The image arrives from a cache callback, so setting it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                imageView.setImageBitmap(image);
            }
        });
    }

    /**
     * Builds a list row with its favorite toggle
     *
     * @param listSerial
     * @param listTitle
     * @param isFavourite
     * @param itemPosition
     */
    private View getProductDetailsList(
            final int listSerial, String listTitle, boolean isFavourite, int itemPosition) {
        // Inflate the view
        View view = View.inflate(this, R.layout.product_details_lists_item, null);
        View divider = view.findViewById(R.id.divider);
        // Hide the first divider
        divider.setVisibility(itemPosition == 0 ? View.GONE : View.VISIBLE);
        final ImageView imageView = (ImageView) view.findViewById(R.id.icon);
        // The list serial is stored as the icon's tag.
        imageView.setTag(listSerial);
        imageView.setImageResource(R.drawable.favorite_icon);
        // Initialize the favorites based on the information that we have
        imageView.setSelected(isFavourite);

        // Assign the the entry
        TextView labelTV = (TextView) view.findViewById(R.id.label);
        labelTV.setText(listTitle);

        // Toggle on click
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Invert the favorite
                int productId = getProduct().serial();
                // The current state is read from the icon's selected flag rather than the
                // isFavourite argument, so repeated taps keep toggling. invertProductFavorite
                // returns the new state, which is then shown and tracked.
                boolean isFavourite = imageView.isSelected();
                isFavourite = UserPreferences.invertProductFavorite(
                        ProductDetails_Activity.this, listSerial, productId, isFavourite
                );
                imageView.setSelected(isFavourite);
                // Track the new state
                String action = getString(R.string.product_details_subtitle_lists);
                String label = isFavourite ? "Added to Cellar List" : "Removed from Cellar List";
                AnalyticsUtils.getInstance(ProductDetails_Activity.this).trackEvent("List", action, label, getProduct().getSkuInt());
            }
        });

        return view;
    }

    /**
     * Populates the listView with items up to the max count.
     * <CODE>count</CODE> of -1 means use the maximum number of items possible
     * from the start position.
     *
     * @param view
     * @param start
     * @param count
     * @return number of list items added
     */
    private int addProductDetailsPairings(ViewGroup view, int start, int count) {
        int total_count = this.mPairings.size();

        // Use maximum available pairings
        if (count < 0) {
            // A negative count means every item from start onward: with 7 pairings, start 2 and
            // count -1, count becomes 5 and indices 2 to 6 are added. A count running past the end
            // stops at the last item, so start 5 with count 4 on 7 items adds 2.
            count = total_count - start;
        }

        int items_added = 0;
        for (int index = 0; index < count; index++) {
            int i = index + start;
            if (i >= total_count) {
                break;
            }
            Recipe recipe = this.mPairings.get(i);
            addProductDetailsPairing(view, i, recipe);
            items_added++;
        }
        return items_added;
    }

    /**
     * Populates a pairing item
     *
     * @param view
     * @param index
     * @param recipe
     */
    private void addProductDetailsPairing(ViewGroup view, int index, Recipe recipe) {
        View itemView = recipe.getListItemView(this, view);
        // index is the absolute position in mPairings, so only the very first pairing hides its
        // divider, whatever the batch start.
        View divider = itemView.findViewById(R.id.divider);
        // Hide the first divider
        divider.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
        // Add the view to the container
        view.addView(itemView);
    }

    /**
     * Adds a item
     *
     * @param view
     * @param labelRes
     * @param value
     */
    private void addProductDetailsInfoItem(ViewGroup view, int labelRes, Object value) {
        // Inflated with the container as parent so it gets the right layout params, but not
        // attached; it is added only after the value check passes.
        View layout =
                getLayoutInflater().inflate(R.layout.product_details_info_item, view, false);
        TextView label = (TextView) layout.findViewById(R.id.label);
        label.setText(labelRes);
        TextView valueTV = (TextView) layout.findViewById(R.id.value);
        // Null values, empty strings and values equal to the localized "no" string produce no row.
        // Boolean.FALSE becomes "no" and is dropped, while TRUE shows "yes".
        String valueStr = null;
        if (value != null) {
            if (value instanceof Boolean) {
                valueStr = ((Boolean) value) ? getString(R.string.yes) : getString(R.string.no);
            } else {
                valueStr = value.toString();
            }
        }
        if (!TextUtils.isEmpty(valueStr) && !valueStr.equals(getString(R.string.no))) {
            valueTV.setText(valueStr);
            view.addView(layout);
        }
    }

    /**
     * Requests the product feed
     *
     * @param context
     */
    private void requestProductFeed(final Context context) {
        // Get the root url
        String rootUrl = Settings.getString("CONFIG_product_feed_url", context.getString(R.string.server_root) + DEFAULT_PRODUCT_FEED_URL_SUBPATH);
        // The setting overrides the default of server_root plus the subpath. A trailing slash is
        // ensured before the serial, so a configured .../feed becomes .../feed/42 for serial 42.
        if (!rootUrl.endsWith("/")) {
            rootUrl = rootUrl + "/";
        }
        // Product serial
        rootUrl = rootUrl + getProduct().serial();

        StringDownloader stringDownloader = new StringDownloader(rootUrl, "") {
            // A failed request passes null, which loadProductFeed ignores, so the description
            // placeholders stay empty.
            protected void onFinish(boolean requestSuccess) {
                // Load the data into the product description
                loadProductFeed(requestSuccess ? result() : null);
            }

        };
        // Set the timeouts
        stringDownloader.setConnectTimeout(Settings.getInt("CONFIG_feed_timeout_connect", 0));
        // Both timeouts default to 0 when the settings are absent.
        stringDownloader.setReadTimeout(Settings.getInt("CONFIG_feed_timeout_read", 0));
        // Add the new task
        HttpQueue.addLoadTask(stringDownloader);
    }

    /**
     * Requests the inventory feed (restricted to stores)
     */
    private void requestProductInventoryFeed() {
        // Don't submit another request if there is one pending
        if (mRequestProductInventoryFeedPending) {
            // Guards against a second inventory download while one is queued or running.
            return;
        }

        StringBuilder sb = new StringBuilder();
        // Use the product feed as the base
        String rootUrl = Settings.getString("CONFIG_product_feed_url", getString(R.string.server_root) + DEFAULT_PRODUCT_FEED_URL_SUBPATH);
        // One slash before the serial, as in requestProductFeed.
        if (!rootUrl.endsWith("/")) {
            rootUrl = rootUrl + "/";
        }
        sb.append(rootUrl);
        // Product serial
        sb.append(getProduct().serial());
        // Inventory subpath
        sb.append(Settings.getString("CONFIG_product_feed_url_inventory_subpath", DEFAULT_PRODUCT_FEED_URL_INVENTORY_SUBPATH));
        // Join the store serials with '+'
        boolean firstItem = true;
        // Store serials are joined with "+", so stores 12, 40 and 7 for product 42 give a URL
        // ending in 42/inventory/12+40+7 with the default subpath.
        for (Integer storeId : mStores) {
            // First item is handle differently
            if (firstItem) {
                firstItem = false;
            } else {
                sb.append("+");
            }
            // Add the item id
            sb.append(storeId);
        }

        // Reset the map
        this.mStoreMap = new SparseArray<Integer>();

        StringDownloader stringDownloader = new StringDownloader(sb.toString(), "") {
            protected void onFinish(final boolean requestSuccess) {
                // The pending flag is cleared in the download callback, while parsing and any view
                // changes run on the UI thread.
                mRequestProductInventoryFeedPending = false;
                // Update the products
                runOnUiThread(new Runnable() {
                    public void run() {
                        loadProductInventoryFeed(requestSuccess ? result() : null);
                    }
                });
            }

        };
        // Set the timeouts
        stringDownloader.setConnectTimeout(Settings.getInt("CONFIG_feed_timeout_connect", 0));
        stringDownloader.setReadTimeout(Settings.getInt("CONFIG_feed_timeout_read", 0));
        // Flag a pending request
        mRequestProductInventoryFeedPending = true;

        // Add the new task
        HttpQueue.addLoadTask(stringDownloader);
    }

    /**
     * Loads the data obtained from the feed into the product
     *
     * @param result
     */
    private void loadProductFeed(String result) {
        // Walks products[0].product.Description. Any missing or null level stops silently, and
        // JSON that does not parse only prints a stack trace, so the flavour section then stays
        // empty.
        if (result != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(result);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            if (json != null) {
                JSONArray jsonArray;
                JSONObject jsonItem;
                String key;

                key = JSONField.products.name();
                if (!json.isNull(key)) {
                    jsonArray = json.optJSONArray(key);
                    if (jsonArray != null && !jsonArray.isNull(0)) {
                        jsonItem = jsonArray.optJSONObject(0);
                        if (jsonItem != null) {
                            key = JSONField.product.name();
                            if (!jsonItem.isNull(key)) {
                                jsonItem = jsonItem.optJSONObject(key);
                                if (jsonItem != null) {
                                    key = JSONField.Description.name();
                                    if (!jsonItem.isNull(key)) {
                                        String description = jsonItem.optString(key, null);
                                        initializeFlavour(description);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the product inventory data obtained from the feed into the stores
     *
     * @param result
     */
    private void loadProductInventoryFeed(String result) {
        boolean hasLocation = false;

        // Success requires the raw text to begin exactly with {"inventory"; leading whitespace or
        // another first key counts as failure and shows the inventory-failed message instead.
        // mLocationFinder is non-null here, since the only callers are initializeStores after
        // assigning it and the network handler, which checks it.
        if (result != null && result.startsWith("{\"inventory\"")) {
            parseProductInventoryFeed(result);
            mProductInventoryLoaded = true;
            // Request the location unless already pending
            if (!mLocationFinderPending) {
                mLocationFinderPending = true;
                hasLocation = mLocationFinder.requestLocationUpdates(getOnLocationUpdateListener());
            }
            if (!hasLocation) {
                launchStoresLoader(null);
            }
        } else {
            enableProductNotAvailableAdapter(R.string.product_inventory_failed);
        }
    }

    /**
     * Parses the product inventory feed store results
     *
     * @param result
     */
    private void parseProductInventoryFeed(String result) {
        if (result != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(result);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            if (json != null) {
                JSONArray jsonArray;
                JSONObject jsonItem;
                String key;

                key = JSONField.inventory.name();
                if (!json.isNull(key)) {
                    jsonArray = json.optJSONArray(key);
                    if (jsonArray != null) {
                        // Each entry is read as {product: {StoreID, Quantity}}. Both values go
                        // through optString and then parseInt, so numbers and numeric strings both
                        // work. Entries that are null, not objects, missing either field, not
                        // parseable or naming a store outside mStores are skipped, and a repeated
                        // store id keeps the last quantity.
                        int count = jsonArray.length();
                        for (int index = 0; index < count; index++) {
                            if (jsonArray.isNull(index)) {
                                continue;
                            }
                            jsonItem = jsonArray.optJSONObject(index);
                            if (jsonItem == null) {
                                continue;
                            }
                            key = JSONField.product.name();
                            if (!jsonItem.isNull(key)) {
                                jsonItem = jsonItem.optJSONObject(key);
                                if (jsonItem != null) {
                                    key = JSONField.StoreID.name();
                                    Integer storeId = null;
                                    if (!jsonItem.isNull(key)) {
                                        String storeIdString = jsonItem.optString(key, null);
                                        key = JSONField.Quantity.name();
                                        Integer quantity = null;
                                        if (!jsonItem.isNull(key)) {
                                            String quantityString = jsonItem.optString(key, null);
                                            try {
                                                // When the quantity fails to parse, storeId is
                                                // already set but quantity stays null, so the pair
                                                // is skipped.
                                                storeId = Integer.parseInt(storeIdString);
                                                quantity = Integer.parseInt(quantityString);
                                            } catch (NumberFormatException nfe) {
                                                nfe.printStackTrace();
                                            }
                                            // Found both store id and quantity
                                            if (storeId != null && quantity != null) {
                                                // This needs to be restricted to the list of known stores
                                                if (mStores.contains(storeId)) {
                                                    mStoreMap.put(storeId, quantity);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Walks the 'list' icons of the list fragment
     */
    private void refreshLists() {
        // findFragmentById returns null when no fragment holds the list id, and the method then
        // does nothing.
        ShowMoreList_F showMoreListFragment = (ShowMoreList_F) getSupportFragmentManager().findFragmentById(R.id.list);
        if (showMoreListFragment != null) {
            ViewGroup list = showMoreListFragment.getContentView();
            if (list != null) {
                ProductListPreferences.getInstance(this);
                for (int index = 0, count = list.getChildCount(); index < count; index++) {
                    View child = list.getChildAt(index);
                    ImageView imageView = (ImageView) child.findViewById(R.id.icon);
                    String tag = (String) imageView.getTag();
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader = null;
        switch (id) {
            // The bundle must be non-null for this case; launchStoresLoader always passes one,
            // empty when there is no fix.
            case LOADER_STORES:
                Double latitude = null;
                if (bundle.containsKey("lat")) {
                    latitude = bundle.getDouble("lat");
                }
                Double longitude = null;
                if (bundle.containsKey("lon")) {
                    longitude = bundle.getDouble("lon");
                }
                // Keep only the stores that have the product in stock
                StringBuilder storesSerialAvailable = new StringBuilder();
                for (Integer storeSerial : mStores) {
                    Integer storeQuantity = mStoreMap.get(storeSerial);
                    if (storeQuantity != null && storeQuantity > 0) {
                        if (storesSerialAvailable.length() > 0) {
                            storesSerialAvailable.append(",");
                        }
                        storesSerialAvailable.append(storeSerial);
                    }
                }
                // The possibly null coordinates and the in-stock serials go to
                // Store.getStoresQuery together with the last store category.
                String query = Store.getStoresQuery(
                        StoreCategory.getLastStoreCategory(this), latitude, longitude, storesSerialAvailable.toString());
                loader = new SqlCursorLoader(this, Database.getDB().get_sqlite_database(), query, null);
                break;
            case LOADER_PAIRING:
                // pairings holds comma-separated product serials. For serial 42, the four patterns
                // match ",42" at the end, ",42," inside, "42," at the start and exactly "42", so
                // an entry such as 142 is never taken for 42. Aliasing serial as _id gives the
                // cursor adapter its id column, and rows are ordered by name.
                String sql_pairings = "SELECT serial AS _id FROM recipe ";
                sql_pairings = sql_pairings + " WHERE ";
                sql_pairings = sql_pairings + "    pairings LIKE '%," + getProduct().serial() + "' OR ";
                sql_pairings = sql_pairings + "    pairings LIKE '%," + getProduct().serial() + ",%' OR ";
                sql_pairings = sql_pairings + "    pairings LIKE '" + getProduct().serial() + ",%' OR ";
                sql_pairings = sql_pairings + "    pairings LIKE '" + getProduct().serial() + "' ";
                sql_pairings = sql_pairings + "ORDER BY name ASC";
                loader = new SqlCursorLoader(this, Database.getDB().get_sqlite_database(), sql_pairings, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // mStoreLoader is cast to ViewGroup, which requires the root of loader_dark to be a
        // ViewGroup.
        switch (loader.getId()) {
            case LOADER_STORES:
                // remove the loader
                ((ViewGroup) mStoreLoader).removeAllViews();
                // Collapse to zero size
                mStoreLoader.setPadding(0, 0, 0, 0);
                // A null or empty result shows the out-of-stock message, and an open cursor
                // replaces the store adapter's data.
                if (cursor == null || cursor.getCount() == 0) {
                    // no stores would be displayed
                    // Add the "product not available in stores" layout
                    enableProductNotAvailableAdapter(R.string.product_out_of_stock);
                } else {
                    // Update the cursor
                    if (!cursor.isClosed()) {
                        mStoresShowMoreAdapter.swapCursor(cursor);
                    }
                }
                break;
            case LOADER_PAIRING:
                // Only reached when initializePairings created the adapter and started this
                // loader.
                mRecipeListCursorAdapter.swapCursor(cursor);
                break;
            default:
                break;
        }
    }

    /**
     * Nothing is released here, so both adapters keep their last cursor when a loader resets.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /*
     * Keys used by the product and inventory feeds
     */
    private static enum JSONField {
        /**
         * Constant names are the exact JSON keys read through name(), so renaming a constant
         * changes the key the parsers look for.
         */
        products,
        product,
        Description,
        inventory,
        Quantity,
        StoreID,
    }

    private static enum ShareType {
        /**
         * Declaration order is the order of the share dialog items, and the names serve as item
         * labels, analytics text and switch cases.
         */
        Facebook,
        Twitter,
        Email,
        SMS
    }

    /**
     * Binds one store row. Column 0 of the stores cursor must be the store serial, and the query
     * must also return gps_lat, gps_long, latitude and longitude.
     */
    private class StoresShowMoreAdapter extends ShowMoreCursorAdapter {

        /**
         * Rows are inflated from store_list_item, and bindView reads a ViewHolder from each row's
         * tag.
         */
        public StoresShowMoreAdapter(Context context) {
            super(context, R.layout.store_list_item);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int storeSerial = cursor.getInt(0);
            Double gps_lat = cursor.getDouble(cursor.getColumnIndex("gps_lat"));
            Double gps_long = cursor.getDouble(cursor.getColumnIndex("gps_long"));
            Double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            Double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            Store store = new Store(storeSerial);
            ViewHolder holder = (ViewHolder)view.getTag();

            ImageView icon = (ImageView) holder.getView(R.id.icon);
            if (store.is_signature_store()) {
                icon.setImageResource(R.drawable.signature_store_icon);
            } else {
                icon.setImageResource(R.drawable.default_store_icon);
            }

            // Store name
            ((TextView) holder.getView(R.id.primary)).setText(store.name());

            // Store distance and inventory
            String distance = "";
            // Distance is shown only below 100 km, with one decimal; 2345 m gives 2.345 km,
            // printed as "2.3" plus the store_distance_unit string and " - " before the stock
            // text.
            Float meters = LocationUtil.distance(gps_lat, gps_long, latitude, longitude);
            if (meters != null)	{
                float kms = meters / 1000;
                if (kms < 100) {
                    distance += String.format("%.1f %s - ", kms, context.getString(R.string.store_distance_unit));
                }
            }
            // Stock text is appended only when the inventory map has an entry for this serial.
            Integer quantity = mStoreMap.get(storeSerial);
            if (quantity != null) {
                distance += context.getString(R.string.product_in_stock, quantity);
            }

            TextView secondaryTextView = (TextView) holder.getView(R.id.secondary);
            secondaryTextView.setText(distance);

            // Set indicator
            final Store.Availability availability = store.getAvailability(context);
            TextView ternaryTextView = (TextView) holder.getView(R.id.ternary);
            ternaryTextView.setText(availability.label);
            ternaryTextView.setTextColor(availability.color);

            view.setOnClickListener(Store.getStoreOnClickListener(context, availability, store.name(), storeSerial));
        }

    }

}
