/*
 * Hosts a web view fragment, with an optional footer tab bar below it. On first creation it passes
 * all intent extras to the fragment as arguments. It picks the Twitter variant when the URL extra
 * contains "twitter.com". Without a URL extra, it uses a URL from resources or Settings. The
 * footer is added only when the base class enables footer tabs and the intent does not ask to hide
 * it. The fragment's progress callbacks then show or hide the activity indicator.
 */
package com.selbero.azimov;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.selbero.azimov.fragments.FooterTabbar_F;
import com.selbero.azimov.fragments.WebViewTwitter_F;
import com.selbero.azimov.fragments.WebView_F;

/**
 * Activity to display a WebView_F, optionally with the footer tab bar.
 */
public class WebInfo_Activity extends Azimov_Activity implements WebView_F.OnProgressChangedListener {

	/**
	 * Extra to determine if we're to show the footer or not.
	 */
	public static final String EXTRA_HIDEFOOTER = "com.selbero.azimov.WebInfo_Activity.EXTRA_HIDEFOOTER";
	

	
	protected void onCreate(Bundle savedState){
		super.onCreate(savedState);
		
		// While the base class reports that init is required, no layout or fragments are set up
		// here.
		if(!super.requiresInit){
	        	setContentView(R.layout.fragments_activity);

			// Fragments are added only on first creation; after recreation the fragment manager
			// restores them, and adding them again would duplicate them.
			if (savedState == null) {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();


				// Twitter URLs get the twitter web view fragment.
				WebView_F webview_f = new WebView_F();				
				Bundle webviewArgs = null;
				boolean hideFooter = false;	                	
                	
                if (getIntent() != null){
                	Bundle extras = getIntent().getExtras();
                	if (extras != null){
                		// The whole extras bundle becomes the fragment's arguments, so the
                		// hide-footer flag and any other extras go with it.
                		webviewArgs = extras;
                		if (extras.containsKey(EXTRA_HIDEFOOTER)){
                			hideFooter = extras.getBoolean(EXTRA_HIDEFOOTER);
                		}
                	}
                }
                
                if (webviewArgs == null){
                	webviewArgs = new Bundle();
                }
                String url = null;                
                if (webviewArgs.containsKey("com.selbero.azimov.fragments.WebView_F.EXTRA_URL")){
                	url = getIntent().getExtras().getString("com.selbero.azimov.fragments.WebView_F.EXTRA_URL");
                	// Plain substring match, so any URL with "twitter.com" anywhere in it,
                	// including in a query string, gets the Twitter fragment.
                	if (url.contains("twitter.com")){
						webview_f = new WebViewTwitter_F();
            	    }//end if
                }//end if
                // The fallback URL is written into the arguments so the fragment always finds the
                // URL key, though the value may still be null if every source is empty.
                if (url == null){
    				url = getUrl();
    				webviewArgs.putString("com.selbero.azimov.fragments.WebView_F.EXTRA_URL", url);
                }//end if
                webview_f.setArguments(webviewArgs);
                	
	        	ft.add(R.id.layout, webview_f);

		       	if (mUseFooterTabs && !hideFooter) {
					
		        	FooterTabbar_F mFooterTabbar_f = new FooterTabbar_F(); // footer nav bar fragment 
		        	// The footer gets the raw intent extras, which are null when the intent has
		        	// none.
		        	Bundle args = getIntent().getExtras();
		        	mFooterTabbar_f.setArguments(args);
		        	ft.add(R.id.layout_footer_tabbar, mFooterTabbar_f);
		        }
				ft.commit();
			}
		}
	}

	@Override
	protected boolean hasProgressIndicator() {
		return true;
	}
	
	/**
	 * Tries three sources in order: the resource string, then the "info_info_website_url" setting,
	 * then "INFO_webvc_website_url". TextUtils.isEmpty counts both null and "" as missing.
	 */
	protected String getUrl(){
		// Set to website URL specified in strings.xml
		String url = this.getResources().getString(R.string.web_info_url);
		
		if (TextUtils.isEmpty(url)) {
			url = Settings.getString("info_info_website_url");
		}
		
		// Get the URL from the back end
		if (TextUtils.isEmpty(url)) {
			url = Settings.getString("INFO_webvc_website_url");
		}
		return url;                	
    }//end method


	
	@Override
	public void onProgressChanged(int newProgress) {
		// Any progress below 100 keeps the indicator visible; exactly 100 hides it.
		if(newProgress < 100){
			showActivityIndicator();
		}else{
			hideActivityIndicator();
		}
		
	}
}
