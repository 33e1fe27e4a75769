/*
 * Base for marker overlays that can show a pop-up balloon view above each item. Subclasses supply
 * the balloon through createBalloonView; it is built on the first showBalloon, anchored
 * bottom-centre at the marker, tagged with its item, added to the map view and cached per item.
 * mBalloonViewMap holds every balloon built and mVisibleBalloonViews the ones shown, and
 * showBalloon, hideBalloon, hideAllBalloons and restoreBalloons keep view visibility in step with
 * that set. Show and hide flags can recentre the map, and marker and balloon taps both go to one
 * listener. addOverlayBatch with populateOverlayBatch adds many items with a single populate.
 */
package com.selbero.bcliquor.view.maps;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.selbero.azimov.view.maps.MapItemizedOverlay;

import java.util.HashMap;
import java.util.HashSet;

public abstract class CustomMapItemizedOverlay extends MapItemizedOverlay {
	
	public interface OnOverlayItemClickListener {
		public void onMarkerClick(OverlayItem item, ItemizedOverlay overlay);
		public void onBalloonClick(View view, OverlayItem overlayItem, ItemizedOverlay overlay);
	}
	
	/**
	 * Animation only takes effect when FLAG_AUTO_CENTER_OVERLAY is also set.
	 */
	public static final int FLAG_AUTO_CENTER_OVERLAY         = 1 << 0;
	public static final int FLAG_ANIMATE_AUTO_CENTER_OVERLAY = 1 << 1;

	protected Context mContext;
	protected MapView mMapView;
	
	private OnOverlayItemClickListener mListener;
	private HashMap<OverlayItem, View> mBalloonViewMap;
	private HashSet<OverlayItem> mVisibleBalloonViews;
	
	/**
	 * Both default to 0, so the map is not recentred unless flags are set.
	 */
	private int mShowFlags;
	private int mHideFlags;
	
	public CustomMapItemizedOverlay(Context context, Drawable defaultMarker, MapView mapView, OnOverlayItemClickListener listener) {
		super(defaultMarker, context);
		
		mContext = context;
		mMapView = mapView;
		mListener = listener;
		mBalloonViewMap = new HashMap<OverlayItem, View>();
		mVisibleBalloonViews = new HashSet<OverlayItem>();
	}
	
	@Override
	protected boolean onTap(int index) {

		if (mListener != null) {
			mListener.onMarkerClick(getItem(index), this);
		}
		
		// Always reports the tap as handled, even with no listener.
		return true;
	}
	
	/**
	 * Hook run on each item before it is added.
	 */
	protected void initializeMarker(OverlayItem item) {}
	
	private void initializeBalloonView(View balloonView, OverlayItem item) {
		
		if (balloonView == null) {
			return;
		}
		
		// Bottom-centre alignment puts the balloon's bottom edge on the marker's point.
		MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, 
				MapView.LayoutParams.WRAP_CONTENT, 
				getMarkerGeoPoint(mMapView, item),
				MapView.LayoutParams.BOTTOM_CENTER);
		
		balloonView.setLayoutParams(params);
		// The tag lets the click and pre-draw listeners and restoreBalloons get back to the item.
		balloonView.setTag(item);
		balloonView.setVisibility(View.GONE);
	}
	
	/**
	 * Converts the item's point to screen pixels and back under the map's current projection.
	 */
	protected GeoPoint getMarkerGeoPoint(MapView mapView, OverlayItem item) {
		Point point = getMarkerPoint(mapView, item);
		return getMarkerGeoPoint(mapView, point);
	}
	
	protected GeoPoint getMarkerGeoPoint(MapView mapView, Point markerPoint) {
		Projection projection = mapView.getProjection();
		return projection.fromPixels(markerPoint.x, markerPoint.y);
	}
	
	protected Point getMarkerPoint(MapView mapView, OverlayItem item) {
		Projection projection = mapView.getProjection();
		return projection.toPixels(item.getPoint(), null);
	}
	
	/**
	 * Returning null means no balloon; showBalloon then leaves the item out of the visible set.
	 */
	protected View createBalloonView(OverlayItem item) { 
		return null; 
	}
	
	private View.OnClickListener getOnBalloonClickListener() {
		return new View.OnClickListener() {
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onBalloonClick(view, (OverlayItem) view.getTag(), CustomMapItemizedOverlay.this);
				}
			}
		};
	}
	
	/**
	 * Runs once, before the next draw, when the balloon has been measured, then unregisters
	 * itself. It centres the map half a balloon above the marker: marker at y=400 with a 120 px
	 * balloon gives centre y=340, the balloon's middle.
	 */
	private ViewTreeObserver.OnPreDrawListener getBalloonOnPreDrawListener(final View view, final int showFlags) {
		return new ViewTreeObserver.OnPreDrawListener() {
			public boolean onPreDraw() {
				
				ViewTreeObserver observer = view.getViewTreeObserver(); 
				if (observer.isAlive()) {
					observer.removeOnPreDrawListener(this);	
				}
				
				OverlayItem item = (OverlayItem)view.getTag();
				Point point = getMarkerPoint(mMapView, item);
				
				point.y -= (view.getMeasuredHeight() / 2);
				
				MapController controller = mMapView.getController();
				GeoPoint center = getMarkerGeoPoint(mMapView, point);
				
				if (isEnabled(FLAG_ANIMATE_AUTO_CENTER_OVERLAY, showFlags)) {
					controller.animateTo(center);
				} else {
					controller.setCenter(center);
				}
				
				return true;
			} 
		};
	}
	
	public void setShowFlags(int flags) {
		mShowFlags = flags;
	}
	
	public void setHideFlags(int flags) {
		mHideFlags = flags;
	}
	
	/**
	 * True only when every bit of flag is set in flags.
	 */
	private boolean isEnabled(int flag, int flags) {
		return ((flag & flags) == flag);
	}
	
	@Override
	public void addOverlay(OverlayItem item) {
		initializeMarker(item);
		super.addOverlay(item);
	}
	
	/**
	 * Adds to the item list without populating; call populateOverlayBatch after the last item.
	 */
	public void addOverlayBatch(OverlayItem item) {
		initializeMarker(item);
		mOverlays.add(item);
	}
	
	public void populateOverlayBatch() {
		populate();
	}
	
	public void showBalloon(OverlayItem item) { 
		showBalloon(item, mShowFlags);
	}
	
	public void showBalloon(OverlayItem item, int showFlags) {
		
		// An already visible balloon returns early, so it is not recentred again.
		if (mVisibleBalloonViews.contains(item)) {
			return;
		}
		
		View balloonView = null;
		
		if (mBalloonViewMap.containsKey(item)) {
			balloonView = mBalloonViewMap.get(item);
		} else {
			balloonView = createBalloonView(item);
			
			if (balloonView != null) {
				initializeBalloonView(balloonView, item);
				
				if (mListener != null) {
					// The click listener is attached only if a listener was given to the
					// constructor.
					balloonView.setOnClickListener(getOnBalloonClickListener());
				}
				
				mMapView.addView(balloonView);
				mBalloonViewMap.put(item, balloonView);
			}
		}
		
		if (balloonView != null) {
			if (isEnabled(FLAG_AUTO_CENTER_OVERLAY, showFlags)) {
				ViewTreeObserver observer = balloonView.getViewTreeObserver();
				if (observer.isAlive()) {
					// Recentring waits for the pre-draw pass because the balloon's height is
					// unknown before layout.
					observer.addOnPreDrawListener(getBalloonOnPreDrawListener(balloonView, showFlags));	
				}
			}
			
			balloonView.setVisibility(View.VISIBLE);
			mVisibleBalloonViews.add(item);
		}
	}

	public void hideBalloon(OverlayItem item) {
		hideBalloon(item, mHideFlags);
	}
	
	public void hideBalloon(OverlayItem item, int hideFlags) {
		
		if (!mVisibleBalloonViews.contains(item)) {
			return;
		}
		
		// A visible item with no cached balloon is just removed from the set.
		if (!mBalloonViewMap.containsKey(item)) {
			mVisibleBalloonViews.remove(item);
			return;
		}
		
		mBalloonViewMap.get(item).setVisibility(View.GONE);
		
		// On hide, the map centres on the marker itself, not above it.
		if (isEnabled(FLAG_AUTO_CENTER_OVERLAY, hideFlags)) {
			MapController controller = mMapView.getController();
			GeoPoint point = getMarkerGeoPoint(mMapView, item);
			if (isEnabled(FLAG_ANIMATE_AUTO_CENTER_OVERLAY, hideFlags)) {
				controller.animateTo(point);
			} else {
				controller.setCenter(point);
			}
		}
		
		mVisibleBalloonViews.remove(item);
	}
	
	/**
	 * Balloons stay attached and cached, only hidden.
	 */
	public void hideAllBalloons() {
		
		for (OverlayItem item : mVisibleBalloonViews) {
			if (mBalloonViewMap.containsKey(item)) {
				mBalloonViewMap.get(item).setVisibility(View.GONE);
			}
		}
		
		mVisibleBalloonViews.clear();
	}
	
	/**
	 * Re-adds any cached balloon the map view no longer holds, for example after
	 * CustomMapView.getInstance removed all its children, with anchors from the current
	 * projection, then sets each balloon's visibility from the visible set.
	 */
	public void restoreBalloons() {
		
		for (OverlayItem item : mBalloonViewMap.keySet()) {
			
			View view = mBalloonViewMap.get(item);
			
			if (mMapView.findViewWithTag(item) == null) {
				MapView.LayoutParams params = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, 
						MapView.LayoutParams.WRAP_CONTENT, 
						getMarkerGeoPoint(mMapView, item),
						MapView.LayoutParams.BOTTOM_CENTER);
				view.setLayoutParams(params);
				mMapView.addView(view);
			}
			
			if (mVisibleBalloonViews.contains(item)) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}
}
