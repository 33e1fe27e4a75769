/*
 * Shows one promotion received as a Parcelable extra: its banner image, an optional collapsible
 * description and a list of its products. onCreate reads the promotion and then builds the banner,
 * the description and the product rows in that order, and each step dereferences mPromotion. The
 * banner is set at once when ImageUtil returns a bitmap, otherwise later from a FileCache
 * listener. The description lives in a ShowMore_F fragment, which calls
 * onShowMoreContentInitializing to fill its text view. Product rows are kept in mSelections so
 * onRestart can refresh them.
 */
package com.selbero.bcliquor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.fragments.ShowMore_F;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.bcliquor.model.AuxAnalytics;
import com.selbero.bcliquor.model.Product;
import com.selbero.bcliquor.model.Promotion;

import java.util.ArrayList;

public class PromotionDetails_Activity extends BCLiquor_Activity implements ShowMore_F.OnShowMoreContentInitializingListener {

	/**
	 * Extra key for the Parcelable Promotion; Promotions_Activity uses it when starting this
	 * screen.
	 */
	public static final String DATA_KEY_PROMOTION = "promotion";
	/**
	 * Collapsed description height in dp, converted to pixels with Util.dpToPixel before it is
	 * handed to the fragment.
	 */
	private static final int SHOW_MORE_DESCRIPTION_COLLAPSE_SIZE_DP = 72;
	
	private Promotion mPromotion;
	private ArrayList<Product> mSelections;
	
	@Subscribe
	public void finish(Azimov_Activity.FinishActivity activity) {
		finish();
	}
	
	@Override
	protected void analyticsTrack() {
		Promotion promotion = null;
		Intent i = getIntent();
		if (i != null) {
			Bundle b = i.getExtras();
			if (b != null)
				promotion = b.getParcelable(DATA_KEY_PROMOTION);
		}	
		super.analyticsTrack();
		if (promotion != null) {
			mAnalyticsLabel = promotion.getName();
			AnalyticsUtils.getInstance(this).trackPageView(appendAnalyticsLabel(this.getClass().getSimpleName()));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.promotion_details);
		
		if (!requiresInit) {
			Intent i = getIntent();
			if (i != null) {
				Bundle b = i.getExtras();
				if (b != null)
					mPromotion = b.getParcelable(DATA_KEY_PROMOTION);
			}
			initialize(savedInstanceState);
		}
	}
	
	@Override
	protected void onRestart() {
		// Re-renders every product row on restart, so the rows show any product state that changed
		// while the screen was stopped.
		super.onRestart();
		for (Product selection:mSelections)
			selection.refreshListItemView(this);
	}
	
	private void initialize(Bundle savedInstanceState) {
		initializeBanner();
		initializeDescription(savedInstanceState);
		initializeSelections();
	}
	
	private void initializeBanner() {
		// loadBitmapFromUrl may return null; in that case the banner is set later when the
		// listener fires.
		Bitmap bannerBitmap = ImageUtil.loadBitmapFromUrl(mPromotion.getOriginalImageUrl(), HttpQueue.PRIORITY_RESOURCE, getBannerLoadedListener());
		if (bannerBitmap != null)
			updateBanner(bannerBitmap);
	}
	
	private void initializeDescription(Bundle savedInstanceState) {
		// On recreation the fragment manager restores the ShowMore_F that was already added, so it
		// is added only on a fresh start. An empty or null description adds no fragment at all.
		if ((savedInstanceState == null) && (!TextUtils.isEmpty(mPromotion.getDescription()))) {
			findViewById(R.id.description).setVisibility(View.VISIBLE);
			ShowMore_F showMore = new ShowMore_F();
			Bundle showMoreArgs = new Bundle(); {
				showMoreArgs.putString("show_more_title", getString(R.string.about));
				// Content id 0 is handed back as contentId in onShowMoreContentInitializing, which
				// ignores it.
				showMoreArgs.putInt("show_more_content_id", 0);
				showMoreArgs.putInt("show_more_content_layout_res_id", R.layout.show_more_content_text);
				showMoreArgs.putInt("show_more_collapse_size", Util.dpToPixel(this, SHOW_MORE_DESCRIPTION_COLLAPSE_SIZE_DP));
				showMoreArgs.putString("show_more_button_more_label", getString(R.string.show_more));
				showMoreArgs.putInt("show_more_button_more_icon", R.drawable.show_more_icon);
				showMoreArgs.putString("show_more_button_less_label", getString(R.string.show_less));
				showMoreArgs.putInt("show_more_button_less_icon", R.drawable.show_less_icon);
			} showMore.setArguments(showMoreArgs);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.description, showMore);
			ft.commit();
		}
	}
	
	private void initializeSelections() {
		mSelections = new ArrayList<Product>();
		int selectionCount = mPromotion.getProductCount();
		// A promotion with no products leaves the products container untouched.
		if (selectionCount != 0) {
			ViewGroup selectionsContainer = ((ViewGroup) findViewById(R.id.products)); {
				selectionsContainer.setVisibility(View.VISIBLE);				
			    View title = selectionsContainer.findViewById(R.id.title);
			    TextView titleLabel = (TextView) title.findViewById(R.id.label);
			    titleLabel.setText(R.string.promotion_details_subtitle_selections);
			}
		    // With attachToRoot true, inflate returns selectionsContainer itself, so dividers and
		    // rows are added to that container after the inflated layout.
		    ViewGroup selections = ((ViewGroup) getLayoutInflater().inflate(R.layout.promotion_details_selections, selectionsContainer, true));
		    for (int selectionIndex = 0; selectionIndex < selectionCount; selectionIndex++) {
		    	// ensure a divider
		    	if (selectionIndex != 0)
		    		getLayoutInflater().inflate(R.layout.divider, selections, true);
		    	// configure the selection
		    	int selectionId = mPromotion.getProduct(selectionIndex);
		    	Product selection = new Product(selectionId);
	    		// Each product row reports with its own analytics record, e.g. promotion "Summer"
	    		// with SKU 12345 gives the label "Summer - 12345" and value 1.
	    		AuxAnalytics selectionAuxAnalytics = new AuxAnalytics();
	    		selectionAuxAnalytics.action = "List";
	    		selectionAuxAnalytics.category = "Promotion Product";
	    		selectionAuxAnalytics.label = mPromotion.getName() + " - " + selection.getSkuInt();
	    		selectionAuxAnalytics.value = 1;
	    		selection.addAuxAnalytics(selectionAuxAnalytics);
		    	mSelections.add(selection);
		    	// Each Product builds its own row view; the same objects are refreshed in
		    	// onRestart.
		    	selections.addView(selection.getListItemView(this, selections));
		    }
		}
	}
	
	@Override
	protected String getHeaderTitle() {
		return Settings.getString("SEMANTICS_header_title_products");
	}
	
	private FileCache.Listener getBannerLoadedListener() {
		return new FileCache.Listener() {
			@Override
			public void resourceLoaded(String imageUrl) {
				// The resource is now in the cache, so it is read again with no listener and put
				// into the banner.
				Bitmap bannerBitmap = ImageUtil.loadBitmapFromUrl(imageUrl, HttpQueue.PRIORITY_RESOURCE, null);
				updateBanner(bannerBitmap);
			}
		};
	}
	
	private void updateBanner(Bitmap bannerBitmap) {
		ImageView banner = (ImageView) findViewById(R.id.banner);
		banner.setImageBitmap(bannerBitmap);
	}

	@Override
	public void onShowMoreContentInitializing(int contentId, View content) {
		// mPromotion is set only when requiresInit is false, so the text is filled only in that
		// case.
		if (!requiresInit) {
			TextView description = (TextView) content;
			String descriptionText = mPromotion.getDescription();
			// The regex \n matches newline characters, so "a\nb" becomes "a<br/>b" before
			// linkifyContent renders it; a null description is passed on as null.
			if (descriptionText != null)
				descriptionText = descriptionText.replaceAll("\\n", "<br/>");
			linkifyContent(description, descriptionText);
		}
	}
	
}
