/*
 * Keeps map markers in a list that the ItemizedOverlay base class reads through size and
 * createItem. addOverlay appends an item and then calls populate so the base class reads the list
 * again. The class is abstract, so a concrete subclass is what gets created.
 */
package com.selbero.azimov.view.maps;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * An {@link ItemizedOverlay} backed by a list of {@link OverlayItem}s. Items without a marker of
 * their own are drawn with the default marker, bound so its bottom centre sits on the point.
 */
public abstract class MapItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	protected ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	public MapItemizedOverlay(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
	}

	/**
	 * Adds the item and populates the overlay, so the item is shown.
	 */
	public void addOverlay(OverlayItem item) {
		mOverlays.add(item);
		// populate must follow every change to mOverlays; without it the base class does not read
		// size and createItem again, and the new item stays hidden.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}
