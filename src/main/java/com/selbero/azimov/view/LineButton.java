/*
 * Builds its whole row in the constructor as a horizontal LinearLayout. The row holds a fixed-size
 * icon, a vertical column of three single-line texts that takes the spare width, a distance text
 * and a star. The setters show a text only when it is non-empty, and the hide methods remove the
 * icon or the star from the layout. getIconView lets callers load the icon image themselves.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.util.Util;

/**
 * A list row built in code: an icon, a column with title, subtitle and link, then the distance
 * and a favorite star. Texts that are empty take no space.
 */
public class LineButton extends LinearLayout {

	private final ImageView mIcon;
	private final TextView mTitle;
	private final TextView mSubTitle;
	private final TextView mLink;
	private final TextView mDistance;
	private final ImageView mFavorite;

	public LineButton(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// 8 dp scaled by the screen density, e.g. 16 px at density 2.0; also used as the icon's
		// right margin and the distance's left padding.
		int padding = Util.dpToPixel(context, 8);
		setPadding(padding, padding, padding, padding);

		// A 48 dp square; CENTER_INSIDE shrinks larger images to fit but never enlarges smaller
		// ones.
		int iconSize = Util.dpToPixel(context, 48);
		mIcon = new ImageView(context);
		mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
		iconParams.rightMargin = padding;
		addView(mIcon, iconParams);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		mTitle = addText(texts, android.R.style.TextAppearance_Medium);
		mSubTitle = addText(texts, android.R.style.TextAppearance_Small);
		mLink = addText(texts, android.R.style.TextAppearance_Small);
		// Width 0 with weight 1: the column takes whatever width the icon, distance and star
		// leave, so long texts ellipsize instead of pushing those views out.
		addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		mDistance = new TextView(context);
		mDistance.setTextAppearance(context, android.R.style.TextAppearance_Small);
		mDistance.setPadding(padding, 0, 0, 0);
		addView(mDistance, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mFavorite = new ImageView(context);
		mFavorite.setImageResource(android.R.drawable.btn_star);
		// The star has no click handler here; it is only shown or hidden.
		addView(mFavorite, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Each call adds to parent in order, so the constructor's calls fix the title, subtitle, link
	 * order.
	 */
	private TextView addText(LinearLayout parent, int appearance) {
		TextView text = new TextView(getContext());
		text.setTextAppearance(getContext(), appearance);
		// One line with an END ellipsis, so a long text ends in "…" instead of wrapping.
		text.setSingleLine();
		text.setEllipsize(TextUtils.TruncateAt.END);
		parent.addView(text);
		return text;
	}

	/**
	 * Shows text, or hides the view when text is empty.
	 */
	private static void setText(TextView view, String text) {
		view.setText(text);
		// GONE rather than INVISIBLE, so an empty text takes no room; a null text counts as empty.
		view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
	}

	public ImageView getIconView() {
		return mIcon;
	}

	public void setTitle(String title) {
		setText(mTitle, title);
	}

	public void setSubTitle(String subTitle) {
		setText(mSubTitle, subTitle);
	}

	public void setLink(String link) {
		setText(mLink, link);
	}

	public void setDistance(String distance) {
		setText(mDistance, distance);
	}

	public void hideIcon() {
		// GONE frees the icon's 48 dp and its margin for the text column.
		mIcon.setVisibility(GONE);
	}

	public void hideFavorite() {
		mFavorite.setVisibility(GONE);
	}
}
