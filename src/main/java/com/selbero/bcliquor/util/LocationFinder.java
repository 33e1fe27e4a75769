/*
 * Keeps one shared best-known device location, seeded from the cached network and GPS fixes and
 * refreshed on request from those two providers. requestLocationUpdates cancels any earlier
 * request, registers one listener with each enabled and active provider and, if one started, arms
 * a timeout timer. The request then ends on the first fix (or keeps going in continuous mode) or
 * when the timer fires, and the caller's callback is told which. Status and the listener and timer
 * fields are shared by the caller's thread, the location callback and the timer thread, and
 * changes to them happen under one lock. A new fix replaces the stored one only when
 * isBetterLocation rates it better.
 */
package com.selbero.bcliquor.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class LocationFinder {
	
	/**
	 * Zero time and zero distance are passed straight to the provider registration, so no
	 * throttling of updates is asked for.
	 */
	public static final long DEFAULT_UPDATE_MINIMUM_TIME = 0; // 0 ms
	public static final float DEFAULT_UPDATE_MINIMUM_DISTANCE = 0; // 0 m
	
	/**
	 * Milliseconds; a negative timeout arms no timer, so the request lasts until a fix arrives or
	 * it is cancelled.
	 */
	public static final long DEFAULT_UPDATE_TIMEOUT = 300000; // 5 mins
	
	// A fix newer or older than this is judged on time alone.
	public static final long DEFAULT_TEMPORAL_CRITERIA_THRESHOLD = 120000; // 2 mins
	
	// A fix less accurate than this is only accepted from the same provider.
	public static final float DEFAULT_ACCURACY_CRITERIA_THRESHOLD = 200; // 200m
	
	/**
	 * Bit flags OR-ed into mRequestMethod, one per RequestMethod value.
	 */
	private static final int REQUEST_METHOD_GPS        = 1 << 0;
	private static final int REQUEST_METHOD_NETWORK    = 1 << 1;
	
	/**
	 * IDLE at start and after a public cancel, REQUESTING while listeners are registered, and
	 * OBTAINED or TIMED_OUT after a request ends, until the next request or cancel.
	 */
	public enum Status {
		IDLE, REQUESTING, OBTAINED, TIMED_OUT ;
	}
	
	public interface OnLocationUpdateListener {
		public void onLocationObtained(Location location);
		public void onLocationTimedOut();
	}
	
	public enum RequestMethod {
		GPS, NETWORK ;
	}
	
	/**
	 * Created lazily by getInstance and then shared for the life of the process.
	 */
	private static LocationFinder mInstance;

	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	
	/**
	 * Both providers start enabled.
	 */
	private int mRequestMethod = REQUEST_METHOD_GPS | REQUEST_METHOD_NETWORK;    // Bit mask of enabled request methods
	
	private long mUpdateMinimumTime = DEFAULT_UPDATE_MINIMUM_TIME;
	private float mUpdateMinimumDistance = DEFAULT_UPDATE_MINIMUM_DISTANCE;
	private long mUpdateTimeOut = DEFAULT_UPDATE_TIMEOUT;
	private long mTemporalCriteriaThreshold = DEFAULT_TEMPORAL_CRITERIA_THRESHOLD;
	private float mAccuracyCriteriaThreshold = DEFAULT_ACCURACY_CRITERIA_THRESHOLD;
	/**
	 * False by default, so a request ends on its first fix.
	 */
	private boolean mContinuousUpdates;
	
	private Timer mTimeOutTimer;
	private TimerTask mTimeOutTimerTask;
	
	private Location mLocation;
	private Status mStatus;
	private Object mThreadSyncLock;
	
	/**
	 * Synchronized so two first callers cannot build two instances; the context matters only on
	 * the first call.
	 */
	public static synchronized LocationFinder getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LocationFinder(context);
		}
		return mInstance;
	}
	
	private LocationFinder(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// May be null when neither provider has a cached fix.
		mLocation = getCachedLocation();
		mStatus = Status.IDLE;
		mThreadSyncLock = new Object();
	}
	
	private Location getCachedLocation() {
		Location cachedNetworkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location cachedGPSLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		
		if (cachedNetworkLocation == null) {
			if (cachedGPSLocation != null) {
				return cachedGPSLocation;
			} else {
				return null;
			}
		} else {
			// A null GPS fix makes isBetterLocation return true, so the network fix wins.
			if (isBetterLocation(cachedNetworkLocation, cachedGPSLocation)) {
				return cachedNetworkLocation;
			} else {
				return cachedGPSLocation;
			}
		}
	}
	
	public long getUpdateMinimumTime() {
		return mUpdateMinimumTime;
	}
	
	public float getUpdateMinimumDistance() {
		return mUpdateMinimumDistance;
	}
	
	public long getUpdateTimeOut() {
		return mUpdateTimeOut;
	}
	
	public long getTemporalCriteriaThreshold() {
		return mTemporalCriteriaThreshold;
	}
	
	public float getAccuracyCriteriaThreshold() {
		return mAccuracyCriteriaThreshold;
	}
	
	public Location getLocation() {
		return mLocation;
	}
	
	public Status getStatus() {
		return mStatus;
	}
	
	/**
	 * A fresh listener per request binds the caller's callback to that request only.
	 */
	private LocationListener getLocationListener(final OnLocationUpdateListener listener) {
		return new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				
				synchronized (mThreadSyncLock) {
					// Drops fixes that arrive once the request has ended, for example after a
					// timeout.
					if (mStatus != Status.REQUESTING) {
						return;
					}
					
					// If updates are continuous we want the last updated location
					if (!mContinuousUpdates) {
						// Set under the lock so a timer task running at the same moment sees the
						// request is over and does not also report a timeout.
						mStatus = Status.OBTAINED;	
					}
				}
				
				if (!mContinuousUpdates) {
					// Passing false keeps OBTAINED instead of resetting it to IDLE.
					cancelLocationUpdates(false);	
				}
				
				// The stored fix may be kept if the new one rates worse, so the callback gets
				// getLocation(), not necessarily the fix just delivered.
				updateLocation(location);
				
				if (listener != null) {
					listener.onLocationObtained(getLocation());	
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}
		};
	}
	
	/**
	 * Runs on the Timer's own thread, not on the thread that made the request. It ends only its
	 * own request: one that a new request has replaced is left alone.
	 */
	private TimerTask getTimeOutTimerTask(final OnLocationUpdateListener listener) {
		return new TimerTask() {
			@Override
			public void run() {
				
				synchronized (mThreadSyncLock) {
					if (mStatus != Status.REQUESTING || mTimeOutTimerTask != this) {
						return;
					}
					
					// Set before cancelling so cancelLocationUpdates(false) keeps TIMED_OUT; the
					// callback runs after the lock is released.
					mStatus = Status.TIMED_OUT;
					
					cancelLocationUpdates(false);
				}
				
				if (listener != null) {
					listener.onLocationTimedOut();	
				}
			} 
		};
	}
	
	/**
	 * Null is ignored; the change only affects later requests, because providers are chosen when a
	 * request starts.
	 */
	public void setRequestMethodEnabled(RequestMethod requestMethod, boolean enabled) {
		
		if (requestMethod == null) {
			return;
		}
		
		int requestMethodFlag = 0;
		switch (requestMethod) {
			case GPS: {
				requestMethodFlag = REQUEST_METHOD_GPS;
				break;
			}
			case NETWORK: {
				requestMethodFlag = REQUEST_METHOD_NETWORK;
				break;
			}
			default: {
				return;
			}
		}
		
		if (enabled) {
			mRequestMethod |= requestMethodFlag;
		} else {
			mRequestMethod &= ~requestMethodFlag;
		}
	}
	
	public void setUpdateMinimumTime(long updateMinimumTime) {
		mUpdateMinimumTime = updateMinimumTime;
	}
	
	public void setUpdateMinimumDistance(float updateMinimumDistance) {
		mUpdateMinimumDistance = updateMinimumDistance;
	}
	
	public void setUpdateTimeOut(long updateTimeOut) {
		mUpdateTimeOut = updateTimeOut;
	}
	
	public void setTemporalCriteriaThreshold(long temporalCriteriaThreshold) {
		mTemporalCriteriaThreshold = temporalCriteriaThreshold;
	}
	
	public void setAccuracyCriteriaThreshold(float accuracyCriteriaThreshold) {
		mAccuracyCriteriaThreshold = accuracyCriteriaThreshold;
	}
	
	public void setContinuousUpdates(boolean continuousUpdates) {
		mContinuousUpdates = continuousUpdates;
	}
	
	public boolean isRequestMethodEnabled(RequestMethod requestMethod) {
		if (requestMethod == null) {
			return false;
		}
		
		int requestMethodFlag = 0;
		switch (requestMethod) {
			case GPS: {
				requestMethodFlag = REQUEST_METHOD_GPS;
				break;
			}
			case NETWORK: {
				requestMethodFlag = REQUEST_METHOD_NETWORK;
				break;
			}
			default: {
				return false;
			}
		}
		
		return ((mRequestMethod & requestMethodFlag) != 0);
	}
	
	/**
	 * Example with the defaults: a fix three minutes newer wins; one three minutes older loses;
	 * one a minute newer at 50 m against 30 m is less accurate but by 20 m, not over 200 m, so it
	 * wins only if both fixes share a provider. With equal times only a more accurate fix wins.
	 */
	private boolean isBetterLocation(Location location, Location currentBestLocation) {
		
		if (currentBestLocation == null) {
			return true;
		} 

		boolean isSignificantlyNewer = ((location.getTime() - currentBestLocation.getTime()) > mTemporalCriteriaThreshold);
		boolean isSignificantlyOlder = ((location.getTime() - currentBestLocation.getTime()) < -mTemporalCriteriaThreshold);
		boolean isNewer = ((location.getTime() - currentBestLocation.getTime()) > 0);

		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		} else {
			// Check whether the new location fix is more or less accurate
			float difference = (location.getAccuracy() - currentBestLocation.getAccuracy());
			
			boolean isLessAccurate = (difference > 0);
			boolean isMoreAccurate = (difference < 0);
			boolean isSignificantlyLessAccurate = (difference > mAccuracyCriteriaThreshold);
			
			// Check if the old and new location are from the same provider
			boolean isFromSameProvider = isSameProvider(location.getProvider(),
					currentBestLocation.getProvider());

			// Determine location quality using a combination of timeliness and
			// accuracy
			if (isMoreAccurate) {
				return true;
			} else if (isNewer && !isLessAccurate) {
				return true;
			} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Null-safe string equality: two nulls count as the same provider.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return (provider2 == null);
		} else {
			return provider1.equals(provider2);
		}
	}
	
	/**
	 * Returns false when no provider could be registered; no timer is armed then and the status
	 * stays IDLE.
	 */
	public boolean requestLocationUpdates(final OnLocationUpdateListener listener) {
		
		synchronized (mThreadSyncLock) {
			// If there were any old requests, cancel them
			cancelLocationUpdates();
			
			// Register a new request
			mLocationListener = getLocationListener(listener);
			
			boolean started = false;
			// The non-short-circuit OR makes both providers get tried even after the first
			// succeeds.
			started |= requestLocationUpdates(RequestMethod.NETWORK, LocationManager.NETWORK_PROVIDER);
			started |= requestLocationUpdates(RequestMethod.GPS, LocationManager.GPS_PROVIDER);
			
			if (started) {
				if (mUpdateTimeOut >= 0) {
					// A new Timer each time, because a cancelled Timer cannot schedule again.
					mTimeOutTimer = new Timer();
					mTimeOutTimerTask = getTimeOutTimerTask(listener);
					mTimeOutTimer.schedule(mTimeOutTimerTask, mUpdateTimeOut);
				}
				
				// Set inside the lock after scheduling, so even a zero timeout task waits for the
				// lock and then sees REQUESTING.
				mStatus = Status.REQUESTING;
			}
			
			return started;
		}
	}
	
	/**
	 * True only when the method is enabled, the provider is on and registration did not throw;
	 * exceptions, such as a SecurityException when location permission is missing, are printed and
	 * count as not started.
	 */
	private boolean requestLocationUpdates(RequestMethod requestMethod, String provider) {
		
		if (!isRequestMethodEnabled(requestMethod)) {
			return false;
		}
		
		try {
			if (!mLocationManager.isProviderEnabled(provider)) {
				return false;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
		
		try {
			mLocationManager.requestLocationUpdates(provider,
        			mUpdateMinimumTime, 
        			mUpdateMinimumDistance, 
        			mLocationListener);	
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
			
		return true;
	}
	
	/**
	 * The public cancel also resets the status to IDLE.
	 */
	public void cancelLocationUpdates() {
		cancelLocationUpdates(true);
	}
	
	/**
	 * Does nothing when IDLE; otherwise it unregisters the listener and stops the timer task and
	 * the timer, each only if present.
	 */
	private void cancelLocationUpdates(boolean resetStatus) {
		
		synchronized (mThreadSyncLock) {
			if (mStatus == Status.IDLE) {
				return;
			}
			
			if (resetStatus) {
				mStatus = Status.IDLE;
			}
			
			if (mLocationManager != null && mLocationListener != null) {
				mLocationManager.removeUpdates(mLocationListener);
				mLocationListener = null;
			}
			
			if (mTimeOutTimerTask != null) {
				mTimeOutTimerTask.cancel();
				mTimeOutTimerTask = null;
			}
			
			if (mTimeOutTimer != null) {
				mTimeOutTimer.cancel();
				mTimeOutTimer.purge();
				mTimeOutTimer = null;	
			}
		}
	}
	
	private void updateLocation(Location location) {
		// Keeps the stored fix unless the new one rates better.
		if (isBetterLocation(location, mLocation)) {
			mLocation = location;
		}
	}
}
