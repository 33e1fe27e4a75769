/*
 * Passes map taps to a click listener, except a tap reported after a pinch zoom. Every touch event
 * is fed to a ScaleGestureDetector; when a scale gesture ends mScaled is set, and the next onTap
 * clears it and reports the tap as not handled without calling the listener.
 */
package com.selbero.bcliquor.view.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class CustomMapOverlay extends Overlay {

	public interface OnClickListener {
		public boolean onClick(GeoPoint point, MapView mapView);
	}
	
	private ScaleGestureDetector mScaleGestureDetector;
	
	private OnClickListener mOnClickListener;
	
	private boolean mScaled;
	
	public CustomMapOverlay(Context context) {
		mScaleGestureDetector = new ScaleGestureDetector(context, getOnScaleGestureListener());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		
		// The detector's result is ignored; the event still goes on to the base overlay.
		mScaleGestureDetector.onTouchEvent(event);
		
		return super.onTouchEvent(event, mapView);
	}
	
	@Override
    public boolean onTap(GeoPoint point, MapView mapView) {
		
		boolean handled = false;
		
		if (mScaled) {
			mScaled = false;
		} else {
			if (mOnClickListener != null) {
				handled = mOnClickListener.onClick(point, mapView);
			}
			
			// The base tap handling runs only if the listener did not handle the tap.
			handled = handled || super.onTap(point, mapView);
		}
		
        return handled;
    }
	
	public void setOnClickListener(OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}
	
	public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener() {
		return new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				return true;
			}
			
			// Returning true lets the detector go on with the gesture and later call onScaleEnd.
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				return true;
			}
			
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				mScaled = true;
			}
		};
	}
}
