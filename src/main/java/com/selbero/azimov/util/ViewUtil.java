/*
 * Builds list and menu row views by inflating layout resources and filling them in. Each
 * makeContextActionItem and makeListHeaderItem overload supplies defaults and delegates to the
 * most complete one. The class also makes spacer and separator rows, snapshots a view into a
 * bitmap, and parses hex color strings.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;

public class ViewUtil
{

	public static View makeContextActionItem(LayoutInflater inflater, int iconResId, int labelResId,
	        View.OnClickListener listener)
	{
		return makeContextActionItem(inflater, iconResId, labelResId, listener, true);
	}

	/**
	 * Resolves the label from its resource id through the inflater's context.
	 */
	public static View makeContextActionItem(LayoutInflater inflater, int iconResId, int labelResId,
	        View.OnClickListener listener, boolean showIcon)
	{
		Context context = inflater.getContext();
		return makeContextActionItem(inflater, iconResId, context.getString(labelResId), listener, showIcon);
	}

	public static View makeContextActionItem(LayoutInflater inflater, int iconResId, String label,
	        View.OnClickListener listener, boolean showIcon)
	{
		// Defaults to the R.layout.row_1line layout.
		return makeContextActionItem(inflater, R.layout.row_1line, iconResId, label, listener, showIcon);
	}

	/**
	 * The layout must contain an ImageView with id thumbnail and a TextView with id title; both
	 * are used without null checks.
	 */
	public static View makeContextActionItem(LayoutInflater inflater, int layoutRes, int iconResId, String label,
	        View.OnClickListener listener, boolean showIcon)
	{
		View layout = inflater.inflate(layoutRes, null, false);

		ImageView icon = (ImageView) layout.findViewById(R.id.thumbnail);
		icon.setImageResource(iconResId);
		icon.setVisibility(View.VISIBLE);

		TextView labelTv = (TextView) layout.findViewById(R.id.title);
		// GONE removes the icon from the layout entirely. The label's left padding becomes the
		// icon's left padding plus 5 dp so the text does not sit against the edge.
		if (!showIcon)
		{
			icon.setVisibility(View.GONE);
			labelTv.setPadding(icon.getPaddingLeft() + Util.dpToPixel(inflater.getContext(), 5),
			        labelTv.getPaddingTop(), labelTv.getPaddingRight(), labelTv.getPaddingBottom());
		}

		labelTv.setText(label);

		// With a null listener, no click handler is set on the row.
		if (listener != null)
		{
			layout.setOnClickListener(listener);
		}

		return layout;
	}

	/**
	 * @param context
	 * @param title
	 * @param textColor
	 *            a color in #RRGGBB format
	 * @param backgroundColor
	 *            a color in #RRGGBB or #AARRGGBB format
	 * @return
	 */
	public static View makeListHeaderItem(Context context, String title, String textColor, String backgroundColor, float fontSizePx)
	{
		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(R.layout.listitem_header, null, false);
		TextView titleTv = (TextView) view.findViewById(R.id.title);
		titleTv.setText(title);
		// A null color is skipped. An unparseable color is logged instead of thrown, so the
		// layout's default color stays.
		if (textColor != null)
		{
			try
			{
				titleTv.setTextColor(Color.parseColor(textColor));
			}
			catch (IllegalArgumentException e)
			{
				Logger.e("ViewUtil.makeListHeaderItem().textColor", textColor);
			}
		}

		if (backgroundColor != null)
		{
			try
			{
				titleTv.setBackgroundColor(Color.parseColor(backgroundColor));
			}
			catch (IllegalArgumentException e)
			{
				Logger.e("ViewUtil.makeListHeaderItem().backgroundColor", backgroundColor);
			}
		}

		if (fontSizePx > 0)
		{
			// The value is taken as pixels. A value of 0 or less keeps the layout size.
			titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx);
		}

		return view;
	}

	public static View makeListHeaderItem(Context context, int titleRes, String textColorHex, String backgroundColorHex)
	{
		// Passing 0 as the font size keeps the size defined in the layout.
		return makeListHeaderItem(context, context.getString(titleRes), textColorHex, backgroundColorHex, 0);
	}

	public static View makeListSeparatorItem(Context context)
	{
		// The default color comes from the R.color.divider_line resource.
		return makeListSeparatorItem(context, context.getResources().getColor(R.color.divider_line));
	}

	public static View makeListSeparatorItem(Context context, int separatorColor)
	{
		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(R.layout.listitem_separator, null, false);
		View separator = view.findViewById(R.id.separator);
		separator.setBackgroundColor(separatorColor);
		return view;
	}

	/**
	 * Creates an empty "padding" list view item with a height expressed in DP
	 * units.
	 * 
	 * @param context
	 * @param heightDp
	 * @return
	 */
	public static View makeEmptyListViewItemDp(Context context, int heightDp)
	{
		// AbsListView.LayoutParams lets the view be returned as a list row. The height is
		// converted with dpToPixel, so 10 dp at density 2 gives 20 px.
		View emptyItemView = new View(context);
		emptyItemView
		        .setLayoutParams(new AbsListView.LayoutParams(
		                AbsListView.LayoutParams.MATCH_PARENT, Util.dpToPixel(context, heightDp)));
		return emptyItemView;
	}

	public static Bitmap captureBitmap(View v)
	{
		if (v == null)
		{
			return null;
		}
		// Uses the measured size, so the view must already have been measured. Bitmap.createBitmap
		// throws IllegalArgumentException when either dimension is 0.
		Bitmap returnedBitmap = Bitmap.createBitmap(v.getMeasuredWidth(),
				v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		v.draw(canvas);
		return returnedBitmap;
	}

	/**
	 * Parses a hexadecimal representation of a color, 
	 * like 9FFF0AFF (where the first two digits represent the alpha channel) or 1DB0FF.
	 * @param color
	 * @return
	 */
	public static int parseHexaColor(String color)
	{
		String colStr = color;
		// Adds "#" when it is missing, so "1DB0FF" and "#1DB0FF" give the same color. An invalid
		// string makes Color.parseColor throw IllegalArgumentException, and a null color throws
		// NullPointerException.
		if (!color.startsWith("#"))
		{
			colStr = "#" + color;
		}
		Log.d("ViewUtil", "color=" + colStr);
		return Color.parseColor(colStr);
	}

}
