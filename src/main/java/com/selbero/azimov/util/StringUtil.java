package com.selbero.azimov.util;

import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;

public class StringUtil {

	/**
	 * Helper method to get the url from the string
	 * @param string to find the url in
	 * @return URL string found, or null if the string has no URL
	 */
	public static String getUrl(String string) {
		// Returns the first URL found in the string.
		return getUrl(string, 0);
	}

	/**
	 * Helper method to get the url of the n:th url found in the string
	 * @param string to find the url in
	 * @param index n:th index of url
	 * @return URL string found, or null if the string has no URL
	 */
	public static String getUrl(String string, int index) {
		String urls[] = getUrls(string);
		// index must be below the number of URLs found.
		return urls != null ? urls[index] : null;
	}

	/**
	 * Get all URLs (in order) found in the input string
	 * @param s string to find URLs in
	 * @return array of URL strings found, or null if there are none
	 */
	public static String[] getUrls(String s) {
		String urls[] = null;

		if (s != null) {
			SpannableString spannableString = new SpannableString(s);
			Linkify.addLinks(spannableString, Linkify.WEB_URLS);
			URLSpan[] spans = spannableString.getSpans(0, spannableString.length(), URLSpan.class);
			int numSpans = spans.length;

			// Gives null rather than an empty array when nothing matches.
			if (numSpans != 0) {
				urls = new String[numSpans];

				for (int i = 0; i < numSpans; i++) {
					urls[i] = spans[i].getURL();
				}
			}
		}

		return urls;
	}
}
