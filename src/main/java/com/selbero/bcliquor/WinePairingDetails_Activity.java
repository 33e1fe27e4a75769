/*
 * Shows one wine pairing, chosen by the "serial" intent extra, as a header image and title, a
 * collapsible description and a collapsible list of keywords that each start a wine product
 * search. onCreate builds mWinePairing and its mWinePairingDetails from that extra, fills the
 * header, then adds a ShowMore_F for the description and a ShowMoreList_F for the keywords. Each
 * fragment gets a ShowMore ordinal as "show_more_content_id" and calls back into this activity
 * with it through onShowMoreContentInitializing, getShowMoreListSize and addShowMoreListItems.
 * Those three callbacks return early while requiresInit is set, and otherwise read the models set
 * in onCreate. The header image may arrive later through a FileCache listener and is applied on
 * the UI thread.
 */
package com.selbero.bcliquor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.ShowMoreList_F;
import com.selbero.azimov.fragments.ShowMore_F;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.bcliquor.model.DrinkCategory;
import com.selbero.bcliquor.model.WinePairing;
import com.selbero.bcliquor.model.WinePairingDetails;

/**
 * Represents the wine pairing details activity.
 */
public class WinePairingDetails_Activity extends BCLiquor_Activity implements
		ShowMore_F.OnShowMoreContentInitializingListener, ShowMoreList_F.ShowMoreListAdapter {

	/**
	 * Ordinals of these constants travel to the fragments as content ids and come back through
	 * values()[id], so the order of the constants defines that mapping.
	 */
	private enum ShowMore {
		DESCRIPTION, SEARCH, 
	}
	
	/* The amount of pairings to always show */
	private final static int SHOW_MORE_PAIRINGS_SHOW_SIZE = -1;

	/* The amount of pairings shown while collapsed */
	private final static int SHOW_MORE_PAIRINGS_COLLAPSE_SIZE = 5;

	/* The maximum height of the collapsed description */
	private final static int SHOW_MORE_DESCRIPTION_COLLAPSE_SIZE_DP = 72;

	// The wine pairing
	private WinePairing mWinePairing;
	
	// The wine pairing details
	private WinePairingDetails mWinePairingDetails;

	/**
	 * Reads the serial from the intent itself instead of using mWinePairing, and tracks a page
	 * view labelled with the pairing name only when the intent has extras.
	 */
	@Override
	protected void analyticsTrack() {
		// Build our object
		WinePairing winePairing = null;
		final Intent i = getIntent();
		if (i != null) {
			final Bundle b = i.getExtras();
			if (b != null) {
				winePairing = new WinePairing(b
						.getInt("serial"));
			}
		}

		super.analyticsTrack();

		if (winePairing != null) {
			this.mAnalyticsLabel = winePairing.name();
			AnalyticsUtils
					.getInstance(this)
					.trackPageView(
							appendAnalyticsLabel(getClass()
									.getSimpleName()));
		}
	}

	/**
	 * The layout is set before the requiresInit check, so the content view exists even when the
	 * parent fails to initialize and the rest is skipped.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up our view
		setContentView(R.layout.wine_pairing_details);

		// Check if our parent failed to init
		if (super.requiresInit) {
			return;
		}

		// Load the extras
		final Intent i = getIntent();
		if (i != null) {
			final Bundle b = i.getExtras();
			if (b != null) {
				this.mWinePairing = new WinePairing(b
						.getInt("serial"));
				// The details model is looked up through the pairing's detail_serial, not through
				// the intent serial itself.
				this.mWinePairingDetails = new WinePairingDetails(this.mWinePairing.detail_serial());
			}
		}

		// The header, description and pairings all read the two models set above, so they must run
		// after them.
		final ViewGroup content = (ViewGroup) findViewById(R.id.content);
		initializeHeader(content);
		initializeDescription(savedInstanceState);
		initializePairings(savedInstanceState);
	}

	/**
	 * Initializes the header.
	 */
	private void initializeHeader(final ViewGroup content) {
		final ViewGroup header = (ViewGroup) content.findViewById(R.id.header);
		initializeImage(header);
		initializeTitle(header);
	}

	/**
	 * Initializes the header image.
	 */
	private void initializeImage(final ViewGroup header) {
		// A non-null return is shown at once; otherwise the listener passed in calls
		// updateHeaderImage once the resource has loaded.
		final Bitmap bitmap = ImageUtil.loadBitmapFromUrl(
				this.mWinePairingDetails.picture_big_url(), HttpQueue.PRIORITY_RESOURCE,
				getHeaderImageLoadedListener(header));

		if (bitmap != null) {
			updateHeaderImage(header, bitmap);
		}
	}

	/**
	 * Initializes the header title.
	 */
	private void initializeTitle(final ViewGroup header) {
		// The pairing name goes in as is and the details name in lower case, both as format
		// arguments of the title string.
		final String title = getString(R.string.wine_pairing_details_title,
				this.mWinePairing.name(), this.mWinePairingDetails.name().toLowerCase());
		final TextView labelUI = (TextView) header.findViewById(R.id.title);
		labelUI.setText(title);
	}

	/**
	 * Initializes the description.
	 */
	private void initializeDescription(Bundle savedInstanceState) {
		// Do not reinstantiate the fragment on a restore
		if (savedInstanceState != null
				|| TextUtils.isEmpty(mWinePairingDetails.description())) {
			// On a restore the fragment manager brings back fragments added earlier, so adding
			// another would duplicate the section; with no description the container keeps its
			// layout visibility.
			return;
		}

		// Make the views visible
		findViewById(R.id.description).setVisibility(View.VISIBLE);

		final ShowMore_F f = new ShowMore_F();

		final Bundle args = new Bundle();
		args.putString(
				"show_more_title",
				getString(R.string.wine_pairing_details_subtitle_description));
		args.putInt("show_more_content_id",
				ShowMore.DESCRIPTION.ordinal());
		args.putInt("show_more_content_layout_res_id",
				R.layout.show_more_content_text);
		// For the description the collapse size is a height in pixels, converted from 72 dp,
		// whereas the pairings list below uses an item count.
		args.putInt("show_more_collapse_size",
				Util.dpToPixel(this, SHOW_MORE_DESCRIPTION_COLLAPSE_SIZE_DP));
		args.putString("show_more_button_more_label",
				getString(R.string.show_more));
		args.putInt("show_more_button_more_icon",
				R.drawable.show_more_icon);
		args.putString("show_more_button_less_label",
				getString(R.string.show_less));
		args.putInt("show_more_button_less_icon",
				R.drawable.show_less_icon);
		f.setArguments(args);

		final FragmentTransaction t = getSupportFragmentManager()
				.beginTransaction();
		t.add(R.id.description, f);
		t.commit();
	}

	/**
	 * Initializes the pairings.
	 */
	private void initializePairings(Bundle savedInstanceState) {
		// Do not reinstantiate the fragment on a restore
		if (savedInstanceState != null
				|| mWinePairingDetails.keywords().isEmpty()) {
			return;
		}

		// Make the views visible
		findViewById(R.id.pairings).setVisibility(View.VISIBLE);

		// The same plural label feeds both the "show all" and the "show fewer" button texts.
		final String itemLabelPlural = getString(R.string.show_more_label_products);

		final ShowMoreList_F f = new ShowMoreList_F();
		final String showMoreTitle = getString(R.string.wine_pairing_details_subtitle_search,
				mWinePairingDetails.name().toUpperCase());

		final Bundle args = new Bundle();
		args.putString("show_more_title", showMoreTitle);
		args.putInt("show_more_content_id",
				ShowMore.SEARCH.ordinal());
		args.putInt("show_more_content_layout_res_id",
				R.layout.show_more_content_list);
		// Collapsed, the list holds 5 keywords; with 12 keywords, expanding reveals the other 7.
		args.putInt("show_more_collapse_size",
				SHOW_MORE_PAIRINGS_COLLAPSE_SIZE);
		args.putInt("show_more_list_show_size",
				SHOW_MORE_PAIRINGS_SHOW_SIZE);
		args.putString("show_more_button_more_label",
				getString(R.string.show_all_x, itemLabelPlural));
		args.putInt("show_more_button_more_icon",
				R.drawable.show_more_icon);
		args.putString("show_more_button_less_label",
				getString(R.string.show_fewer_x, itemLabelPlural));
		args.putInt("show_more_button_less_icon",
				R.drawable.show_less_icon);
		f.setArguments(args);

		final FragmentTransaction t = getSupportFragmentManager()
				.beginTransaction();
		t.add(R.id.pairings, f);
		t.commit();
	}

	@Override
	protected String getHeaderTitle() {
		return Settings.getString("SEMANTICS_header_title_products");
	}

	/**
	 * Creates a listener that shows the header image once it has been loaded.
	 * 
	 * @param header
	 *            the header containing the image view
	 * @return the listener
	 */
	private FileCache.Listener getHeaderImageLoadedListener(
			final ViewGroup header) {
		return new FileCache.Listener() {

			// Loads the bitmap again by url with a null listener, so no further callback is
			// chained; updateHeaderImage posts to the UI thread and ignores a null bitmap.
			@Override
			public void resourceLoaded(final String url) {
				// Load the bitmap and update the UI
				final Bitmap bitmap = ImageUtil.loadBitmapFromUrl(url,
						HttpQueue.PRIORITY_RESOURCE, null);
				updateHeaderImage(header, bitmap);
			}
		};
	}

	/**
	 * Handles clicking a search item.
	 */
	private View.OnClickListener getOnSearchItemClickListener(final String keyword) {
		return new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Only acts when registerClickable accepts the view.
				if (registerClickable(view)) {
					AnalyticsUtils
					.getInstance(WinePairingDetails_Activity.this)
					.trackEvent(
							"List",
							"Wine Pairing Recommendation",
							keyword, mWinePairing.serial());
					
					// The character class \W leaves underscores alone, hence the extra "_" branch;
					// " Grilled_fish, lemon " becomes "Grilled fish  lemon" and splits into
					// Grilled, fish and lemon.
					final String[] searchFilters = keyword.trim()
							.replaceAll("[\\W]|_", " ").split("\\s+");

					final Intent i = new Intent(WinePairingDetails_Activity.this,
							ProductList_Activity.class);
					i.putExtra("category_type_id",
							DrinkCategory.getTypeId(DrinkCategory.Type.WINE));
					// The cast picks the String overload of putExtra, so the key is present with a
					// null value.
					i.putExtra("use_temporary_filters", (String) null);
					i.putExtra("search_filters", searchFilters);
					i.putExtra("list_title", keyword);
					startActivity(i);
				}
			}
		};
	}

	/**
	 * Adds search items to a view group.
	 * 
	 * @param parent
	 * @param startIndex
	 * @param size
	 * @return the amount of items added
	 */
	private int addSearchItems(ViewGroup parent, int startIndex, int size) {
		// A negative size means every keyword from startIndex on, and the loop stops at the list
		// end; with 12 keywords, (5, -1) adds indices 5 to 11 and returns 7, while (10, 5) adds 10
		// and 11 and returns 2.
		final int listSize = mWinePairingDetails.keywords().size();
		if (size < 0) {
			size = listSize - startIndex;
		}

		int itemCount = 0;

		for (int i = 0; i < size; i++) {
			final int index = startIndex + i;
			if (index >= listSize) {
				break;
			}
			addSearchItem(parent, index);
			++itemCount;
		}

		return itemCount;
	}

	/**
	 * Adds a search item to a view group
	 * @param parent
	 * @param index 
	 */
	private void addSearchItem(ViewGroup parent, int index) {
		// index is kept below the keyword count by addSearchItems.
		final String keyword = mWinePairingDetails.keywords().get(index);
		
		LayoutInflater inflater = getLayoutInflater();
		// Inflating with attachToRoot false takes layout params from parent without attaching;
		// addView attaches it below.
		final View searchItem = inflater.inflate(R.layout.wine_pairing_details_search_item, parent,
				false);
		searchItem.setOnClickListener(getOnSearchItemClickListener(keyword));

		final TextView labelUI = (TextView) searchItem.findViewById(R.id.label);
		// The label renders the keyword as HTML, while the click listener searches and titles with
		// the raw keyword.
		labelUI.setText(Html.fromHtml(keyword));

		final View divider = searchItem.findViewById(R.id.divider);
		// The first keyword has no divider, so none appears above the top row.
		divider.setVisibility(index == 0 ? View.GONE : View.VISIBLE);

		parent.addView(searchItem);
	}
	
	/**
	 * Updates the header image.
	 * @param header
	 * @param bitmap
	 */
	private void updateHeaderImage(final ViewGroup header, final Bitmap bitmap) {
		// Callers may be off the UI thread, as with the FileCache listener, so the view update
		// runs through runOnUiThread.
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (bitmap != null) {
					final ImageView imageUI = (ImageView) header
							.findViewById(R.id.image);
					imageUI.setImageBitmap(bitmap);					
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.fragments.ShowMore_F.
	 * OnShowMoreContentInitializingListener
	 * #onShowMoreContentInitializing(int, android.view.View)
	 */
	@Override
	public void onShowMoreContentInitializing(int id, View contentView) {
		if (super.requiresInit) {
			return;
		}

		// id must be a ShowMore ordinal as put in the fragment arguments; only the description
		// needs content set here, since keyword rows come through the list adapter methods.
		switch (ShowMore.values()[id]) {
		case DESCRIPTION:
			linkifyContent((TextView) contentView, mWinePairingDetails.description());
			return;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selbero.azimov.fragments.ShowMoreList_F.ShowMoreListAdapter
	 * #getShowMoreListSize(int)
	 */
	@Override
	public int getShowMoreListSize(int id) {
		if (super.requiresInit) {
			return 0;
		}

		switch (ShowMore.values()[id]) {
		case SEARCH:
			// Reports the full keyword count; collapsing is left to the fragment.
			return mWinePairingDetails.keywords().size();
		default:
			return 0;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.selbero.azimov.fragments.ShowMoreList_F.ShowMoreListAdapter#
	 * addShowMoreListItems(int, android.view.ViewGroup, int, int)
	 */
	@Override
	public int addShowMoreListItems(int id, ViewGroup parent, int startIndex,
			int size) {
		if (super.requiresInit) {
			return 0;
		}

		switch (ShowMore.values()[id]) {
		case SEARCH:
			return addSearchItems(parent, startIndex, size);
		default:
			return 0;
		}
	}

	/**
	 * When this activity is registered on an Otto bus, a posted FinishActivity event closes it.
	 */
	@SuppressWarnings("unused")
	@Subscribe
	public void finish(Azimov_Activity.FinishActivity event) {
		finish();
	}
}
