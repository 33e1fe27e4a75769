/*
 * Provides one map view shared across screens. getInstance builds it on the first call with the
 * debug or release map key; on later calls it detaches the view from its old parent and clears its
 * overlays and child views. onTouchEvent stops ancestors intercepting touches from press to
 * release, so drags pan the map instead of scrolling a parent.
 */
package com.selbero.bcliquor.view.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.maps.MapView;
import com.selbero.azimov.R;
import com.selbero.azimov.util.Util;

public class CustomMapView extends MapView {
	
	private static CustomMapView mInstance;
	
	private CustomMapView(Context context, String apiKey) {
		super(context, apiKey);
	}
	
	private CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private CustomMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		
		switch(action){
			case MotionEvent.ACTION_DOWN:
				// Keeps scrolling parents from taking the gesture until the finger lifts.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
				
			case MotionEvent.ACTION_UP:
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
		}
		
		super.onTouchEvent(event);
		// Every event is reported as consumed, whatever the base view returned.
		return true;
	}
	
	/**
	 * The context picks the key only on the first call.
	 */
	public static CustomMapView getInstance(Context context) {
		String apiKey; 
		
		if (mInstance == null) {
			if (Util.isDebugBuild(context)) {
				apiKey = context.getString(R.string.GoogleMapsApiKeyDebug);	
			} else {
				apiKey = context.getString(R.string.GoogleMapsApiKeyRelease);
			}
			
			mInstance = new CustomMapView(context, apiKey);
		} else {
			ViewParent parent = mInstance.getParent();
			if (parent != null) {
				ViewGroup container = (ViewGroup) parent;
				container.removeView(mInstance);
			}
			// Callers must add their overlays again; removed balloons can be put back with
			// restoreBalloons.
			mInstance.getOverlays().clear();
			mInstance.removeAllViews();
		}
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		mInstance.setClickable(true);
		mInstance.setLayoutParams(params);
		
		return mInstance;
	}
}
