/*
 * Represents one product row of the event_type table: it loads its detail columns on demand and
 * fills a list row view with itself. Each detail getter calls the inherited hydrate() before
 * returning a field that do_hydrate filled from a single-row query. Special price, featured flag
 * and rating columns are read by column name through inherited getters instead. getListItemView
 * creates or reuses a row whose ViewHolder tag records the product last bound, and
 * bindListItemView fills it and remembers it in mListItemView; thumbnail loading writes back only
 * while that holder still points at this product. Static helpers build list and search SQL and the
 * click listeners that open details or edit favorite lists.
 */
package com.selbero.bcliquor.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.bcliquor.BCLiquor_Activity;
import com.selbero.bcliquor.ProductDetails_Activity;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.adapter.ProductListsAdapter;
import com.selbero.bcliquor.model.preferences.ProductListPreferences;

import java.util.ArrayList;

/**
 * Product model.
 */
public class Product extends DataObject {

	/**
	 * Passed to DataObject as the row's table and used by every query and UPDATE in this class, so
	 * products are rows of event_type.
	 */
	public static final String TABLE_NAME = "event_type";

	/**
	 * Broadcast intent action that indicates that product favorites have changed.
	 */
	public static final String BROADCAST_INTENT_ACTION_PRODUCT_FAVORITES_UPDATED = "com.selbero.bcliquor.PRODUCT_FAVORITES_UPDATED";

	/**
	 * The subpath of the server root that is used to view a product, if the CONFIG_product_url has not been set.
	 */
	public static final String DEFAULT_PRODUCT_URL_SUBPATH = "product/";

	/**
	 * The name_index of the product.
	 */
	private String mNameIndex;

	/**
	 * The database reference to the top-filter of the product.
	 */
	private int mTopFilterRef;

	/**
	 * The same list object is captured by the click listener built in bindListItemView, so events
	 * added or cleared afterwards still change what a later click sends.
	 */
	private ArrayList<AuxAnalytics> mAuxAnalytics = new ArrayList<AuxAnalytics>();
	
	/**
	 * The price of the product, stored as a {@link String} due to the format.
	 */
	private String mPrice;

	/**
	 * The volume of the product.
	 */
	private String mVolume;

	/**
	 * The country of the product.
	 */
	private String mCountry;

	/**
	 * The alcohol % of the product.
	 */
	private String mPercentage;

	/**
	 * The class of the product.
	 */	
	private int mClass;	
	
	/**
	 * The subclass of the product.
	 */	
	private String mSubclass;

	/**
	 * The varietal of the product.
	 */
	private String mVarietal;
	
	/**
	 * Boolean if the product is organic (true) or not (false)
	 */
	private boolean mOrganic;
	
	/**
	 * Boolean if the product is vqa (true) or not (false)
	 */
	private boolean mVQA;
	
	/**
	 * Boolean if the product is kosher (true) or not (false)
	 */
	private boolean mKosher;

	/**
	 * The product upc of the product.
	 */	
	private String mUPC;
	
	/**
	 * The product sweetness of the product.
	 */	
	private String mSweetness;
	
	/**
	 * The product flavour of the product.
	 */	
	private String mFlavour;
	
	/**
	 * The area of production of the product.
	 */	
	private String mLocality;
	
	/**
	 * The product colour of the product.
	 */	
	private String mColor;
	
	/**
	 * The SKU of the product.
	 */	
	private String mSKU;
	
	/**
	 * The product all product codes (UPC, unit, etc.) of the product.
	 */	
	private String mAllUPC;
	
	/**
	 * Boolean if the product is available (true) or not (false)
	 */
	private boolean mAvailable;
	
	/**
	 * The row view last bound to this product, null until the first bind; the thumbnail callback
	 * and refreshListItemView write into it.
	 */
	private View mListItemView;

	/**
	 * Set when a thumbnail download with a callback was requested, so loadThumb does not request
	 * it again; only a bind with convertView true clears it.
	 */
	private boolean mThumbnailImageRequested;

	/**
	 * When true, bindListItemView shows the user's own rating, if one is stored, in place of the
	 * consumer rating.
	 */
	public boolean mShowMyRatings;
	
	/**
	 * Only the serial is kept here; detail columns are not read until a getter calls hydrate().
	 */
	public Product(int serial) {
		super(serial, TABLE_NAME);
	}

	/**
	 * Returns only the SELECT and FROM parts, so callers append their own WHERE and ORDER BY
	 * clauses. price is made numeric by stripping a leading '$' and commas, e.g. "$1,234.50"
	 * becomes 1234.50, so it sorts as a number, while price_original keeps the text. favorite is
	 * computed per row by checking whether the serial appears in the favorites CSV from
	 * UserPreferences.
	 */
	public static String getProductListBaseQuery(Context context) {
		String select = "";
		select += "SELECT DISTINCT et.serial AS _id, et.name AS name, CAST(REPLACE(LTRIM(et.price, '$'), ',', '') AS NUMERIC) AS price, price_special, price_special_time_display, et.volume AS volume, sku, et.price AS price_original, et.picture_url AS picture_url, et.serial IN (" + UserPreferences.getProductFavoritesCSV(context) + ") AS favorite, consumer_rating, featured, status";
		select += " FROM event_type AS et";
		return select; 
	}
	
	@Override
	protected void do_hydrate() {
		// onRow reads columns by position, so this column list and the assignments in onRow must
		// stay in the same order; any column added here needs its assignment at the same position
		// there.
		String sql = "";
		
		sql += "SELECT ";
		sql += "    name, name_index, picture_url, picture_big_url, top_filter_ref, ";
		sql += "    price, volume, country, percentage, class, subclass, varietal, ";
		sql += "    organic, vqa, kosher, upc, sweetness, flavour, locaility, ";
		sql += "    colour, sku, all_upc, status ";
		sql += "FROM event_type ";
		sql += "WHERE ";
		sql += "    serial = ?1";

		new RowQuery(sql) {
			@Override
			public String signature(DataObject obj) {
				// Builds a label from the serial; serial 42 gives "hydrate( 42 )".
				return new StringBuffer("hydrate( ").append(obj.serial())
						.append(" )").toString();
			}

			@Override
			public void onRow(DataObject obj, Cursor row) throws SQLException {
				Product t = ((Product) obj);

				// i walks columns 0 to 22 in SELECT order; the final column, status, ends up in
				// mAvailable.
				int i = 0;
				t.mName = SqliteDB.string(row, i++, null);
				t.mNameIndex = SqliteDB.string(row, i++, null);
				t.mPicture_url = SqliteDB.string(row, i++, null);
				t.mPicture_big_url = SqliteDB.string(row, i++, null);
				t.mTopFilterRef = SqliteDB.safe_int(row, i++);
				t.mPrice = SqliteDB.string(row, i++, null);
				t.mVolume = SqliteDB.string(row, i++, null);
				t.mCountry = SqliteDB.string(row, i++, null);
				t.mPercentage = SqliteDB.string(row, i++, null);
				t.mClass = SqliteDB.safe_int(row, i++);
				t.mSubclass = SqliteDB.string(row, i++, null);
				t.mVarietal = SqliteDB.string(row, i++, null);
				t.mOrganic = SqliteDB.int_as_bool(row, i++);
				t.mVQA = SqliteDB.int_as_bool(row, i++);
				t.mKosher = SqliteDB.int_as_bool(row, i++);
				t.mUPC = SqliteDB.string(row, i++, null);			
				t.mSweetness = SqliteDB.string(row, i++, null);
				t.mFlavour = SqliteDB.string(row, i++, null);
				t.mLocality = SqliteDB.string(row, i++, null);
				t.mColor = SqliteDB.string(row, i++, null);
				t.mSKU = SqliteDB.string(row, i++, null);
				t.mAllUPC = SqliteDB.string(row, i++, null);
				t.mAvailable = SqliteDB.int_as_bool(row, i++);
			}
		}.run(this);
	}
	
	public String name_index() {
		hydrate();
		return mNameIndex;
	}

	public int top_filter_ref() {
		hydrate();
		return mTopFilterRef;
	}

	public String price() {
		hydrate();
		return mPrice;
	}
	
	/**
	 * Not loaded by do_hydrate; it is read by column name each time it is called.
	 */
	public String priceSpecial() {
		return getString("price_special");
	}
	
	public String priceSpecialTimeDisplay() {
		return getString("price_special_time_display");
	}

	public boolean isFeatured() {
		// Only a stored value of exactly 1 counts as featured; any other value gives false.
		Integer n = getInt("featured", 0);
		return (n != null && n == 1);
	}
	
	public Float getConsumerRating() {
		return getFloat("consumer_rating", 0F);
	}
	
	public void setConsumerRating(Float rating) {
		// Writes the rating straight into this product's row, matched by serial, as the text of
		// the Float, e.g. 4.5 is stored as '4.5'.
		Database.getDB().execSQL("UPDATE " + mTABLE_NAME + " SET consumer_rating='" + rating + "' WHERE serial=" + serial());
	}
	
	public Integer getConsumerRatingCount() {
		return getInt("consumer_rating_count", 0);
	}
	
	public void setConsumerRatingCount(int count) {
		Database.getDB().execSQL("UPDATE " + mTABLE_NAME + " SET consumer_rating_count=" + count + " WHERE serial=" + serial());
	}
	
	public String volume() {
		hydrate();
		return mVolume;
	}

	public String country() {
		hydrate();
		return mCountry;
	}

	public String percentage() {
		hydrate();
		return mPercentage;
	}

	public int type() {
		hydrate();
		return mClass;
	}

	/**
	 * Unlike most getters, this returns "" instead of null when the column is empty; upc() does
	 * the same.
	 */
	public String subtype() {
		hydrate();
		return mSubclass != null ? mSubclass : "";
	}

	public String varietal() {
		hydrate();
		return mVarietal;
	}
	
	public boolean organic() {
		hydrate();
		return mOrganic;
	}
	
	public boolean vqa() {
		hydrate();
		return mVQA;
	}
	
	public boolean kosher() {
		hydrate();
		return mKosher;
	}

	public String upc() {
		hydrate();
		return mUPC != null ? mUPC : "";
	}

	public String sweetness() {
		hydrate();
		return mSweetness;
	}
	
	public String flavour() {
		hydrate();
		return mFlavour;	
	}

	public String locality() {
		hydrate();
		return mLocality;
	}
	
	public String color() {
		hydrate();
		return mColor;
	}
	
	public String sku() {
		hydrate();
		return mSKU;
	}
	
	public String all_upc() {
		hydrate();
		return mAllUPC;
	}
	
	public boolean available() {
		hydrate();
		return mAvailable;
	}
	
	/**
	 * The base URL is the CONFIG_product_url setting or, if unset, the server root followed by
	 * "product/", and the SKU is appended; with the default, SKU 123 gives the server root
	 * followed by "product/123".
	 */
	public String url(Context c) {
		String productUrl = Settings.getString("CONFIG_product_url", c.getString(R.string.server_root) + DEFAULT_PRODUCT_URL_SUBPATH);
		return productUrl + sku();
	}
	
	/**
	 * Create a new list item view OR reuse the last returned list item view ONLY if it this current object is the same.
	 * @see #getNewListItemView(Context, ViewGroup)
	 */
	public View getListItemView(Context context, ViewGroup parent) {
		// The overloads without a view pass convertView false, so a view already bound to this
		// product is returned as is; the overloads with a view pass true and always rebind.
		return getListItemView(context, parent, true);
	}
	
	public View getListItemView(Context context, View view, ViewGroup parent) {
		return getListItemView(context, view, parent, true);
	}

	public View getListItemView(Context context, ViewGroup parent, boolean downloadThumbnailImage) {
		return getListItemView(context, null, parent, downloadThumbnailImage, false);
	}
	
	public View getListItemView(Context context, View newView, ViewGroup parent, boolean downloadThumbnailImage) {
		return getListItemView(context, newView, parent, downloadThumbnailImage, true);
	}
	
	/**
	 * With a cached view and convertView false, nothing is rebound. Otherwise the given view, or a
	 * new one when it is null, is bound, and bindListItemView stores it in mListItemView, which is
	 * what is returned.
	 */
	private View getListItemView(Context context, View view, ViewGroup parent, boolean downloadThumbnailImage, boolean convertView) {
		if (mListItemView == null || convertView) {
			if (view == null) {
				view = getNewListItemView(context, parent);
			}
			bindListItemView(context, view, downloadThumbnailImage, convertView);
		}
		return mListItemView;		
	}
	
	/**
	 * The view's context must be a BCLiquor_Activity, or the cast in onClick throws. A click
	 * passes only if registerClickable accepts it; then one list event is logged, each auxiliary
	 * event follows in list order, and the details screen is opened with the product serial as the
	 * "serial" extra.
	 */
	public static View.OnClickListener getProductOnClickListener(final Context context, final String productName, final int productSkuInt, final int productSerial, final ArrayList<AuxAnalytics> auxAnalytics) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((BCLiquor_Activity) v.getContext()).registerClickable(v)) {
					AnalyticsUtils.getInstance(context).trackEvent("List", "Product List Item", productName, productSkuInt);
					if (auxAnalytics != null && !auxAnalytics.isEmpty()) {
						for (AuxAnalytics aux : auxAnalytics) {
							AnalyticsUtils.getInstance(context).trackEvent(aux.category, aux.action, aux.label, aux.value);
						}
					}
					Intent intent = new Intent(context, ProductDetails_Activity.class);
					intent.putExtra("serial", productSerial);
					context.startActivity(intent);
				}
			}
		};
	}

	/**
	 * Opens a dialog of the user's favorite lists with a checkbox state per list; OK applies the
	 * difference between the checked state and the stored membership, then updates the icon and
	 * broadcasts the change.
	 */
	public static View.OnClickListener getProductFavoriteOnClickListener(final Context context, final int productSkuInt, final int productSerial, final ImageView favoriteImageView) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((BCLiquor_Activity) v.getContext()).registerClickable(v) == false) {
					return;
				}
				String title = context.getResources().getString(R.string.lists_dialog_title);
				AnalyticsUtils.getInstance(context).trackEvent("Clicks", "Button", title, productSkuInt);
				
				final ArrayList<Integer> listSerials = UserPreferences.getProductFavoriteListSerials(context);
				
				// Build a list of current favorite indexes
				final SparseBooleanArray selection = new SparseBooleanArray();
				// Keys in selection are positions in listSerials, not list serials, which is why
				// the OK handler indexes it the same way.
				for (int i = 0, count = listSerials.size(); i<count; i++) {
					int listSerial = listSerials.get(i);
					if (UserPreferences.isFavorite(context, productSerial, listSerial)) {
						selection.put(i, true);
					}
				}
				
				// Inflate and configure favorites dialog
				final LayoutInflater inflater = LayoutInflater.from(context);
				View dialog = inflater.inflate(R.layout.product_lists_dialog, null, false);	
				final ArrayList<String> listNames = UserPreferences.getProductFavoriteListNames(context);
				final ProductListsAdapter listAdapter = new ProductListsAdapter(context, listNames, selection);
				// The inflated layout's root must itself be a ListView for this cast to hold.
				ListView lv = (ListView) dialog;
				lv.setAdapter(listAdapter);

				// Create alert
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String analyticsLabel;
						// Only real changes are written and logged; e.g. if the product is in list
						// A and only list B is checked, B gets an add event and A a remove event,
						// while an unchanged list logs nothing.
						int count = listSerials.size();
						String title = context.getResources().getString(R.string.lists_dialog_title);
						
						for (int i = 0; i < count; i++) {
							analyticsLabel = null;
							int listSerial = listSerials.get(i);
							if (selection.get(i)) {
								if (!UserPreferences.isFavorite(context, productSerial, listSerial)) {
									UserPreferences.addProductFavorite(context, listSerial, productSerial);
									analyticsLabel = "Added to Cellar List";
								}
							} else {
								if (UserPreferences.isFavorite(context, productSerial, listSerial)) {
									UserPreferences.deleteProductFavorite(context, listSerial, productSerial);
									analyticsLabel = "Removed from Cellar List";
								}
							}
							if (analyticsLabel != null) {
								AnalyticsUtils.getInstance(context).trackEvent("List", title, analyticsLabel + " " + productSkuInt, 1);
							}
						}

						// Update the favorited flag.
						if (UserPreferences.isProductFavorite(context, productSerial)) {
							favoriteImageView.setImageResource(R.drawable.favorite_icon_selected);

						} else {
							favoriteImageView.setImageResource(R.drawable.favorite_icon_unselected);
						}
						
						// Send a broadcast (intent) indicating that there was a change in favorites
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_INTENT_ACTION_PRODUCT_FAVORITES_UPDATED);
						context.sendBroadcast(broadcast);
					}
				};
				
				// Cancel has no listener, so checkbox changes are discarded without touching
				// stored favorites.
				android.app.AlertDialog alert = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(dialog)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, null)
				.create();						
				alert.setCancelable(true);
				alert.setOnDismissListener(((BCLiquor_Activity) v.getContext()).getOnDialogDismissListener());
				alert.show();

			}
		};
	}
	
	/**
	 * Posting to the main looper keeps the view update on the UI thread, whatever thread the cache
	 * calls back on.
	 */
	private FileCache.Listener getThumbLoadedListener(final Context context) {
		return new FileCache.Listener() {
			@Override
			public void resourceLoaded(String filename) {
				new Handler(context.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						// The thumbnail is reloaded from the cache into the row last bound to this
						// product, if that row still shows it.
						loadThumb(picture((FileCache.Listener) null));
						
					}
				});
				
			}
		};
	}
	
	public int getSkuInt() {
		return formatSkuInt(sku());
	}
	
	/**
	 * A SKU that does not parse gives 0 after printing the stack trace; e.g. "00123" gives 123,
	 * while "12A" and null both give 0.
	 */
	public static int formatSkuInt(String skuString) {
		int skuInt = 0;
		try {
			skuInt = Integer.parseInt(skuString);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return skuInt;
	}
	
	/**
	 * A null entry is refused and returns false; duplicates are kept, and each copy is logged on
	 * click.
	 */
	public boolean addAuxAnalytics(AuxAnalytics auxAnalytics) {
		if (auxAnalytics == null) return false;
		mAuxAnalytics.add(auxAnalytics);
		return true;
	}
	
	public void clearAuxAnalytics() {
		mAuxAnalytics.clear();
	}

	/**
	 * Refills every part of the row on each bind, because rows are reused for other products and
	 * any part left unset would keep the last product's content.
	 */
	public void bindListItemView(Context context, View view, boolean downloadThumbnailImage, boolean convertView) {
		mListItemView = view;
		if (convertView) {
			mThumbnailImageRequested = false;
		}
		
		// Both branches set a background, so a reused row never keeps the featured colour of a
		// previous product.
		if (isFeatured()) {
			view.setBackgroundResource(R.color.product_list_background_featured);
		} else {
			view.setBackgroundResource(R.color.white);
		}

		// Set THIS product
		ViewHolder vh = (ViewHolder) view.getTag();
		vh.product = this;
		// A new listener is built on each bind, capturing this product's name, SKU and serial.
		view.setOnClickListener(Product.getProductOnClickListener(context, name(),
				getSkuInt(), this.serial(), mAuxAnalytics));
		
		// Set name/description
		vh.primaryLabelView.setText(name());

		// Get thumbnail image. Force apply default image.
		// The default icon is applied first so a reused row never shows the previous product's
		// picture while the thumbnail loads.
		vh.thumbnailImageView.setImageResource(R.drawable.default_product_icon);
		// Requests the thumbnail only if it has not been requested since the last bind with
		// convertView true.
		loadThumb(context, downloadThumbnailImage);

		// Set rating visibility
		RatingBar userRatingBar = (RatingBar) view.findViewById(R.id.user_rating);
		RatingBar ratingBar = (RatingBar) view.findViewById(R.id.consumer_rating);
		Float rating = null;
		if (mShowMyRatings) { 
			rating = UserPreferences.getProductRating(context, this.serial());
			if (rating != null) {
				ratingBar.setVisibility(View.GONE);
				userRatingBar.setVisibility(View.VISIBLE);
				userRatingBar.setRating(rating);
			}
		}
		Float consumerRating = this.getConsumerRating();
		if (rating == null && consumerRating != null && consumerRating > 0) {
			rating = consumerRating;
			userRatingBar.setVisibility(View.GONE);
			ratingBar.setVisibility(View.VISIBLE);
			ratingBar.setRating(rating);
		}
		if (rating == null) {
			userRatingBar.setVisibility(View.GONE);
			ratingBar.setVisibility(View.GONE);
		}
		
		// Set secondary label text.
		String secondaryText = "";
		boolean hasPrice = false;
		// Shown again below only for a special price, so a reused row drops the last product's.
		vh.secondarySpecialLabelView.setVisibility(View.GONE);
		// Unavailable products show no price at all, only the volume.
		if (available()) {
			String price = this.price();
			String priceSpecial = this.priceSpecial();
			if (!TextUtils.isEmpty(priceSpecial)) {
				hasPrice = true;
				vh.secondarySpecialLabelView.setVisibility(View.VISIBLE);
				vh.secondarySpecialLabelView.setText(priceSpecial);
			} else if (!TextUtils.isEmpty(price)) {
				hasPrice = true;
				vh.secondarySpecialLabelView.setVisibility(View.GONE);
				secondaryText += price;
			}
		}
		String volume = this.volume();
		if (!TextUtils.isEmpty(volume)) {
			if (hasPrice) {
				secondaryText += " - ";
			}
			secondaryText += volume;
		}
		if (!TextUtils.isEmpty(secondaryText) && rating != null) {
			secondaryText += " - ";
		}
		
		vh.secondaryLabelView.setText(secondaryText);
		
		// Set favorite/icon
		vh.favoriteView.setOnClickListener(Product.getProductFavoriteOnClickListener(context, getSkuInt(), serial(), vh.favoriteImageView));		
		boolean isFavorited = UserPreferences.isProductFavorite(context, serial());
		vh.favoriteImageView.setImageResource(isFavorited ? R.drawable.favorite_icon_selected : R.drawable.favorite_icon_unselected);
	}

	/**
	 * Update a favorite icon given a product serial.
	 * @param preferences the product list preferences
	 * @param serial the product serial
	 * @param favoriteImageView the favorite imageview.
	 */
	@Deprecated
	public static void updateProductFavorite(ProductListPreferences preferences, int serial, ImageView favoriteImageView) {
		// Checks only ProductListPreferences, not the per-list favorites that bindListItemView
		// reads.
		if (preferences.contains(serial)) {
			favoriteImageView.setImageResource(R.drawable.favorite_icon_selected);
		} else {
			favoriteImageView.setImageResource(R.drawable.favorite_icon_unselected);
		}
	}

	/**
	 * Refreshes just the favorite icon of the last bound row; nothing happens before the first
	 * bind.
	 */
	public void refreshListItemView(Context context) {
		if (mListItemView != null) {
			updateProductFavorite(ProductListPreferences.getInstance(context), this.serial(), ((ViewHolder) mListItemView.getTag()).favoriteImageView);
		}
	}
	
	/**
	 * With downloadThumbnailImage true, the flag is set and picture gets a listener that reloads
	 * the row when the file arrives. With false, the flag stays clear, so a later bind may still
	 * request a download. A bitmap returned at once is shown immediately.
	 */
	public void loadThumb(Context context, boolean downloadThumbnailImage) {
		if (!mThumbnailImageRequested && mListItemView != null) {
			Bitmap thumb;
			if (downloadThumbnailImage) {
				mThumbnailImageRequested = true;
				thumb = picture(getThumbLoadedListener(context));
			} else {
				thumb = picture();
			}
			if (thumb != null) {
				loadThumb(thumb);
			}
		}
	}
	
	/**
	 * Requires mListItemView to be set; both callers reach it only after a bind.
	 */
	private void loadThumb(Bitmap thumb) {
		ViewHolder vh = (ViewHolder) mListItemView.getTag();
		// A row since rebound to another product keeps that product's picture.
		if (vh.product != this) {
			return;
		}
		vh.thumbnailImageView.setImageBitmap(thumb);		
	}
	
	public boolean isThumbnailImageRequested() {
		return mThumbnailImageRequested;
	}
	
	/**
	 * Empty or non-digit input returns an empty list without a query, as does a missing database.
	 * The LIKE matches the digits anywhere inside all_upc, so one code can return several
	 * products; only rows with status 1 are included.
	 */
	public static ArrayList<Product> getProductsByUPC(String upc) {
		ArrayList<Product> products = new ArrayList<Product>();
		if (TextUtils.isEmpty(upc) || !TextUtils.isDigitsOnly(upc)) return products;
		SqliteDB db = Database.getDB();
		if (db == null) return products;
		
		String sql = "";
		sql += "SELECT serial FROM event_type ";
		sql += "WHERE ";
		sql += "    all_upc LIKE '%" + upc + "%' AND ";
		sql += "    status = 1 ";
		Cursor cursor = db.query(sql);
		while (cursor.moveToNext()) {
			try {
				// A row that fails to build a Product is skipped, and the remaining rows are still
				// read.
				products.add(new Product(cursor.getInt(0)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		cursor.close();
		return products;
	}
	
	public static String getSearchSelectionSQL(String ...queries) {
		return getSearchSelectionSQL(null, queries);
	}
	
	/**
	 * Builds a WHERE fragment in which the terms are joined by AND and, within a term, the columns
	 * are joined by OR. E.g. "red" and "chile" give "(name LIKE '%red%' OR ...) AND (name LIKE
	 * '%chile%' OR ...) AND status = 1". With an alias each column is prefixed, e.g. "et.name". If
	 * no term is non-empty, "" is returned with no status clause.
	 */
	public static String getSearchSelectionSQL(String tableAlias, String ...queries) {
		String query = "";
		String[] products_matched_columns = {"name", "country", "subclass", "upc", "sweetness", "varietal", "flavour", "locaility", "colour", "sku", "all_upc"};
		
		boolean qFirst = true;
		for (String q : queries) {
			if (!TextUtils.isEmpty(q)) {
				// Escape quotes so the term stays inside the SQL string literal
				String escaped = q.replace("'", "''");
				if (qFirst) {
					qFirst = false;
				} else {
					query += "AND ";
				}
				query += "(";
				boolean cFirst = true;
				for (String c : products_matched_columns) {
					if (cFirst) {	
						cFirst = false;
					} else {
						query += "OR ";
					}
					String column = c;
					if (tableAlias != null) {
						column = tableAlias + "." + c;
					}
					query += column + " LIKE '%" + escaped + "%' ";
				}
				query += ") ";
			}
		}
		if (!TextUtils.isEmpty(query)) {
			query += "AND ";
			if (tableAlias != null) {
				query += tableAlias + ".";
			}
			query += "status = 1 ";
		}
		return query;
	}
	
	@SuppressWarnings("deprecation")
	public static CursorLoader getSearchLoader(Context context, Uri contentUri, String ...queries) {
		// serial is exposed as _id, the column name Android cursor adapters expect.
		String[] projection = { "serial AS _id" };
		String selection = getSearchSelectionSQL(queries);
		String[] selectionArgs = null;
		// An empty selection would match every row, so the LIMIT 0 appended to the ORDER BY yields
		// an empty cursor instead.
		String orderBy = "name";
		if (TextUtils.isEmpty(selection)) {
			orderBy += " LIMIT 0"; // Hack to return empty cursor
		}
		return new CursorLoader(context, contentUri, projection, selection, selectionArgs, orderBy);
	}
	
	/**
	 * Rows must come from here because bindListItemView, loadThumb and refreshListItemView all
	 * cast the view's tag to ViewHolder.
	 */
	public static View getNewListItemView(Context context, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.product_list_item, parent, false);
		
		final ViewHolder vh = new ViewHolder();

		vh.favoriteView = view.findViewById(R.id.favorite);
		vh.favoriteImageView = (ImageView) vh.favoriteView.findViewById(R.id.image);

		vh.thumbnailImageView = (ImageView) view.findViewById(R.id.thumb);
		
		View labelView = view.findViewById(R.id.label);
		vh.primaryLabelView = (TextView) labelView.findViewById(R.id.primary);
		vh.secondaryLabelView = (TextView) labelView.findViewById(R.id.secondary);
		vh.secondarySpecialLabelView = (TextView) labelView.findViewById(R.id.secondary_special);

		view.setTag(vh);
		
		return view;		
	}
	
	/**
	 * Caches the row's child views so a bind does not repeat findViewById, and records which
	 * product filled the row.
	 */
	public static class ViewHolder {
		/** The product last bound to the row. */
		public Product product;
		public TextView primaryLabelView;
		public TextView secondaryLabelView;
		public TextView secondarySpecialLabelView;
		public View favoriteView;
		public ImageView favoriteImageView;
		public ImageView thumbnailImageView;
	}
	
	/**
	 * Get the internal DB serial from the remote identifier (SKU)
	 * @param sku the product SKU
	 * @return the product db serial or 0
	 */
	public static int getProductSerialFromSku(int sku) {
		// Returns 0 when no row has that SKU.
		return Database.getDB().getInt(TABLE_NAME, "serial", "sku = ?", new String[] { String.valueOf(sku) }, null, null, null, 0);
	}

	/**
	 * Get the sku from the previous (old) serial number.
	 * @param previousSerial the previous serial
	 * @return the sku or "" if not found.
	 */
	public static String getSkuFromPreviousSerial(int previousSerial) {
		// Returns "" when no row has that previous serial.
		return Database.getDB().getString(TABLE_NAME, "sku", "previous_serial = ?", new String[] { String.valueOf(previousSerial) }, null, null, null, "");
	}
}
