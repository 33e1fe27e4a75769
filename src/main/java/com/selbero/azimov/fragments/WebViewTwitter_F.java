package com.selbero.azimov.fragments;

/**
 * The {@link WebView_F} that {@link com.selbero.azimov.WebInfo_Activity} uses for twitter.com
 * pages. It shows them as any other page.
 */
public class WebViewTwitter_F extends WebView_F {
}
