/*
 * Hosts an embedded WebView that, once the activity is created, loads either a URL (as GET, or as
 * POST when post data is given) or an HTML string taken from the fragment arguments. The host
 * activity must implement OnProgressChangedListener, because onAttach casts it. That listener
 * receives page-load progress, and 0 and 100 around PDF opening. CustomWebViewClient routes tapped
 * links: a scheme matching a string resource goes to Util.intent_actionView, a URL ending in .pdf
 * goes to Util.openPdf, and anything else loads in the same view. prepareNewUrl stops and clears
 * the view before each load.
 */
package com.selbero.azimov.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.GenericListener;
import com.selbero.azimov.model.CustomWebView;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Util;

import org.apache.http.util.EncodingUtils;

/**
 * Loads a web page in embedded WebView.
 */

public class WebView_F extends Azimov_F {

	public static final String TAG = "WebView_F";

	/**
	 * Argument keys. If both EXTRA_URL and EXTRA_HTML_STRING are non-empty, the URL wins, because
	 * onActivityCreated checks it first. EXTRA_CANGOBACK and EXTRA_POSTDATA are read only on the
	 * URL path.
	 */
	public static final String EXTRA_URL = "com.selbero.azimov.fragments.WebView_F.EXTRA_URL";
	public static final String EXTRA_HTML_STRING = "com.selbero.azimov.fragments.WebView_F.EXTRA_HTML_STRING";
	public static final String EXTRA_CANGOBACK = "com.selbero.azimov.fragments.WebView_F.EXTRA_CANGOBACK";
	public static final String EXTRA_POSTDATA = "com.selbero.azimov.fragments.WebView_F.EXTRA_POSTDATA";

	// - - - - - - - - - VARIABLES - - - - - - - - -

	private String currentBaseUrl;

	/**
	 * Set in onAttach. The chrome client and the PDF callbacks call it without a null check, so
	 * they rely on the fragment being attached.
	 */
	private OnProgressChangedListener mListenerProgress;

	/**
	 * Stays null until onActivityCreated runs, so cleanWebview and prepareNewUrl must not be
	 * called before then.
	 */
	protected CustomWebView mWebView;

	// - - - - - - - - - BASE OVERRIDES - - - - - - - - -

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// The layout must contain R.id.webview as a CustomWebView, because onActivityCreated casts
		// it to that type.
		return inflater.inflate(R.layout.fragment_webview, container, false);
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mWebView = (CustomWebView) getView().findViewById(R.id.webview);
		mWebView.setWebViewClient(new CustomWebViewClient());
		mWebView.setWebChromeClient(new CustomWebChromeClient());

		Bundle args = getArguments();

		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// Wide viewport together with overview mode makes pages open zoomed out to fit the screen
		// width.
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);

		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.setHorizontalScrollBarEnabled(true);
		mWebView.setVerticalScrollBarEnabled(true);

		// Requests focus on each down or up touch so that page inputs can take focus. Returning
		// false still lets the WebView handle the event itself.
		mWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}

						break;
				}
				return false;
			}
		});

		// Downloads
		mWebView.setDownloadListener(new DownloadListener() {

			// Downloads are only logged, with their URL and mimetype; no transfer is started here.
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				Log.d(TAG, "url: " + url + "\nmimetype: " + mimetype);
			}
		});

		// Used only when the URL key is present and non-empty. Otherwise the HTML string is tried,
		// and with neither present nothing is loaded.
		if (args != null
				&& args.containsKey(WebView_F.EXTRA_URL)
				&& !TextUtils.isEmpty(args
						.getString(WebView_F.EXTRA_URL))) {
			String postData = null;
			String url = args.getString(WebView_F.EXTRA_URL);

			AnalyticsUtils.getInstance(getActivity()).trackEvent(
					"Embedded Web page", "sendToBrowser", url, 0);

			if (args.containsKey(EXTRA_CANGOBACK)) {
				// Copied into the view's backEnabled field only when the key is present; otherwise
				// CustomWebView keeps its own default.
				mWebView.backEnabled = args.getBoolean(EXTRA_CANGOBACK);
			}

			if (args.containsKey(EXTRA_POSTDATA)) {
				postData = args.getString(EXTRA_POSTDATA);
			}

			prepareNewUrl(url, postData);
		} else if (args != null
				&& args.containsKey(EXTRA_HTML_STRING)
				&& !TextUtils
						.isEmpty(args
								.getString(WebView_F.EXTRA_HTML_STRING))) {
			// Loads the argument string directly as text/html, with no base URL.
			mWebView.loadData(
					args.getString(WebView_F.EXTRA_HTML_STRING),
					"text/html", null);
		}
	}

	/**
	 * Called by prepareNewUrl before every load, so the previous page's content and history are
	 * dropped first.
	 */
	public void cleanWebview() {
		mWebView.stopLoading();
		mWebView.clearView();
		mWebView.clearHistory();
	}

	// - - - - - - - - - HELPERS - - - - - - - - -

	public void prepareNewUrl(String baseUrl, String postData) {
		currentBaseUrl = baseUrl;

		cleanWebview();

		// Null or empty post data gives a plain GET; any other value is sent as the POST body
		// through postUrl.
		if ((postData == null) || (postData.length() == 0)) {
			mWebView.loadUrl(baseUrl);
		} else {
			byte[] postdata = EncodingUtils.getBytes(postData, "BASE64");
			mWebView.postUrl(baseUrl, postdata);
		}
	}

	// - - - - - - - - - LISTENERS & CALLBACKS - - - - - - - - -

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here at attach time, with a
			// message naming the activity.
			mListenerProgress = (OnProgressChangedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnProgressChangedListener");
		}
	}

	/**
	 * Container Activity must implement this interface
	 */
	public interface OnProgressChangedListener {
		/**
		 * Receives values from 0 to 100, either from the WebView or from the PDF callbacks.
		 */
		public void onProgressChanged(int progress);
	}

	private class CustomWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			mListenerProgress.onProgressChanged(newProgress);
		}
	}

	protected class CustomWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			Uri uri = Uri.parse(url);

			// The link's scheme is compared with the R.string.pid resource; matching links are
			// handed to Util.intent_actionView with the chooser title "Open link".
			if (uri.getScheme().equals(getString(R.string.pid))) {

				Util.intent_actionView(getActivity(), url,
						"Open link");

			} else if (url.endsWith(".pdf")) {

				// The suffix check is case-sensitive. The host's progress is set to 0 at the start
				// and to 100 on either success or failure, so its loader spans the PDF opening.
				Util.openPdf(getActivity(), url, new GenericListener() {

					@Override
					public void onStarted() {
						// Start the loader
						mListenerProgress.onProgressChanged(0);
					}

					@Override
					public void onSuccess(Object data) {
						// Finish the loader
						mListenerProgress.onProgressChanged(100);

					}

					@Override
					public void onFailure(Object data) {
						// Finish the loader
						mListenerProgress.onProgressChanged(100);
					}
				});

			} else {
				view.loadUrl(url);
			}

			// Returning true in every branch stops the WebView's own navigation, which is why the
			// last branch calls loadUrl explicitly.
			return true;
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);

		}
	}

}
