/*
 * Downloads a JSON promotions feed through HttpQueue and parses it into mPromotionsArray, falling
 * back to the feed text last saved in Prefs when the download fails. It then adds one list item
 * per promotion. Items are added one at a time: each promotion's image-loaded callback posts its
 * item to the UI thread and starts loading the next, and promotions without an image URL are
 * skipped. The loader view is hidden when the first item appears, and tapping an item logs a click
 * and opens PromotionDetails_Activity with that promotion.
 */
package com.selbero.bcliquor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.StringDownloader;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.bcliquor.model.Promotion;
import com.selbero.bcliquor.model.Promotions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Promotions_Activity extends BCLiquor_Activity {

	/**
	 * Appended to the server_root string to form the default feed URL when
	 * CONFIG_promotions_feed_url has no value.
	 */
	private static final String DEFAULT_PROMOTIONS_FEED_URL_SUBPATH = "app/promotion_by_sku";
	private static final String PREF_KEY_PROMOTIONS_FEED_DATA = "promotionsFeedData";
	
	private ArrayList<Promotion> mPromotionsArray = new ArrayList<Promotion>();
	/**
	 * Index of the next promotion to load; it moves forward before each image load starts.
	 */
	private int mPromotionIndex = 0;
	private View mLoader;
	private ViewGroup mPromotions;
	private Object mThreadSyncLock;
	
	@Subscribe
	public void finish(Azimov_Activity.FinishActivity activity) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promotions);
		// The lock is created before any download is queued, so addPromotion can always
		// synchronize on it.
		mThreadSyncLock = new Object();
		if (!requiresInit) {
			initializeLoader();
			initializePromotions();
		}
	}
	
	private void initializeLoader() {
		mLoader = findViewById(R.id.loader);
	}
	
	private void initializePromotions() {
		mPromotions = (ViewGroup) findViewById(R.id.content);
		String promotionsFeedUrl = Settings.getString("CONFIG_promotions_feed_url", getString(R.string.server_root) + DEFAULT_PROMOTIONS_FEED_URL_SUBPATH);
		// The feed request is sent with no parameters.
		String promotionsFeedUrlParams = "";
		HttpQueue.addLoadTask(getPromotionsStringDownloader(promotionsFeedUrl, promotionsFeedUrlParams));
	}
	
	@Override
	protected String getHeaderTitle() {
		return Settings.getString("SEMANTICS_header_title_products");
	}
	
	private int getPromotionSerialInt(Promotion promotion) {
		int serial = 0;
		try {
			// A serial that is not a number, or null, gives 0, e.g. "42" gives 42 and "abc" gives
			// 0.
			serial = Integer.parseInt(promotion.getSerial());
		}
		catch (NumberFormatException exception) {
			exception.printStackTrace();
		}
		return serial;
	}
	
	private StringDownloader getPromotionsStringDownloader(String url, String urlParams) {
		StringDownloader stringDownloader = new StringDownloader(url, urlParams) {
			@Override
			protected void onFinish(boolean success) {
				// A failed download passes null, which makes loadPromotionsFeed use the stored
				// feed text.
				loadPromotionsFeed(success ? result() : null);
			}
		};
		stringDownloader.setConnectTimeout(Settings.getInt("CONFIG_feed_timeout_connect", 0));
		stringDownloader.setReadTimeout(Settings.getInt("CONFIG_feed_timeout_read", 0));
		return stringDownloader;
	}
	
	private OnClickListener getOnOverlayClickListener(final Promotion promotion) {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (registerClickable(v)) {
					String analyticsEventLabel = promotion.getName();
					int analyticsEventValue = getPromotionSerialInt(promotion);
					AnalyticsUtils.getInstance(Promotions_Activity.this).trackEvent("Click", "Button", analyticsEventLabel, analyticsEventValue);
					Intent i = new Intent(Promotions_Activity.this, PromotionDetails_Activity.class);
					i.putExtra(PromotionDetails_Activity.DATA_KEY_PROMOTION, promotion);
					startActivity(i);
				}
			}
		};
	}
	
	private void loadPromotionsFeed(String promotionsFeedData) {
		// Fresh feed text takes priority over the stored copy; if both are null nothing is shown
		// and the loader stays visible.
		String promotionsData = promotionsFeedData != null ? promotionsFeedData : Prefs.getInstance(this).get(PREF_KEY_PROMOTIONS_FEED_DATA, null);
		// The feed's text is kept for when a later download fails.
		if (promotionsFeedData != null)
			Prefs.getInstance(this).put(PREF_KEY_PROMOTIONS_FEED_DATA, promotionsFeedData);
		if (promotionsData != null) {
			try {
				JSONObject promotionsDataJSON = new JSONObject(promotionsData);
				Promotions promotions = new Promotions(promotionsDataJSON);
				int count = promotions.getPromotionCount();
				// Parsed promotions are appended to mPromotionsArray in feed order.
				for (int i = 0; i < count; i++)
					mPromotionsArray.add(promotions.getPromotion(i));
				loadPromotions();
			}
			catch (JSONException exception) {
				exception.printStackTrace();
			}
		}
	}
	
	private void loadPromotions() {
		if (mPromotionsArray.size() > 0) {
			// Restarts the chain at the first promotion.
			mPromotionIndex = 0;
			loadNextPromotion();
		}
	}
	
	// promotions are loaded one after another; each finished image load triggers the next
	private void loadNextPromotion() {
		Promotion promotion;
		try {
			// Past the end, get throws IndexOutOfBoundsException, which is caught and turned into
			// null; this ends the chain.
			promotion = mPromotionsArray.get(mPromotionIndex);
		}
		catch (Exception exception) {
			promotion = null;
		}
		if (promotion != null) {
			// The index is advanced before the load starts, so the callback's loadNextPromotion
			// call picks up the following promotion.
			mPromotionIndex++;
			addPromotion(promotion, 0);
		}
	}
	
	private void addPromotion(final Promotion promotion, final int tries) {
		String imageUrl = promotion.getOriginalImageUrl();
		if (!TextUtils.isEmpty(imageUrl)) {
			// The returned bitmap is ignored; the item is added only from the callback.
			ImageUtil.loadBitmapFromUrl(imageUrl, HttpQueue.PRIORITY_RESOURCE, new FileCache.Listener() {
				@Override
				public void resourceLoaded(String imageUrl) {
					Bitmap promotionImage = ImageUtil.loadBitmapFromUrl(imageUrl, HttpQueue.PRIORITY_RESOURCE, null);
					addPromotion(promotionImage, promotion, tries);
					// The next load is requested right after the add is posted, so items are
					// posted in feed order.
					loadNextPromotion();
				}
			});
		}
		else {
			loadNextPromotion();
		}
	}
	
	private void addPromotion(final Bitmap promotionImage, final Promotion promotion, final int tries) {
		// View changes must run on the UI thread, and resourceLoaded is not guaranteed to run
		// there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				addPromotion(promotionImage, promotion);
			}
		});
	}
	
	private void addPromotion(Bitmap promotionImage, Promotion promotion) {
		// Adding is done under mThreadSyncLock, so the loader check and the addView happen as one
		// step.
		synchronized (mThreadSyncLock) {
			if ((mLoader.getVisibility() == View.VISIBLE))
				mLoader.setVisibility(View.GONE);
			// Inflated without attaching so it gets layout params from mPromotions, then added
			// explicitly at the end of the list.
			final View item = getLayoutInflater().inflate(R.layout.promotion_list_item, mPromotions, false); {
				ImageView image = (ImageView) item.findViewById(R.id.image);
				image.setImageBitmap(promotionImage);
			}
			View overlay = item.findViewById(R.id.overlay);
			overlay.setOnClickListener(getOnOverlayClickListener(promotion));
			mPromotions.addView(item);
		}
	}
	
}
