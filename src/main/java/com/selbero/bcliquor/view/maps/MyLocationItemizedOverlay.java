/*
 * Item overlay for the user's own position, using the pin_me marker and a balloon from the
 * my-location layout.
 */
package com.selbero.bcliquor.view.maps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.selbero.bcliquor.R;

public class MyLocationItemizedOverlay extends CustomMapItemizedOverlay {
	
	public MyLocationItemizedOverlay(Context context, MapView mapView, OnOverlayItemClickListener listener) {
		super(context, context.getResources().getDrawable(R.drawable.pin_me), mapView, listener);
	}
	
	@Override
	protected View createBalloonView(OverlayItem item) {
		// Inflated with the map view as parent for layout params but not attached, because
		// showBalloon adds it itself.
		return LayoutInflater.from(mContext).inflate(R.layout.store_map_pin_balloon_my_location, mMapView, false);
	}
}
