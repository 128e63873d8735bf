/*
 * Android service that records GPS fixes while tracking is on. onStart loads the distance and
 * accuracy preferences, opens the append-only "RecentTrack" file and the realtime KML writer, then
 * registers the GPS listener with an ongoing foreground notification. The bound stub exposes the
 * same start and stop of tracking. MyLocationListener turns each accepted fix into
 * mCurrentLocation and writes it to the track file, the KML writer and the "CurrentLocation" file.
 * A jump beyond the reset distance wipes the recent files and starts over, and onDestroy
 * unregisters the listeners and closes both outputs.
 */
package com.GarnoTor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.GarnoTor.util.ApiFeatures;
import com.GarnoTor.util.ApiPlatformAdapter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class GpsCompassMapService extends Service {


	

	/**
	 * 60000 ms; getLastKnownLocation does not use a last GPS fix older than this.
	 */
	public final static long MAX_LOCATION_AGE_MS = 1 * 60 * 1000;

	/**
	 * 600000 ms; the network fallback in getLastKnownLocation is dropped when it is older than
	 * this.
	 */
	public final static long MAX_NETWORK_AGE_MS = 10 * 60 * 1000;
	
	/**
	 * The notification ID of the GPS logging service. That is, the ID to cancel
	 * the notification when the service is stopped.
	 */
	public final static int WAYGUIDERSERVICE_STATUS = 1;

	private String TAG = "WayGuiderService";

	private LocationManager mLocationManager = null;
	private LocationListener mLocationListener = null;
	private MyGpsStatusListener mGpsListener = null;
	
	private FileOutputStream mRecentTrackFileOutStream = null;
	private DataOutputStream mRecentTrackDataOutStream = null;
	private FileInputStream mRecentTrackFileInStream = null;
	private DataInputStream mRecentTrackDataInStream = null;

	/**
	 * loadPreferences replaces this, with 20000 m as its default; a fix farther than this from
	 * mCurrentLocation clears the recent track.
	 */
	private int mPrefResetDistance = 1000; // meter
	
	
	/**
	 * Last accepted fix, shared by the listener, the file open and close code and clearTrackFile;
	 * while it is null the next fix skips both distance checks.
	 */
	Location mCurrentLocation = null;

	private final int MAX_TRACK_LOCATIONS = 10000;

	/**
	 * Fixes whose reported accuracy radius is above this many meters are ignored.
	 */
	private int mPrefMinRequiredAccuracy = 200; // meters

	/**
	 * Used both as the registration's minimum distance and as a check in onLocationChanged; a new
	 * value reaches the registration only when tracking is started again after loadPreferences.
	 */
	private int mPrefMinTrackDistance = 5; // meter
	
	private ApiPlatformAdapter apiPlatformAdapter = null;
	
	/**
	 * Created lazily by openRealtimeKmlWriter and kept afterwards; the other KML helpers do
	 * nothing while it is null.
	 */
	RealtimeGeKmlWriter mRealtimeKmlWriter = null;
	
	private NotificationManager mNotificationMgr = null;
	public void PrepareCompat() {
		apiPlatformAdapter = ApiFeatures.getInstance().getApiPlatformAdapter();
    }
	


	/**
	 * The notification manager and the adapter are both set in onCreate; if either is null, no
	 * foreground state is entered.
	 */
	void startForegroundCompat(int id, Notification notification) {
		if (mNotificationMgr != null && apiPlatformAdapter != null)
			apiPlatformAdapter.startForeground(this, mNotificationMgr,
				id, notification);
    }

    /**
     * The notification is cancelled even when no adapter is available.
     */
    void stopForegroundCompat(int id) {
		if (mNotificationMgr != null && apiPlatformAdapter != null)
			apiPlatformAdapter.stopForeground(this, mNotificationMgr, id);
		if (mNotificationMgr != null)
			mNotificationMgr.cancel(id);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mNotificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		PrepareCompat();
	}

	public void prepareListenGps() {
		// The manager and listeners are made once; each start registers them again, since
		// StopTracking removes them.
		if (mLocationManager == null) {
			// Request GPS
			mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

			// Get the location provider
			mLocationListener = new MyLocationListener();
			mGpsListener = new MyGpsStatusListener();
		}
		requestLocationUpdates(mLocationListener);
		mLocationManager.addGpsStatusListener(mGpsListener);
	}
	
	public boolean isLocationProviderEnabled(String provider) {
		return mLocationManager.isProviderEnabled(provider);
	}

	/**
	 * With no GPS provider, the listener is told the provider is disabled and is unregistered, and
	 * nothing is requested. Otherwise updates are requested with no minimum time and
	 * mPrefMinTrackDistance meters, and the listener is told the provider's current enabled state
	 * at once.
	 */
	public void requestLocationUpdates(LocationListener listener) {
		LocationProvider gps = mLocationManager.getProvider(LocationManager.GPS_PROVIDER);
		if (gps == null) {
			listener.onProviderDisabled(LocationManager.GPS_PROVIDER);
			mLocationManager.removeUpdates(listener);
			return;
		}

		String providerName = gps.getName();
		mLocationManager.requestLocationUpdates(providerName, 0, mPrefMinTrackDistance,
				listener);

		if (mLocationManager.isProviderEnabled(providerName)) {
			listener.onProviderEnabled(providerName);
		} else {
			listener.onProviderDisabled(providerName);
		}
	}

	public Location getLastKnownLocation() {
		// Try to get a quick fix
		Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		long now = System.currentTimeMillis();
		// A GPS fix older than MAX_LOCATION_AGE_MS (60000 ms) is replaced by the network
		// provider's last fix, or by null when that is missing or older than MAX_NETWORK_AGE_MS.
		if ((loc == null) || (loc.getTime() < now - MAX_LOCATION_AGE_MS)) {
			// GPS fix missing or too old: fall back to the network fix
			loc = mLocationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// Example: with a GPS fix 90 s old and a network fix 5 min old, the network fix is
			// returned; if the network fix were 11 min old, null would be returned.
			if ((loc != null) && (loc.getTime() < (now - MAX_NETWORK_AGE_MS))) {
				loc = null;
			}
		}

		return loc;
	}

	public void removeLocationUpdates(LocationListener listener) {
		mLocationManager.removeUpdates(listener);
	}

	/**
	 * Registers the listeners through prepareListenGps, then shows an ongoing notification whose
	 * tap opens MapsActivity; FLAG_CANCEL_CURRENT cancels any earlier pending intent so the new
	 * one is used. Always returns 0.
	 */
	public int _StartTracking() {
		prepareListenGps();

		// Display an ongoing notification and start foreground service.
		Intent viewIntent = new Intent();
		viewIntent.setClass(this, MapsActivity.class);

		// This is the "contentIntent" for the statusbar item, for when you need
		// to interact with it.
		PendingIntent pending = PendingIntent.getActivity(this, 0, viewIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		// This icon might not show up in the notification bar if there are
		// already too many notifications. But at least it must not be 0.
		Notification status = new Notification.Builder(this).setSmallIcon(R.drawable.app_icon).setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.tracking)).setContentIntent(pending).setOngoing(true).build();

		startForegroundCompat(WAYGUIDERSERVICE_STATUS, status);

		return 0;
	}

	/**
	 * Needs mLocationManager, so prepareListenGps must have run at least once; the foreground
	 * notification and the open files are left alone.
	 */
	public int _StopTracking() {
		mLocationManager.removeGpsStatusListener(mGpsListener);
		removeLocationUpdates(mLocationListener);
		return 0;
	}
	
	/**
	 * Reads the 32-byte record saveLocation2File writes: longitude, latitude and altitude as
	 * doubles, then the time as a long. A missing file makes openFileInput throw, which is caught,
	 * so the result is null; an all-zero position also gives null.
	 */
	private Location readLocationFromFile(String sFileName) {
		Location loc =null;
		try {
			FileInputStream targetFileInStream = openFileInput(sFileName);
			if (targetFileInStream != null) {
				DataInputStream targetDataInStream = new DataInputStream(targetFileInStream);
				if (targetDataInStream != null) {
					if (targetDataInStream.available() > 8) {
						double lon = targetDataInStream.readDouble();
						double lat = targetDataInStream.readDouble();
						double alt = targetDataInStream.readDouble();
						long time = targetDataInStream.readLong();
						// an all-zero record means no stored location
						if (lon != 0 || lat != 0 || alt != 0) {
							loc = new Location(LocationManager.GPS_PROVIDER);
							loc.setLongitude(lon);
							loc.setLatitude(lat);
							loc.setAltitude(alt);
							loc.setTime(time);
						}
					}
					targetDataInStream.close();
				}
				targetFileInStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return loc;
	}
	
	/**
	 * A null location or one at 0,0,0 deletes the file instead, so readLocationFromFile then
	 * returns null; otherwise MODE_PRIVATE overwrites any earlier record.
	 */
	private void saveLocation2File(Location loc,String sFileName) {
		try {
			if (loc != null) {
				double lon = loc.getLongitude();
				double lat = loc.getLatitude();
				double alt = loc.getAltitude();
				long time = loc.getTime();
				if (lon==0 && lat==0 && alt==0) {
					deleteFile(sFileName);
				} else {
					FileOutputStream targetFileOutStream = openFileOutput(sFileName, MODE_PRIVATE);
					if (targetFileOutStream != null) {
						DataOutputStream targetDataOutStream = new DataOutputStream(targetFileOutStream);
						if (targetDataOutStream != null) {
							targetDataOutStream.writeDouble(lon);
							targetDataOutStream.writeDouble(lat);
							targetDataOutStream.writeDouble(alt);
							targetDataOutStream.writeLong(time);
							targetDataOutStream.flush();
							targetDataOutStream.close();
						}
						targetDataOutStream.flush();
						targetDataOutStream.close();
					}
				}
			} else {
				deleteFile(sFileName);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One writer is reused; SetContext runs only when it is created, while StartKmlLog runs on
	 * every call.
	 */
	public void openRealtimeKmlWriter() {
		if (mRealtimeKmlWriter == null) {
			mRealtimeKmlWriter = new RealtimeGeKmlWriter();
			mRealtimeKmlWriter.SetContext(this);
		}
		mRealtimeKmlWriter.StartKmlLog();
	}
	
	public void closeRealtimeKmlWriter() {
		if (mRealtimeKmlWriter != null) {
			mRealtimeKmlWriter.StopKmlLog();
		}
	}
	
	public void resetRealtimeKmlWriter() {
		if (mRealtimeKmlWriter != null) {
			mRealtimeKmlWriter.ResetKmlLog();
		}
	}
	
	public void realtimeKmlWriterSaveLocation(Location loc) {
		if (mRealtimeKmlWriter != null) {
			mRealtimeKmlWriter.savePathPoint(loc);
		}
	}

	/**
	 * MODE_APPEND keeps records from earlier runs. Restoring mCurrentLocation from
	 * "CurrentLocation" lets the distance checks carry on from the last saved fix after a restart.
	 */
	private void openRecentTrackLocationFile() {
		try {
			mRecentTrackFileOutStream = getBaseContext().openFileOutput(
					"RecentTrack",MODE_APPEND);
			if (mRecentTrackFileOutStream != null) {
				mRecentTrackDataOutStream = new DataOutputStream(mRecentTrackFileOutStream);
				if (mRecentTrackDataOutStream != null) {
					Location loc = readLocationFromFile("CurrentLocation");
					if (loc != null) {
						mCurrentLocation = loc;
					}
				}	
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one 32-byte record in the same field order as the CurrentLocation file, and does
	 * nothing while the track file is not open.
	 */
	private void saveTrackLocation(Location loc) {
		if (mRecentTrackFileOutStream != null && mRecentTrackDataOutStream != null) {
			try {
				mRecentTrackDataOutStream.writeDouble(loc.getLongitude());
				mRecentTrackDataOutStream.writeDouble(loc.getLatitude());
				mRecentTrackDataOutStream.writeDouble(loc.getAltitude());
				mRecentTrackDataOutStream.writeLong(loc.getTime());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes the data stream before the file stream, then saves mCurrentLocation; when it is null,
	 * saveLocation2File deletes "CurrentLocation".
	 */
	private void closeTrackLocationFile() {
		try {
			if (mRecentTrackDataOutStream != null) {
				mRecentTrackDataOutStream.flush();
				mRecentTrackDataOutStream.close();
			}
			if (mRecentTrackFileOutStream != null) {
				mRecentTrackFileOutStream.flush();
				mRecentTrackFileOutStream.close();
			}
			saveLocation2File(mCurrentLocation, "CurrentLocation");// save my current location
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The values are stored as strings; a non-numeric one makes new Integer throw
	 * NumberFormatException, which is not caught here. Must run before tracking starts so the
	 * minimum distance reaches requestLocationUpdates.
	 */
	public void loadPreferences() {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mPrefResetDistance = new Integer(myPrefs.getString("pref_distance_reset_track_key", "20000")); // meter
		mPrefMinRequiredAccuracy = new Integer(myPrefs.getString("pref_min_required_accuracy","200")); //  meters
		mPrefMinTrackDistance = new Integer(myPrefs.getString("pref_min_tracking_distance_key",
				"5")); // meter
	}

	/**
	 * mCurrentLocation is cleared first, so closeTrackLocationFile deletes the saved
	 * CurrentLocation file and the reopen below restores nothing; the next fix then skips the
	 * distance checks and starts a fresh track.
	 */
	private void clearTrackFile() {
		mCurrentLocation = null;
		closeTrackLocationFile();
		// delete old track
		resetRealtimeKmlWriter();
		deleteFile("RecentTrack");
		deleteFile("RecentWaypoint");
		deleteFile("RecentTarget");
		openRecentTrackLocationFile();
		openRealtimeKmlWriter();
	}

	/* My Location Listener */
	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			// Example with the default preferences: a fix with 250 m accuracy is dropped, and one
			// 3 m from mCurrentLocation is dropped. One 25 km away triggers clearTrackFile and is
			// not itself stored.
			if (loc.getAccuracy() > mPrefMinRequiredAccuracy) {
				return;
			}
			if (mCurrentLocation != null
					&& loc.distanceTo(mCurrentLocation) < mPrefMinTrackDistance) {
				return;
			}
			if (mCurrentLocation != null
					&& loc.distanceTo(mCurrentLocation) > mPrefResetDistance) {
				clearTrackFile();
			} else {
				mCurrentLocation = loc;
				saveTrackLocation(loc);
				realtimeKmlWriterSaveLocation(loc);
				// the reopened app reads it before the system has destroyed this service
				saveLocation2File(loc, "CurrentLocation");
			}
		}

		@Override
		public void onProviderDisabled(String provider) {

		}


		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/* My GPS Listener */
	private class MyGpsStatusListener implements GpsStatus.Listener {

		@Override
		public void onGpsStatusChanged(int event) {
		}

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return myRemoteServiceStub;
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Updates are removed before the files are closed, so the listener writes no more fixes to
		// them.
		_StopTracking();
		closeTrackLocationFile();
		closeRealtimeKmlWriter();
	}

	/**
	 * Runs on each startService call, so the preferences are reloaded every time.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		loadPreferences();
		// A second start keeps the files that the first one opened.
		if (mRecentTrackFileOutStream == null) {
			openRecentTrackLocationFile();
			openRealtimeKmlWriter();
		}
		_StartTracking();
	}

	/**
	 * Clients that bind call StartTracking and StopTracking through this stub, reaching the same
	 * methods that onStart and onDestroy use.
	 */
	private IGpsCompassMapService.Stub myRemoteServiceStub = new IGpsCompassMapService.Stub() {
		public int StartTracking() throws RemoteException {
			return _StartTracking();
		}

		public int StopTracking() throws RemoteException {
			return _StopTracking();
		}

	};
	private int mServiceStartId = -1;
}
