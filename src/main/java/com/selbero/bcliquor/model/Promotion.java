/*
 * Reads one promotion from the inner object of a feed entry into strings and a SKU list. It writes
 * those same fields to a Parcel and reads them back from one. writeToParcel and the Parcel
 * constructor must keep the same field order, or a promotion read back from an Intent has its
 * fields mixed up. getProduct turns a stored SKU into a content database serial each time it is
 * called, so the database is not queried while parsing.
 */
package com.selbero.bcliquor.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One promotion of the promotions feed. It is Parcelable so that it can be handed to
 * PromotionDetails_Activity.
 */
public class Promotion implements Parcelable {

	/**
	 * The feed's id of the promotion, a numeric String.
	 */
	private String mSerial;

	private String mName;

	/**
	 * May hold line breaks and HTML.
	 */
	private String mDescription;

	private String mOriginalImageUrl;

	/**
	 * The SKUs of the promoted products, as the feed gives them.
	 */
	private ArrayList<String> mSkus = new ArrayList<String>();

	/**
	 * Reads the inner object of a feed entry, e.g. {"id":"3","name":"...","description":"...",
	 * "image_url":"http://...","skus":["123","456"]}.
	 */
	Promotion(JSONObject promotion) throws JSONException {
		// getString and getJSONArray throw JSONException when a key is missing, so a promotion
		// lacking any of these fields is not built.
		mSerial = promotion.getString("id");
		mName = promotion.getString("name");
		mDescription = promotion.getString("description");
		mOriginalImageUrl = promotion.getString("image_url");
		JSONArray skus = promotion.getJSONArray("skus");
		for (int i = 0, count = skus.length(); i < count; i++) {
			mSkus.add(skus.getString(i));
		}
	}

	private Promotion(Parcel in) {
		mSerial = in.readString();
		mName = in.readString();
		mDescription = in.readString();
		mOriginalImageUrl = in.readString();
		// Reads into the list made by the field initializer, which runs before this constructor
		// body; the list is written last in writeToParcel, matching this last read.
		in.readStringList(mSkus);
	}

	public String getSerial() {
		return mSerial;
	}

	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getOriginalImageUrl() {
		return mOriginalImageUrl;
	}

	public int getProductCount() {
		return mSkus.size();
	}

	/**
	 * The content database serial of the i-th promoted product, looked up from its SKU; 0 when no
	 * product has that SKU.
	 */
	public int getProduct(int i) {
		// The SKU string goes through Product.formatSkuInt before the lookup; an index outside 0
		// to getProductCount() - 1 throws IndexOutOfBoundsException.
		return Product.getProductSerialFromSku(Product.formatSkuInt(mSkus.get(i)));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mSerial);
		dest.writeString(mName);
		dest.writeString(mDescription);
		dest.writeString(mOriginalImageUrl);
		dest.writeStringList(mSkus);
	}

	/**
	 * Parcelable needs this static CREATOR so a Promotion can be rebuilt from a Parcel, e.g. when
	 * read back from Intent extras.
	 */
	public static final Parcelable.Creator<Promotion> CREATOR = new Parcelable.Creator<Promotion>() {
		@Override
		public Promotion createFromParcel(Parcel in) {
			return new Promotion(in);
		}

		@Override
		public Promotion[] newArray(int size) {
			return new Promotion[size];
		}
	};
}
