/*
 * Walks the feed's promotions array and builds one Promotion from each entry's inner promotion
 * object, keeping them in a list read by index.
 */
package com.selbero.bcliquor.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The promotions feed: {"promotions":[{"promotion":{...}}, ...]}, in feed order.
 */
public class Promotions {

	private ArrayList<Promotion> mPromotions = new ArrayList<Promotion>();

	/**
	 * A feed of any other shape throws JSONException.
	 */
	public Promotions(JSONObject feed) throws JSONException {
		JSONArray promotions = feed.getJSONArray("promotions");
		for (int i = 0, count = promotions.length(); i < count; i++) {
			// The exception is not caught here, so one malformed entry stops the whole feed from
			// being built.
			mPromotions.add(new Promotion(promotions.getJSONObject(i).getJSONObject("promotion")));
		}
	}

	public int getPromotionCount() {
		return mPromotions.size();
	}

	public Promotion getPromotion(int i) {
		return mPromotions.get(i);
	}
}
