/*
 * Builds a products menu screen from six image items placed in the layout's content container,
 * each wired to a click listener that logs an analytics click event and then starts another
 * screen: promotions, a product list for one drink category type, or wine pairing. The menu is
 * built only when requiresInit is false after the layout is set. A FinishActivity event posted on
 * the Otto bus closes the screen.
 */
package com.selbero.bcliquor;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.bcliquor.model.DrinkCategory;
import com.selbero.bcliquor.model.DrinkCategory.Type;
import com.selbero.bcliquor.model.WinePairing;

import java.util.ArrayList;

public class Products_Activity extends BCLiquor_Activity {

	@Subscribe
	public void finish(Azimov_Activity.FinishActivity activity) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.products);

		// requiresInit comes from the base class; when it is true no menu items are added here.
		if (!requiresInit)
			initialize();
	}
	
	private void initialize() {
		initializeMenu();
	}
	
	private void initializeMenu() {
		// Items are appended in call order, so this sequence is the on-screen order inside the
		// content container.
		ViewGroup viewGroup = (ViewGroup) findViewById(R.id.content);
		addMenuItem(viewGroup, R.drawable.products_menu_promotions, getOnPromotionsClickListener());
		addMenuItem(viewGroup, R.drawable.products_menu_browse_wine, getOnBrowseClickListener(Type.WINE));
		addMenuItem(viewGroup, R.drawable.products_menu_browse_beer, getOnBrowseClickListener(Type.BEER));
		addMenuItem(viewGroup, R.drawable.products_menu_browse_spirits, getOnBrowseClickListener(Type.SPIRITS));
		addMenuItem(viewGroup, R.drawable.products_menu_browse_ciders_coolers, getOnBrowseClickListener(Type.CIDERS_COOLERS));
		addMenuItem(viewGroup, R.drawable.products_menu_wine_pairing, getOnWinePairingClickListener());
	}
	
	@Override
	protected String getHeaderTitle() {
		return Settings.getString("SEMANTICS_header_title_products");
	}
	
	/**
	 * categoryType is final so the anonymous listener can capture it; each browse item gets its
	 * own listener bound to one type.
	 */
	private OnClickListener getOnBrowseClickListener(final Type categoryType) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click does anything only when registerClickable(v) returns true; otherwise
				// it is ignored.
				if (registerClickable(v)) {
					// The label is the category's localized name in lower case after "Browse",
					// e.g. a name of Wine gives "Browse wine".
					String analyticsEventLabel = "Browse " + DrinkCategory.getName(Products_Activity.this, categoryType).toLowerCase();
					AnalyticsUtils.getInstance(Products_Activity.this).trackEvent("Click", "Button", analyticsEventLabel, 0);					
					Intent i = new Intent(Products_Activity.this, ProductList_Activity.class);
					// The category travels to ProductList_Activity as its numeric type id under
					// "category_type_id", not as the enum.
					i.putExtra("category_type_id", DrinkCategory.getTypeId(categoryType));
					startActivity(i);
				}
			}
		};
	}
	
	private OnClickListener getOnWinePairingClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (registerClickable(v)) {
					// Ids from WinePairing.getIdList(0) are copied into a list, but only the first
					// one is used below.
					ArrayList<Integer> serialList = new ArrayList<Integer>();
					for (Integer serial:WinePairing.getIdList(0)) {
						serialList.add(serial);
					}
					// With no ids the click does nothing: no analytics event and no navigation.
					if (!serialList.isEmpty()) {
						String analyticsEventLabel = getString(R.string.wine_pairing_title).toLowerCase();
						// Capitalizes only the first letter, e.g. "Wine Pairing" becomes "wine
						// pairing" and then "Wine pairing"; charAt(0) requires the title to be
						// non-empty.
						analyticsEventLabel = Character.toUpperCase(analyticsEventLabel.charAt(0)) + analyticsEventLabel.substring(1, analyticsEventLabel.length());
						// The first id serves both as the event value and as the "serial" extra
						// for WinePairing_Activity.
						int analyticsEventValue = serialList.get(0);
						AnalyticsUtils.getInstance(Products_Activity.this).trackEvent("Click", "Button", analyticsEventLabel, analyticsEventValue);
						Intent i = new Intent(Products_Activity.this, WinePairing_Activity.class);
						i.putExtra("serial", analyticsEventValue);
						startActivity(i);
					}
				}
			}
		};
	}
	
	private OnClickListener getOnPromotionsClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (registerClickable(v)) {
					String analyticsEventLabel = getString(R.string.promotions_title);
					int analyticsEventValue = 0;
					AnalyticsUtils.getInstance(Products_Activity.this).trackEvent("Click", "Button", analyticsEventLabel, analyticsEventValue);
					Intent i = new Intent(Products_Activity.this, Promotions_Activity.class);
					startActivity(i);
				}
			}
		};
	}
	
	/**
	 * Inflated with attachToRoot false so the item gets layout params from viewGroup, then added
	 * explicitly; the listener goes on the overlay view, which receives the taps, not on the
	 * image.
	 */
	private void addMenuItem(ViewGroup viewGroup, int imageResourceId, OnClickListener onClickListener) {
		View menuItem = LayoutInflater.from(this).inflate(R.layout.products_menu_item, viewGroup, false);
		ImageView image = (ImageView) menuItem.findViewById(R.id.image);
		image.setImageResource(imageResourceId);
		View overlay = menuItem.findViewById(R.id.overlay);
		overlay.setOnClickListener(onClickListener);
		viewGroup.addView(menuItem); 
	}
	
}
