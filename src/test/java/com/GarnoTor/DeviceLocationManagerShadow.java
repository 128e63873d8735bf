/*
 * Registers each GpsStatus listener as a GnssStatus callback on the main looper. Started, stopped,
 * first-fix and satellite-status events are turned into the matching GpsStatus event codes. The
 * last satellite status and the time to first fix are kept so getGpsStatus can build a GpsStatus
 * from them. Removing a listener looks up and unregisters its callback.
 */
package com.GarnoTor;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part: a device lets an app that targets SDK 30 or less use the GpsStatus calls, by
 * turning GnssStatus events into GpsStatus events, while Robolectric on SDK 35 throws. Tests and
 * the start drive it with ShadowLocationManager's simulateGnssStatus* calls.
 */
@Implements(LocationManager.class)
public class DeviceLocationManagerShadow extends ShadowLocationManager {
	/**
	 * Maps each listener to the callback that wraps it, so it can be removed; every access
	 * synchronizes on the map.
	 */
	private final Map<GpsStatus.Listener, GnssStatus.Callback> mCallbacks = new HashMap<GpsStatus.Listener, GnssStatus.Callback>();
	/**
	 * Written by callbacks on the main looper and read by getGpsStatus.
	 */
	private volatile GnssStatus mLastStatus = null;
	private volatile int mTimeToFirstFix = 0;

	@Implementation
	protected boolean addGpsStatusListener(final GpsStatus.Listener listener) {
		synchronized (mCallbacks) {
			// A second registration of the same listener returns true without adding a second
			// callback.
			if (mCallbacks.containsKey(listener))
				return true; // already registered
		}
		GnssStatus.Callback callback = new GnssStatus.Callback() {
			public void onStarted() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
			}

			public void onStopped() {
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
			}

			public void onFirstFix(int ttffMillis) {
				mTimeToFirstFix = ttffMillis;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
			}

			public void onSatelliteStatusChanged(GnssStatus status) {
				mLastStatus = status;
				listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		};
		synchronized (mCallbacks) {
			mCallbacks.put(listener, callback);
		}
		// A main-looper handler delivers events only when the test drains the looper.
		return registerGnssStatusCallback(callback, new Handler(Looper.getMainLooper()));
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		GnssStatus.Callback callback;
		synchronized (mCallbacks) {
			callback = mCallbacks.remove(listener);
		}
		// Removing a listener that was never added does nothing.
		if (callback != null)
			unregisterGnssStatusCallback(callback);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		// Before any satellite status, an empty GnssStatus is used; the time to first fix stays 0
		// until onFirstFix.
		return GpsStatus.create(mLastStatus != null ? mLastStatus : new GnssStatus.Builder().build(), mTimeToFirstFix);
	}
}
