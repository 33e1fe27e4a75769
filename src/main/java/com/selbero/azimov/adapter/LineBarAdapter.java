/*
 * Shows a list of LineBarItem entries as LineButton rows, reusing a recycled view only when it is
 * already a LineButton. setItems replaces the whole list and then tells the list view to redraw,
 * and getView fills each row's text, link, distance and icon from its item. The icon comes from
 * the item's iconRes, then the adapter-wide default, and an iconUrl, when present, is passed to
 * ImageUtil on top of that. LineBarItem is Parcelable, but only iconUrl, title, subtitle and link
 * go through the parcel, so iconRes, distance and extras are lost on that path.
 */
package com.selbero.azimov.adapter;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.view.LineButton;

import java.util.ArrayList;
import java.util.List;

public class LineBarAdapter extends BaseAdapter {

	private ArrayList<LineBarItem> mLineBarItems;
	protected int mDefaultIconRes = 0;

	public LineBarAdapter() {
		mLineBarItems = new ArrayList<LineBarItem>();
	}

	public Object getItem(int position) {
		return mLineBarItems.get(position);
	}

	/**
	 * LineBarItem does not override hashCode, so the id is the object's identity hash;
	 * equal-looking items get different ids.
	 */
	public long getItemId(int position) {
		Object item = getItem(position);
		return item == null ? 0 : item.hashCode();
	}

	protected void setDefaultIconRes(int ResId) {
		mDefaultIconRes = ResId;
	}

	/**
	 * Returns the live internal list, so edits made through it skip notifyDataSetChanged.
	 */
	public List<LineBarItem> getItems() {
		return mLineBarItems;
	}

	public int getCount() {
		return mLineBarItems.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LineButton lb;
		if (!(convertView instanceof LineButton)) {
			lb = new LineButton(parent.getContext());
		} else {
			lb = (LineButton) convertView;
		}

		// Position and item are stored on the row under tag keys so code holding only the view can
		// recover them.
		lb.setTag(R.id.tag_view_position, position);

		ImageView icon = lb.getIconView();

		LineBarItem item = (LineBarItem) getItem(position);
		lb.setTag(R.id.tag_linebaritem, item);

		// items
		lb.setTitle(item.title);
		lb.setSubTitle(item.subtitle);
		lb.setLink(item.link);

		// Icon precedence is item iconRes, then mDefaultIconRes, then no icon. A value of 0 or
		// less means "not set". A recycled row may come with its icon hidden, so it is shown first.
		icon.setVisibility(View.VISIBLE);
		if (item.iconRes > 0) {
			icon.setImageResource(item.iconRes);
		} else if (mDefaultIconRes > 0) {
			icon.setImageResource(mDefaultIconRes);
		} else {
			icon.setImageBitmap(null);
			lb.hideIcon();
		}

		if (!TextUtils.isEmpty(item.iconUrl)) {
			ImageUtil.populateImageView(icon, item.iconUrl);
		}
		lb.setDistance(item.distance);
		// Called for every row, so no row from this adapter ever shows the favorite marker,
		// recycled or not.
		lb.hideFavorite();
		return lb;
	}

	/**
	 * Copies the given items into the adapter's own list, so later changes to the argument do not
	 * reach the adapter.
	 */
	public void setItems(List<LineBarItem> items) {
		mLineBarItems.clear();
		mLineBarItems.addAll(items);
		notifyDataSetChanged();
	}

	public static class LineBarItem implements Parcelable {
		public Bundle extras;
		public String distance;

		public String link;
		public String iconUrl;
		public int iconRes;

		public String title;
		public String subtitle;

		public LineBarItem(String aTitle, String aSubtitle, String aIconUrl, String aLink) {
			title = aTitle;
			subtitle = aSubtitle;
			iconUrl = aIconUrl;
			link = aLink;
		}
		
		public LineBarItem(String aTitle, String aSubtitle, int icon, String aLink) {
			title = aTitle;
			subtitle = aSubtitle;
			iconRes = icon;
			link = aLink;
		}

		public LineBarItem() {
		}

		/**
		 * Reads must follow the write order in writeToParcel: iconUrl, title, subtitle, link.
		 */
		public LineBarItem(Parcel parcel) {

			iconUrl = parcel.readString();
			title = parcel.readString();
			subtitle = parcel.readString();
			link = parcel.readString();

		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel parcel, int flag) {

			parcel.writeString(iconUrl);
			parcel.writeString(title);
			parcel.writeString(subtitle);
			parcel.writeString(link);

		}

		public static final Parcelable.Creator<LineBarItem> CREATOR = new Parcelable.Creator<LineBarItem>() {
			public LineBarItem createFromParcel(Parcel in) {
				return new LineBarItem(in);
			}

			public LineBarItem[] newArray(int size) {
				return new LineBarItem[size];
			}
		};
	}

}
