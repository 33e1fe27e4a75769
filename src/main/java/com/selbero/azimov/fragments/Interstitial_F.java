/*
 * Shows an interstitial image and, on tap, opens a configured link. The bitmap is either passed to
 * the constructor or resolved on resume through getInterstitialBitmap, which prefers a remote
 * image sized for the screen and falls back to a bitmap stored in Settings. onPause clears the
 * view and recycles the bitmap, so each resume after a pause loads the image again.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.Util;

public class Interstitial_F extends Azimov_F {

	private static final String TAG = Interstitial_F.class.getSimpleName();
	private ImageView interstitial;
	private Bitmap mBitmap;
	
	/**
	 * The no-argument form leaves mBitmap null, so the image is loaded in onResume.
	 */
	public Interstitial_F() {
	}

	/**
	 * A bitmap given here serves only the first display, because onPause recycles it and sets the
	 * field to null.
	 */
	public Interstitial_F(Bitmap bmp) {
		this.mBitmap = bmp;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_interstitial, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The view is looked up here, and onActivityCreated runs before onResume, so
		// displayInterstitial always finds it set.
		interstitial = (ImageView) getView().findViewById(R.id.interstitial_image);
	}

	/**
	 * By design, gets the best bitmap that fits in terms of quality and size. If remote file is
	 * available, will try to download it from the network to get a bitmap.
	 * 
	 * @param activity calling activity
	 * @return null if activity is null or activity is finishing
	 */
	public static Bitmap getInterstitialBitmap(Activity activity) {
		
		Bitmap bitmap = null;
		
		if (activity != null && !activity.isFinishing()) {

			String info_interstitial_picture_url = Settings.getString("info_interstitial_picture_url", null);

			// A missing or empty URL skips the network and goes straight to the stored bitmap.
			if (!TextUtils.isEmpty(info_interstitial_picture_url)) {

				info_interstitial_picture_url = ImageUtil.getOptimizedBitmapUrl(info_interstitial_picture_url,
						ImageUtil.getScreenSize(activity));

				bitmap = ImageUtil.loadBitmapFromUrl(info_interstitial_picture_url,
						HttpQueue.PRIORITY_RESOURCE, null);
			}

			// The fallback also runs when a URL was set but loading gave null. A Throwable from
			// Settings is only logged, and null is returned.
			if (bitmap == null) {
				try {
					bitmap = Settings.getBitmap("info_interstitial_picture");
				} catch (Throwable e) {
					Logger.e(TAG + ".getInterstitialBitmap()", e);
				}
			}
		}

		return bitmap;
	}
	
	private void displayInterstitial() {

		if (mBitmap == null) {
			mBitmap = getInterstitialBitmap(getActivity());
		}
		
		if (mBitmap != null) {
			AnalyticsUtils.getInstance(getActivity()).trackEvent("advertising", "interstitial viewed",
					Settings.getString("info_interstitial_picture_url", null), 0);

			interstitial.setImageBitmap(mBitmap);

			interstitial.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {

					// The video link is preferred over the picture link. If both are empty, the
					// click is still tracked but nothing opens.
					String link = Settings.getString("INFO_interstitial_picture_video");

					if (TextUtils.isEmpty(link)) {
						link = Settings.getString("INFO_interstitial_picture_link");
					}

					AnalyticsUtils.getInstance(getActivity()).trackEvent("advertising", "interstitial clicked", link, 0);

					if (!TextUtils.isEmpty(link)) {
						Util.browser_intent(getActivity(), link, getActivity().getString(R.string.open_in_browser_question));
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		displayInterstitial();
	}

	@Override
	public void onPause() {

		super.onPause();

		// The view is detached before the bitmap is recycled so it never draws a recycled bitmap.
		interstitial.setImageBitmap(null); 
		
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
