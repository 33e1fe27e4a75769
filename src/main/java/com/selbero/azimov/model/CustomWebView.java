/*
 * A WebView subclass that, when its public backEnabled flag is set, uses BACK to go to the
 * previous page; otherwise the key gets WebView's normal handling.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * A {@link WebView} whose BACK key can step back through the page history.
 */
public class CustomWebView extends WebView {

	/**
	 * When true, BACK goes back in the history while there is a page to go back to; otherwise
	 * BACK is left to the activity.
	 */
	public boolean backEnabled;

	public CustomWebView(Context context, AttributeSet attrs) {
		// This is the only constructor, so the view must be created from an XML layout.
		super(context, attrs);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && backEnabled && canGoBack()) {
			goBack();
			// Returning true marks the key as handled, so it does not reach the activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
