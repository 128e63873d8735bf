/*
 * Runs the main screen of a GPS compass and track recorder. It takes location fixes, GPS satellite
 * status and accelerometer plus magnetometer readings, filters them, and shows position, speed,
 * heading and the recorded track on either a rotatable Google map view or a custom off-road view.
 * Fixes go through onLocationChanged, which appends them to mTrackLocations, the binary
 * RecentTrack file and a realtime KML writer. The track, waypoint, direction-path and
 * search-target vectors are shared by reference with both map views and guarded by mLockTrack. A
 * HandlerThread animates the compass and draws the off-road surface, while a main-thread handler
 * updates the text and status views; history and recent data persist in app-private binary files.
 */
package com.GarnoTor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.mopub.mobileads.MoPubView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MapsActivity extends MapActivity implements SensorEventListener,LocationListener, GpsStatus.Listener
{
	/**
	 * Oldest GPS last-known fix that getLastKnownLocation accepts, in milliseconds (one minute).
	 */
	public static final long MAX_LOCATION_AGE_MS = 60000;
	/**
	 * Oldest network last-known fix that is accepted, in milliseconds (ten minutes), so network
	 * fixes may be older than GPS ones.
	 */
	public static final long MAX_NETWORK_AGE_MS = 600000;

	final String TAG = "MapsActivity";

	/**
	 * Compared with the stored pref_first_run_key value to detect the first launch after the
	 * stored version changes.
	 */
	private final String CURRENT_VERSION = "1.0.1.0";
	// preferences
	private int mLocationUnit = 2;
	private int mSpeedUnit = 3;
	private int mDistanceUnit  = 1;
	
	// speed calculate
	private float mLastSpeed = 0;
	private long mLastSpeedTime = 0;
	private float SPEED_DELTA_FILTER_VALUE = 20;	
	// end of speed calculat
	
	// Track Label map view mode 
		private RotatedMapView mGmapView = null;
		private MapController mGmapController = null;
		private OffroadMapView mOffroadMapView = null;
	// end of Map View
	
	private static final int MENU_SETTING_ID = 1; 
	private static final int MENU_CLEAR_TRACK_ID = 2;
	private static final int MENU_BACKGROUND_TRACK_ID = 3;
	private static final int MENU_PLAY_DEMO_ID = 4;
	private static final int MENU_SWITCH_MAP_MODE_ID= 5;
	private static final int MENU_SHARE_TRACK_ID= 6;
	private static final int MENU_MAP_LAYERS_ID= 7;
	private static final int MENU_CALIBRATE_COMPASS_ID= 8;
	
    private static final int REQ_EDIT_PREFERENCE_ITEM = 1;
    
    // Dynamically change compass degree
    private SensorManager mSensorManager = null;
    private float mGData[] = new float[3];
    private float mMData[] = new float[3];
    private float mR[] = new float[16];
    private float mI[] = new float[16];
    private float mOrientation[] = new float[3];
    Bitmap mCompassImage = null;
    /**
     * Degrees added to the magnetic azimuth to give a true-north heading. refreshGeomagneticField
     * sets it from the current location, and it stays zero until a location is known.
     */
    private float mMagneticFieldDeclination = 0; 
    /**
     * Heading currently drawn. During an animation it moves toward mNewCompassDegree in
     * mCompassRotateStep increments and may leave the 0 to 360 range; display code normalizes it.
     */
    private float mCompassDegree = 0;
    private float mNewCompassDegree = 0; 
    /**
     * Per-frame increment and remaining frames of the compass animation. When the count reaches
     * zero the heading snaps to mNewCompassDegree, so rounding in the steps never builds up.
     */
    private float mCompassRotateStep = 0;
    private int mCompassRotateStepCount = 0;
    /**
     * One-shot request that makes mUpdateViewRunnable run at least one pass even when the compass
     * is not animating. updateViewOnce sets it and the first pass clears it.
     */
    private boolean mUpdateViewOnce = false;
    /**
     * A compass animation takes this many frames, so a 20 degree turn moves 2 degrees per frame.
     */
    private final int COMPASS_ANIMATE_TIMES = 10;
    /**
     * Heading changes at or below this many degrees are ignored, so small sensor noise does not
     * start an animation.
     */
    private final float COMPASS_SENSITIVITY_DEGREE = 3.0f; 
    // end of Dynamically change compass degree 
    static MapsActivity mThis = null;
    private boolean mPrefAutoRotateMap = true;
    private boolean mPrefShowTargetLine = true;
    
    private String mPrefColorTheme = "DEFAULT";
    private int mPrefResetDistance = 1000;
    /**
     * Milliseconds the view thread sleeps per frame in off-road mode; Google map mode sleeps three
     * times as long.
     */
    public int mPrefScreenRefreshRateSleep = 20;
    private String mPrefGetDirectionBy = "c";
    private String mDefaultPath;
    
    // Offroad map view only
    private int mOffroadViewBrowsingAnimateCount = 0; 
    
    // Threads
    private final HandlerThread mUpdateViewThread = new HandlerThread("animateThread");
    private Handler mUpdateViewThreadHandler;
    /**
     * Handler bound to the main looper, created on the UI thread in onCreate, for work that
     * touches views.
     */
    private Handler mMainViewHandler;
    
    // End of threads
    
    final int GOOGLE_MAP_MODE = 0;
    final int OFFROAD_MAP_MODE = 1;
    /**
     * Holds -1 until loadPreferences reads the last saved mode; after that it is GOOGLE_MAP_MODE
     * or OFFROAD_MAP_MODE.
     */
    int mCurrentMapMode = -1;
    /**
     * Control overlay inflated from R.layout.main and added again over whichever map view becomes
     * the content view.
     */
    View mMyView = null;
    /**
     * Holds -1 until it is loaded from preferences. In Google mode it indexes mZoomLevelDistance
     * as level minus one.
     */
    public  int mCurrentZoomLevel = -1;
    
    // Controls
    ImageButton mMarkButton = null;
    ImageButton mButtonZoomin = null;
    ImageButton mButtonZoomout = null;
    ImageButton mButtonExitMapView = null;
    ImageButton mButtonDemo = null;
    ImageButton mToggleInfo = null;
    ImageButton mSwitchMapMode = null;
    ImageButton mSelectLayers = null;
    ImageButton mHideToolbar =null;
    ImageButton mShowToolbar = null;

    TextView mGpsTextView = null;
    TextView mCompassTextView = null;
    TextView mSpeedTextView = null;
    TextView mStatTextView = null;
    TextView mSatelliteTextView = null;
    // end of controls
    private long mLastBackButtonTime = 0; 
    
    // Night mode
    private int mButtonTransparency = 200;
    /**
     * Alpha used for the night theme; updateButtonTransparency adds 50 to it for the mark, exit
     * and compass controls.
     */
    private int mButtonNightTransparency = 100;
    
    private boolean mIsBrowsingMapMode = false;
    private boolean mPrefKeepScreenOn = true;      
    // end of Preferences   
    
    private PowerManager.WakeLock mWakeLock;
    private LocationManager mLocationManager  = null;
    RulerIndicator mRulerIndicator = null;
    ImageView mImageGpsStatus = null;
    private int mSatellitesFound = 0;
    private int mSatellitesInUse = 0;
    Bitmap mGpsStatusNotEnabled = null;
    Bitmap mGpsStatusAcquiringImage = null;
    Bitmap mGpsStatusOnImage = null;
    boolean mIsGpsProviderEnabled = false;
    Bitmap mCurrentGpsStatusImage = null;  
    Point mGpsStatusImagePosition = new Point();  
    Point mGpsStatusTextPosition = new Point();
    String mSatellitesStatusText = new String();
    // end of GPS status indicators

    CompassView mCompassView = null;
    /**
     * Recorded fixes, oldest first, shared by reference with both map views. Once it exceeds
     * mMaxTrackLocations the oldest point is removed from the front.
     */
    Vector<Location> mTrackLocations = new Vector<Location>();
    Location mCurrentLocation = null;
    Location mTargetMarkedLocation = null;
    String mLocationInfoText = new String();
    String mSpeedInfoText = new String();		
    String mStatInfoText = "";
    private int mMaxTrackLocations = 5000;	
    /**
     * Summed distance in meters between accepted fixes. Each float distance is added with an
     * implicit int cast, so 10 plus 2.7 stores 12.
     */
    private int mTrackDistance = 0;    //  metter

    /**
     * Guards the shared vectors and target fields across the main thread, the view thread and
     * loader threads. The same lock object is handed to both map views.
     */
    ReentrantLock mLockTrack = new ReentrantLock();
    // end of dynamically refresh view
	
	// Speed, Location, and Orientation indicators size
	private int mSpeedTxtSize = 20;
	private int mLocationTxtSize = 20;
	private int mOrientationTxtSize = 20;
	// end of text size indicator
	
	// End of controls
	
	private String mTempTargetName = null;
	/**
	 * Ruler length in meters for each Google zoom level, indexed by level minus one: level 15
	 * reads index 14, 1000 m, and level 21 reads 10 m.
	 */
	float mZoomLevelDistance [] = {20000000, 20000000, 10000000, 5000000, 2000000, 1000000, 500000, 200000, 100000, 50000, 20000, 10000, 5000, 2000,1000, 500, 200, 100, 50, 20, 10};

	Vector<Waypoint> mMyWaypoints = new Vector<Waypoint>();  

	//Preferences
	private int mPrefMinRequiredAccuracy = 200;
	private int mPrefMinTrackDistance = 5;
	String mTargetName;
	
	// KML Writer
	RealtimeGeKmlWriter mRealtimeKmlWriter = null;   
	
	// for address search 
	private final int MAX_SEARCH_ADDRESS = 5;
	List<Address> mSearchTargetResults = null; 
	/**
	 * Most-recently-used target list with the newest entry at index 0, capped at mMaxTargetHistory
	 * entries.
	 */
	Vector<Waypoint> mTargetHistory = new Vector<Waypoint>();
	/**
	 * Most-recently-used search strings, newest first, capped at mMaxSearchHistory entries.
	 */
	Vector<String> mSearchHistory = new Vector<String>(); 
	Vector<Waypoint> mSearchedTargets = new Vector<Waypoint>();
	/**
	 * Points of a loaded KML line, drawn by both views. tryDrawTrackPath replaces them, and they
	 * are cleared together with the target.
	 */
	Vector<Waypoint> mDirectionPath = new Vector<Waypoint>();
	private int mMaxTargetHistory = 10;
	private int mMaxSearchHistory = 10; 
	// end of for address search
	
	private boolean mIsStartBackgroundTracking = false;
	
	// Network detection
	ConnectivityManager mConnectMgr = null;
	// end of Network detection
	
	private MoPubView moPubView = null; 
	
	/**
	 * Bundle key under which the waypoint being edited survives activity recreation.
	 */
	private String STATE_MANUAL_INPUT_WAYPOINT = "STATE_MANAUL_INPUT_WAYPOINT";
	

	/**
	 * Fetches the connectivity manager lazily and caches it. Shows a no-network toast and returns
	 * false when the service is missing or no active network is connected; otherwise returns true.
	 */
	private boolean checkNetwork() {
		if (mConnectMgr == null)
			mConnectMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		if (mConnectMgr == null) {
			Toast.makeText(mThis, getString(R.string.no_network), Toast.LENGTH_LONG).show();
			return false;
		}
	
		NetworkInfo netInfo = mConnectMgr.getActiveNetworkInfo(); 
		if (netInfo == null || netInfo.isConnected() == false) {
			Toast.makeText(mThis, getString(R.string.no_network), Toast.LENGTH_LONG).show();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Shows a dialog with only an OK button, containing the compass calibration picture and
	 * instructions.
	 */
	private void showCalibrateCompassDlg() {
		AlertDialog.Builder alertCalibrate = new AlertDialog.Builder(this);
		alertCalibrate.setTitle(getString(R.string.calibrate_compass));
		alertCalibrate.setIcon(R.drawable.calibrate_compass_demo); 
		alertCalibrate.setMessage(getString(R.string.calibrate_compass_text));
		alertCalibrate.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		alertCalibrate.show();
	}
	
	/**
	 * Shows the dialogs once per CURRENT_VERSION. The key is written and committed before anything
	 * is shown, so the dialogs are not repeated on the next start even if this one is interrupted.
	 * A missing key reads as empty and never matches the version.
	 */
	void showVersionHistoryOnFirstRun() {		
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if (myPrefs.getString("pref_first_run_key", "").compareTo(CURRENT_VERSION) != 0) {    // the first run of the app at this version code
			// set control number. This control key will have the value of the last run's versionCode.
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString("pref_first_run_key", CURRENT_VERSION);
			editor.commit();
			// The calibration dialog is shown first, so the history dialog built next appears on
			// top of it. The warning dialog opens only after OK is pressed on the history dialog.
			showCalibrateCompassDlg();
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.history_title));
			alert.setMessage(getString(R.string.history_txt));
			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
 					dialog.dismiss();
					AlertDialog.Builder alert = new AlertDialog.Builder(mThis);
					alert.setIcon(R.drawable.app_icon); 
					alert.setTitle(getString(R.string.danger_warnning_title));
					alert.setMessage(getString(R.string.danger_warnning_txt));
					alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
		 					dialog.dismiss();
						}
					});
					alert.show(); 
				}
			});
			alert.show();
		}
	}
		
	/**
	 * Makes the Google map view the content view. The view is created once and given the shared
	 * lock and the same track, waypoint, direction and search vectors, so later changes to them
	 * show without copying. Target and location are pushed on every switch because they may have
	 * changed while the off-road view was active.
	 */
	private void switchGoogleMapMode(boolean bInit) {
		if (mGmapView == null) {
			mGmapView = new RotatedMapView(this, "YOUR_MAPS_API_KEY");
			mGmapController = mGmapView.getMapview().getController();
			mGmapView.getTrackOverlay().setLock(mLockTrack);
			mGmapView.getTrackOverlay().setSelectedTrack(mTrackLocations, mMyWaypoints, mDirectionPath);
			mGmapView.getTrackOverlay().setSearchTargets(mSearchedTargets);
			mGmapView.getTrackOverlay().loadPreferences(this);
		}
		
		mGmapView.getTrackOverlay().setTargetLocation(mTargetMarkedLocation, mTargetName);
		mGmapView.getTrackOverlay().setMyLocation(mCurrentLocation);
		mGmapView.getMapview().setBrowsingMode(mIsBrowsingMapMode);
		// setContentView replaces the whole content, so the control overlay has to be added again
		// on top of the map.
		setContentView(mGmapView);
		
		addContentView(mMyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mCurrentMapMode = GOOGLE_MAP_MODE;
		// Restores the zoom level and re-centres on the current fix; browsing mode is applied
		// again after the content swap.
		mGmapController.setZoom(mCurrentZoomLevel);
		mGmapView.getMapview().setBrowsingMode(mIsBrowsingMapMode);
		if (mCurrentLocation != null)
			mGmapController.setCenter(new GeoPoint((int)(mCurrentLocation.getLatitude() * 1E6), (int)(mCurrentLocation.getLongitude() * 1E6)));

		// During onCreate the controls are not bound yet, so colors and refresh are skipped.
		// Otherwise a second main-thread refresh is scheduled 2000 ms later.
		if (bInit == false) {
			updateGpsRulerTextColor();
			updateViewOnce(2000);
		}
	}
	
	/**
	 * Leaves tap-to-set-target mode, hides the exit button and turns back on the map rotation that
	 * startSetTargetByTapMap turned off. Does nothing if the mode is not active.
	 */
	private void cancelSettingTarget() {
		if (mSettingTargetByTapMap) {
			mButtonExitMapView.setVisibility(View.GONE);
			mSettingTargetByTapMap = false;
			mGmapView.setRotateEnabled(true);
		}
	}
	
	/**
	 * Leaves choose-a-search-result mode, hides the exit button and turns off the overlay's
	 * selecting state. Does nothing if the mode is not active.
	 */
	private void cancelChoosingTarget() {
		if (mChoosingTargetByTapMap) {
			mChoosingTargetByTapMap = false;
			mButtonExitMapView.setVisibility(View.GONE);
			mGmapView.setSelectingTargetMode(false);
		}
	}
	
	/**
	 * Makes the off-road view the content view, first leaving any tap-target mode, since both
	 * modes act on the Google map view. Like the Google view, it is created once and shares the
	 * lock and the vectors.
	 */
	private void switchOffroadMapMode(boolean bInit) {
		cancelSettingTarget();
		cancelChoosingTarget();
		if (mOffroadMapView == null) {
			mOffroadMapView = new OffroadMapView(this);
			mOffroadMapView.setLock(mLockTrack); 
			mOffroadMapView.setSelectedTrack(mTrackLocations, mMyWaypoints, mDirectionPath);
			mOffroadMapView.loadPreferences();
		}
		mOffroadMapView.setTargetLocation(mTargetMarkedLocation, mTargetName);
		mOffroadMapView.setMyLocation(mCurrentLocation);
		mOffroadMapView.setBrowsingMode(mIsBrowsingMapMode);
		setContentView(mOffroadMapView);
		addContentView(mMyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mCurrentMapMode = OFFROAD_MAP_MODE;
		mOffroadMapView.setZoomLevel(mCurrentZoomLevel);
		mOffroadMapView.setBrowsingMode(mIsBrowsingMapMode);
		
		// sync data after exit google map mode
		if (bInit == false) {
			updateGpsRulerTextColor();
			// With no track, target or location there is nothing to keep, so the off-road view's
			// own track data is cleared too.
			if (mTrackLocations.size() == 0 && mTargetMarkedLocation == null && mCurrentLocation == null)
				mOffroadMapView.clearTracks(); 
			updateViewOnce(0);
		}
	}

	public static MapsActivity getInstance() {
		return  mThis;
	}	
	
	/**
	 * Binds the ad view from the inflated layout and requests an ad. Any exception from loading is
	 * printed and swallowed, so the activity still starts.
	 */
	private void checkAndLoadAd() {
		moPubView = (MoPubView)findViewById(R.id.adview);
		moPubView.setAdUnitId("YOUR_AD_UNIT_ID");
		try {
			moPubView.loadAd();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) 
    {
        // Order matters here. Preferences load first because they decide mCurrentMapMode and the
        // save path. The background service is stopped before the recent track and waypoint files
        // are read and then reopened in append mode. Window features are requested before the
        // first setContentView, which Android requires.
        super.onCreate(savedInstanceState);
    	mThis = this;
 
    	mIsStartBackgroundTracking = false;
    	loadPreferences();
    	
		 stopBackgroundTrack();
		 loadRecentTrackLocations();
		 loadRecentWaypoints();
		 openTrackFile();
		 openWaypointFile(); 
		 loadTargetHistory();
		 loadSearchHistory();
		 openRealtimeKmlWriter(); 
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The control overlay is inflated once here. The mode switch attaches it, and only after
		// that can initControls find its views.
		LayoutInflater mInflater =  (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mMyView = mInflater.inflate(R.layout.main, null);

		if (mCurrentMapMode == GOOGLE_MAP_MODE)
			switchGoogleMapMode(true);
		else
			switchOffroadMapMode(true);
		
		initControls();
		mGpsStatusAcquiringImage = BitmapFactory.decodeResource(getResources(), R.drawable.gps_acquiring);   
		mGpsStatusOnImage = BitmapFactory.decodeResource(getResources(), R.drawable.gps_on);
		mGpsStatusNotEnabled = BitmapFactory.decodeResource(getResources(), R.drawable.gps_not_enabled);
		
		mWakeLock = (((PowerManager)getSystemService(Context.POWER_SERVICE)). newWakeLock(
		                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MapsActivity"));
		
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	    mIsGpsProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// The view thread starts before tryLocateMyLocation, because a fix it delivers ends in
		// updateViewOnce, which posts to mUpdateViewThreadHandler.
		mUpdateViewThread.start();
		
	    mUpdateViewThreadHandler = new Handler(mUpdateViewThread.getLooper());
	    mMainViewHandler = new Handler();
		
		// If GPS is off, the user is sent to the system location settings. Setup continues, and
		// the status shows the not-enabled image.
		if (mIsGpsProviderEnabled == false) {
			Toast.makeText(this, getString(R.string.turn_on_gps), Toast.LENGTH_LONG).show();
			startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}
		
		tryLocateMyLocation();
		
		// Restores a waypoint that was being edited in the mark dialog before the activity was
		// recreated.
		if(savedInstanceState != null) {
			mMarkingWaypoint = savedInstanceState.getParcelable(STATE_MANUAL_INPUT_WAYPOINT);
		}
		
		checkAndLoadAd();
    }

    /**
     * Saves the waypoint being edited so the mark dialog can be filled again after recreation; a
     * null value is stored as null.
     */
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putParcelable(STATE_MANUAL_INPUT_WAYPOINT, mMarkingWaypoint);
    }

	/**
	 * Computes magnetic declination for the current latitude, longitude, altitude and time. With
	 * no location, the previous value stays in use, and it starts at zero.
	 */
	private void refreshGeomagneticField() {
		if (mCurrentLocation != null) {
			GeomagneticField magneticField = new GeomagneticField((float)mCurrentLocation.getLatitude(),
						(float)mCurrentLocation.getLongitude(), (float)mCurrentLocation.getAltitude(), 
						System.currentTimeMillis());
			mMagneticFieldDeclination = magneticField.getDeclination(); 
		}
	}

    Thread mLocateMyLocationThread = null;
    /**
     * An existing location is fed through onLocationChanged again. Because it is zero meters from
     * itself, it takes the filtered branch and only refreshes the info text. Otherwise at most one
     * background thread reads the last known fix. It passes the fix on only if there is still no
     * location, or if the fix is at least as new as one that arrived in the meantime.
     */
    private void tryLocateMyLocation() {
    	if (mCurrentLocation != null) {
    		onLocationChanged(mCurrentLocation);
    	} else {
    		if (mLocateMyLocationThread != null && mLocateMyLocationThread.isAlive())
    			return;
    		
    		mLocateMyLocationThread = new Thread("mylocation") {
    			public void run() {
    	    	// Runs on the mylocation thread, so onLocationChanged is entered off the main
    	    	// thread and depends on mLockTrack.
    	    	Location loc = getLastKnownLocation();
    	    	if (loc != null) { 
    	    		if (mCurrentLocation == null)
    	    			onLocationChanged(loc);
    	    		else if (loc.getTime() >= mCurrentLocation.getTime()) {
    	    			onLocationChanged(loc);
    	    		}
    	    	}
    		}
    		};
    		
    		mLocateMyLocationThread.start();
    	}
		
    }

	/**
	 * In Google mode the ruler's pixel length is computed from the meter value for the current
	 * level; the off-road view supplies both pixels and distance itself. Level 22 would index past
	 * the 21-entry table, hence the clamp to 21.
	 */
	private void updateZoomRuler() {
		if (mCurrentMapMode == GOOGLE_MAP_MODE) {
         	if (mCurrentZoomLevel > 21)
         		mCurrentZoomLevel = 21;
         	
         	float pixels = mGmapView.getMapview().getProjection().metersToEquatorPixels(mZoomLevelDistance[mCurrentZoomLevel - 1]);
         	mRulerIndicator.setRulerPixels(pixels, mZoomLevelDistance[mCurrentZoomLevel - 1], mDistanceUnit, this);
		}
		else if (mCurrentMapMode == OFFROAD_MAP_MODE){			
			mRulerIndicator.setRulerPixels(mOffroadMapView.getRulerPixels(), mOffroadMapView.getRulerDistance(), mDistanceUnit, this);
		}
	}

    public boolean hasMarkedTargetLocation() {
    	return mTargetMarkedLocation != null;
    }

    /**
     * Moves a target to the front of the history. A match needs exactly equal longitude and
     * latitude, and a matched entry keeps its old name. A new entry goes in at index 0, and the
     * oldest is dropped past the cap: with a cap of 10, an eleventh target evicts index 10.
     */
    private void updateTargetHistory(Location loc, String name) {
    	Waypoint wpToInsert = null;
    	for (int i = 0; i< mTargetHistory.size(); i++) {
    		if (loc.getLongitude() == mTargetHistory.get(i).mLocation.getLongitude() && loc.getLatitude() == mTargetHistory.get(i).mLocation.getLatitude()) {
    			wpToInsert = mTargetHistory.get(i);
    			break;
    		}
    	}
    	if (wpToInsert != null) {
    		mTargetHistory.remove(wpToInsert);
    		mTargetHistory.add(0, wpToInsert);
    	} else {
        	wpToInsert = new Waypoint();
        	wpToInsert.mLocation = loc;
        	wpToInsert.mName = name;

    		mTargetHistory.add(0, wpToInsert);
    		if (mTargetHistory.size() > mMaxTargetHistory)
    			mTargetHistory.remove(mTargetHistory.size() - 1);
    	}
    }

	/**
	 * Same most-recently-used rule as the target history, matched by string equality. Null or
	 * empty names are ignored.
	 */
	private void updateSearchHistory(String name){
    	if (name == null || name.length() == 0)
    		return;

    	String nameToInsert = null;
    	for (int i = 0; i < mSearchHistory.size(); i++) {
    		if (mSearchHistory.get(i).equals(name)) {
    			nameToInsert = mSearchHistory.get(i);
    			break;
    		}
    	}
    	if (nameToInsert != null) {
    		mSearchHistory.remove(nameToInsert);
    		mSearchHistory.add(0, nameToInsert);
    	} else {
    		mSearchHistory.add(0, name);
    		if (mSearchHistory.size() > mMaxSearchHistory)
        		mSearchHistory.remove(mSearchHistory.size() - 1);
    	}
    }

	/**
	 * Sets the target, logs it to the KML writer, records it in the history and pushes it to the
	 * active view before redrawing.
	 */
	public void markLocationAsTarget(Location loc, String name) {
		mTargetMarkedLocation = loc;
		mTargetName = name;
		realtimeKmlWriterSaveMark(loc, name);
		updateTargetHistory(loc, name);
		refreshTarget();
		updateViewOnce(0);
	}

	/**
	 * Null locations are ignored. As a target, the location replaces the current target. Otherwise
	 * it is appended to the waypoints and written to both the RecentWaypoint file and the KML log.
	 */
	public void markLocation(Location loc, String name, boolean asTarget) {
		if (loc != null) {
			if (asTarget) {
				mTargetMarkedLocation = loc;
				mTargetName = name;
				realtimeKmlWriterSaveMark(loc, name);
				updateTargetHistory(loc, name);
				refreshTarget();
			} else {
				Waypoint wp = new Waypoint();
				wp.mLocation = loc;
				wp.mName = name;
				mMyWaypoints.add(wp);
				saveWaypoint(wp);
				realtimeKmlWriterSaveMark(loc, name);
			}
			updateViewOnce(0);
		}
	}

	/**
	 * Does nothing until a first fix exists.
	 */
	public void markCurrentLocationAsTarget(String name) {
		if (mCurrentLocation != null)
			markLocationAsTarget(mCurrentLocation, name);
	}

	/**
	 * Clears the target and the direction path under the track lock, because the view thread reads
	 * them while drawing.
	 */
	public void clearCurrentTarget() {
		if (mTargetMarkedLocation != null) {
			mLockTrack.lock();
			mTargetMarkedLocation = null;
			mTargetName = null;
			mDirectionPath.clear();
			refreshTarget();
			mLockTrack.unlock();
			updateViewOnce(0);
		}
	}
	
	/**
	 * The location is copied, so later changes to mCurrentLocation, such as demo speed set by
	 * updateCurrentLocationInfo, do not alter the stored waypoint. The view refresh runs even when
	 * no fix exists.
	 */
	public void markCurrentLocation(String name) {
	  if (mCurrentLocation != null) {
			Waypoint wp = new Waypoint();
			wp.mLocation = new Location(mCurrentLocation);
			wp.mName = name;
			mMyWaypoints.add(wp);
			saveWaypoint(wp);
			realtimeKmlWriterSaveMark(mCurrentLocation, name);
	  }	
	  refreshTarget();
	  updateViewOnce(0);
	}
  
	/**
	 * Applies an alpha from 0 to 255 to the zoom buttons and the GPS icon. In night mode the mark,
	 * exit and compass controls get 50 more, so 100 becomes 150 for them.
	 */
	private void updateButtonTransparency (int nTransparencyValue) {
		mButtonZoomout.setAlpha(nTransparencyValue);
		mButtonZoomout.invalidate();
		mButtonZoomin.setAlpha(nTransparencyValue);
		mButtonZoomin.invalidate();
		mImageGpsStatus.setAlpha(nTransparencyValue);
		mImageGpsStatus.invalidate();
		if (nTransparencyValue == mButtonNightTransparency)
			nTransparencyValue += 50;
		mMarkButton.setAlpha(nTransparencyValue);
		mMarkButton.invalidate(); 
		mButtonExitMapView.setAlpha(nTransparencyValue);
		mButtonExitMapView.invalidate();
		mCompassView.setAlpha(nTransparencyValue);
		mCompassView.invalidate();
	}
	
	/**
	 * Picks the text color from the map background: white over satellite imagery and black over
	 * the plain Google map. The off-road view uses black for DAYLIGHT, red with dimmer controls
	 * for NIGHT, and white for any other theme.
	 */
	public void updateGpsRulerTextColor() {
		if (mCurrentMapMode == GOOGLE_MAP_MODE) {
			if (mGmapView != null && mGmapView.getMapview().isSatellite()) {
				mGpsTextView.setTextColor(Color.WHITE);
				mSpeedTextView.setTextColor(Color.WHITE);
				mStatTextView.setTextColor(Color.WHITE);
				mSatelliteTextView.setTextColor(Color.WHITE);
				mCompassTextView.setTextColor(Color.WHITE);
				mRulerIndicator.setTextColor(Color.WHITE);
				
				updateButtonTransparency(mButtonTransparency); 
			} else {
				mGpsTextView.setTextColor(Color.BLACK);
				mSpeedTextView.setTextColor(Color.BLACK);
				mStatTextView.setTextColor(Color.BLACK);
				mSatelliteTextView.setTextColor(Color.BLACK);
				mCompassTextView.setTextColor(Color.BLACK);
				mRulerIndicator.setTextColor(Color.BLACK);
				updateButtonTransparency(mButtonTransparency); 
			}
		} else if (mCurrentMapMode == OFFROAD_MAP_MODE){
			if (mPrefColorTheme.equals("DAYLIGHT"))	{
				mGpsTextView.setTextColor(Color.BLACK);
				mSpeedTextView.setTextColor(Color.BLACK);
				mStatTextView.setTextColor(Color.BLACK);
				mSatelliteTextView.setTextColor(Color.BLACK);
				mCompassTextView.setTextColor(Color.BLACK);
				mRulerIndicator.setTextColor(Color.BLACK);
				updateButtonTransparency(mButtonTransparency); 
			} else if (mPrefColorTheme.equals("NIGHT")) {
				mGpsTextView.setTextColor(Color.RED);
				mSpeedTextView.setTextColor(Color.RED);
				mStatTextView.setTextColor(Color.RED);
				mSatelliteTextView.setTextColor(Color.RED);
				mCompassTextView.setTextColor(Color.RED);
				mRulerIndicator.setTextColor(Color.RED);
				updateButtonTransparency(mButtonNightTransparency);
			} else {
				mGpsTextView.setTextColor(Color.WHITE);
				mSpeedTextView.setTextColor(Color.WHITE);
				mStatTextView.setTextColor(Color.WHITE);
				mSatelliteTextView.setTextColor(Color.WHITE);
				mCompassTextView.setTextColor(Color.WHITE);
				mRulerIndicator.setTextColor(Color.WHITE);
				updateButtonTransparency(mButtonTransparency);
			}
		}
	}

	/**
	 * Sizes come from preferences and are applied in scale-independent pixels; the stat and
	 * satellite lines keep their layout size.
	 */
	public  void updateGpsRulerTextSize(){
			mGpsTextView.setTextSize(mLocationTxtSize);
			mSpeedTextView.setTextSize(mSpeedTxtSize);
			mCompassTextView.setTextSize(mOrientationTxtSize);
	}

	/**
	 * Connects the two zoom buttons to the active view. In Google mode the level is read back from
	 * the map after the controller call, so mCurrentZoomLevel follows what the map applied even if
	 * the call threw. The 2000 ms delayed refresh repeats the text update once the map has changed
	 * level.
	 */
	private void initZoomHandler() {
		mButtonZoomin = (ImageButton)findViewById(R.id.ibtn_zoomin);
		mButtonZoomin.setOnClickListener(new  View.OnClickListener() {			
			public void onClick(View v) {
				if (mCurrentMapMode == GOOGLE_MAP_MODE) {
					try {  
						mGmapController.zoomOut();
					} catch (OutOfMemoryError e){
						System.gc();
						e.printStackTrace();
						Toast.makeText(mThis, e.toString(), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(mThis, e.toString(), Toast.LENGTH_SHORT).show();
					}
					mCurrentZoomLevel = mGmapView.getMapview().getZoomLevel(); 
					updateViewOnce(2000);
				} else if (mCurrentMapMode == OFFROAD_MAP_MODE){
					mOffroadMapView.zoomOutMap();
					mCurrentZoomLevel = mOffroadMapView.getZoomLevel();
					updateViewOnce(0);
				}
			}
		});
		
		mButtonZoomout = (ImageButton)findViewById(R.id.ibtn_zoomout);
		mButtonZoomout.setOnClickListener(new  View.OnClickListener() {			
			public void onClick(View v) {
				if (mCurrentMapMode == GOOGLE_MAP_MODE) {
					// Keeps the Google level at or below 21, the highest level mZoomLevelDistance
					// covers.
					if (mCurrentZoomLevel < 21) { 
						try {  
							mGmapController.zoomIn();
						} catch (OutOfMemoryError e){
							System.gc();
							e.printStackTrace();
							Toast.makeText(mThis, e.toString(), Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(mThis, e.toString(), Toast.LENGTH_SHORT).show();
						}
						mCurrentZoomLevel = mGmapView.getMapview().getZoomLevel();
						updateViewOnce(2000);
					}
				} else if (mCurrentMapMode == OFFROAD_MAP_MODE){
					mOffroadMapView.zoomInMap();
					mCurrentZoomLevel = mOffroadMapView.getZoomLevel();
					updateViewOnce(0);
				}
			}
		});
	}
	
	/**
	 * Connects the handlers first, then looks up the overlay views. Both steps need mMyView to be
	 * attached to the window already.
	 */
	private void initControls() { 
		initZoomHandler();
		initToggleInfoHandler();
		initMarkHandler();
		initExitMapViewHandler();
		iniSwitchMapModeHandler();
		iniSelectLayersHandler();
		iniToggleToolbarHandler();

		
		mRulerIndicator = (RulerIndicator)findViewById(R.id.ruler_indicator);
		mImageGpsStatus =  (ImageView)findViewById(R.id.img_gps_status);	
		
		mCompassView = (CompassView)findViewById(R.id.compass_view);
		
		mGpsTextView = (TextView)findViewById(R.id.gps_location_id);
		mCompassTextView = (TextView)findViewById(R.id.txt_compass_status);
		mSpeedTextView = (TextView)findViewById(R.id.gps_speed_id);
		mStatTextView = (TextView)findViewById(R.id.txt_track_stat_id);
		mSatelliteTextView = (TextView)findViewById(R.id.gps_sattelite_id);

		updateGpsRulerTextColor();
		updateGpsRulerTextSize();
	}
	
	private boolean mInfoShow = true;
	
	/**
	 * Toggles the info panel between visible and invisible; INVISIBLE keeps the panel's layout
	 * space.
	 */
	private void initToggleInfoHandler(){
		mToggleInfo = (ImageButton)findViewById(R.id.toggle_info_id);
		mToggleInfo.setOnClickListener(new  View.OnClickListener() {			
			public void onClick(View v) {
				mInfoShow = !mInfoShow;
				LinearLayout infoPanel = (LinearLayout)findViewById(R.id.info_panel);
				infoPanel.setVisibility(mInfoShow ? LinearLayout.VISIBLE : LinearLayout.INVISIBLE);
			}
	});
	}
		
	
	/**
	 * Uses the same priority as the back key: browsing first, then set-target mode, then
	 * choose-target mode.
	 */
	private void initExitMapViewHandler(){
		mButtonExitMapView = (ImageButton)findViewById(R.id.ibtn_exitmapview);
		mButtonExitMapView.setOnClickListener(new  View.OnClickListener() {			
			public void onClick(View v) {
			if (mIsBrowsingMapMode)
				exitBrowseMode();
			else if (mSettingTargetByTapMap)
				cancelSettingTarget();
			else if (mChoosingTargetByTapMap)
				cancelChoosingTarget();
			}
		});
	}
	
	/**
	 * Opens the mark dialog filled with the current fix and a timestamp name in
	 * yyyy_MM_dd_HH_mm_ss form. With no fix, the dialog opens empty.
	 */
	private void initMarkHandler(){
		mMarkButton = (ImageButton)findViewById(R.id.ibtn_mark_target);
		mMarkButton.setOnClickListener(new  View.OnClickListener() {			
			public void onClick(View v) {
				if (mCurrentLocation != null) {
						mMarkingWaypoint = new Waypoint();
	    				mMarkingWaypoint.mLocation = mCurrentLocation;

	    				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");  
	    				mMarkingWaypoint.mName = dateFormat.format(new Date());
	    		} else
	    			mMarkingWaypoint = null;
				
  				showDialog(DIALOG_MARK_LOCATION_ID);
			}
		});
	}

	/**
	 * Each press moves through four states: Google rotating, Google north-up, off-road rotating,
	 * off-road north-up, then back to Google rotating. North-up sets the bearing to 0 at once;
	 * rotation resumes on the next view-thread pass.
	 */
	private void switchMapMode() {
		if (mCurrentMapMode == GOOGLE_MAP_MODE && mPrefAutoRotateMap) {
			mPrefAutoRotateMap = false;
			mGmapView.setCompassBearing(0);
			mGmapView.postInvalidate();
		} else if (mCurrentMapMode == GOOGLE_MAP_MODE && mPrefAutoRotateMap == false) {
			mPrefAutoRotateMap = true;
			switchOffroadMapMode(false);
		} else if (mCurrentMapMode == OFFROAD_MAP_MODE && mPrefAutoRotateMap) {
			mPrefAutoRotateMap = false;
			mOffroadMapView.setCompassBearing(0);
		} else if (mCurrentMapMode == OFFROAD_MAP_MODE && mPrefAutoRotateMap == false) {
			mPrefAutoRotateMap = true;
			switchGoogleMapMode(false);
		}
	}

	private void iniSwitchMapModeHandler() {
		mSwitchMapMode = (ImageButton)findViewById(R.id.switch_map_modes_id);
		mSwitchMapMode.setOnClickListener(new  View.OnClickListener() {			
			public void onClick(View v) {
				switchMapMode();
			}
		});
	}
	
	private void iniSelectLayersHandler() {
		mSelectLayers = (ImageButton)findViewById(R.id.select_layers_id);
		mSelectLayers.setOnClickListener(new  View.OnClickListener() {			
			public void onClick(View v) {

				SelectLayers();
			}
		});
	}
	
	/**
	 * The hide and show buttons swap places. Hiding the toolbar reveals the show button, showing
	 * it hides that button again, and the show button starts hidden.
	 */
	private void iniToggleToolbarHandler() {
		mHideToolbar = (ImageButton)findViewById(R.id.hide_toolbar_id);
		mShowToolbar = (ImageButton)findViewById(R.id.show_toolbar_id);
		
		mHideToolbar.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				RelativeLayout toolbarPanel = (RelativeLayout) findViewById(R.id.toolbar_panel);
				toolbarPanel.setVisibility(View.INVISIBLE);
				mShowToolbar.setVisibility(View.VISIBLE);
			}
		});

		mShowToolbar.setOnClickListener(new  View.OnClickListener() {
			public void onClick(View v) {
				RelativeLayout toolbarPanel = (RelativeLayout) findViewById(R.id.toolbar_panel);
				toolbarPanel.setVisibility(View.VISIBLE);
				mShowToolbar.setVisibility(View.INVISIBLE);

			}
		});

		 mShowToolbar.setVisibility(View.INVISIBLE); 
	}  


	private boolean mFirstShowExitBrowseTip = true;   
	/**
	 * Enters browsing mode, where the map no longer follows the fix or turns with the compass. The
	 * exit hint toast appears once per activity instance.
	 */
	public void setButtonExitMapViewVisible() {     
		mIsBrowsingMapMode = true; 
		mButtonExitMapView.setVisibility(View.VISIBLE);
		if (mFirstShowExitBrowseTip)   {   
			mFirstShowExitBrowseTip = false;
			Toast.makeText(this, getString(R.string.return_exit_browsing), Toast.LENGTH_SHORT).show();
		}	
	}

	/**
	 * Lets the view thread run nCount extra browsing steps. Ignored unless the off-road view is in
	 * browsing mode.
	 */
	public void startOffroadViewBrowsingAnimate(int nCount) {  
		if (mIsBrowsingMapMode && mCurrentMapMode == OFFROAD_MAP_MODE) {
			mOffroadViewBrowsingAnimateCount  = nCount;		
			mUpdateViewThreadHandler.post(mUpdateViewRunnable);
		}
	}

	/**
	 * Draws the off-road surface directly from the view thread. Physics and drawing run under the
	 * track lock so no track vector changes mid-frame. The canvas is posted in finally only when
	 * one was obtained, since lockCanvas returns null while the surface is not ready.
	 */
	@SuppressLint("WrongCall") 
	private void updateOffroadView() {  
		if (mOffroadMapView.mInPauseState == false) {
			Canvas c = null;
			try {
				c = mOffroadMapView.getHolder().lockCanvas(null);
				synchronized (mOffroadMapView.getHolder()) {
					mLockTrack.lock();
					mOffroadMapView.updatePhysics();		
					mOffroadMapView.onDraw(c);
					mLockTrack.unlock(); 
				}
			} finally {
				// unlock the canvas and draw if canvas is available
				if (c != null)
					mOffroadMapView.getHolder().unlockCanvasAndPost(c);
			}
		}
	}

	/**
	 * Normalizes the heading to 0 to 359 and appends an eight-way label in 45-degree sectors
	 * centred on each direction. For 370 the floor term is 360, giving 10 and N; for -5 it is
	 * -360, giving 355 and N.
	 */
	private void updateCompassText() {		
		if (mCompassTextView != null) {
			int degree = (int)(mCompassDegree - (int)Math.floor(mCompassDegree/360) * 360);
			if (degree >= 0 && degree < 23)
				mCompassTextView.setText(new StringBuilder().append((new Integer(degree)).toString()).append((char) 0x00B0).append(" N").toString());
			else if (degree >= 23 && degree < 68)
				mCompassTextView.setText(new StringBuilder().append((new Integer(degree)).toString()).append((char) 0x00B0).append(" NE").toString());
			else if (degree >= 68 && degree < 113)
				mCompassTextView.setText(new StringBuilder().append((new Integer(degree)).toString()).append((char) 0x00B0).append(" E").toString());
			else if (degree >= 113 && degree < 158)
				mCompassTextView.setText(new StringBuilder().append((new Integer(degree)).toString()).append((char) 0x00B0).append(" SE").toString());
			else if (degree >= 158 && degree < 203)
				mCompassTextView.setText(new StringBuilder().append((new Integer(degree)).toString()).append((char) 0x00B0).append(" S").toString());
			else if (degree >= 203 && degree < 248)
				mCompassTextView.setText(new StringBuilder().append((new Integer(degree)).toString()).append((char) 0x00B0).append(" SW").toString());
			else if (degree >= 248 && degree < 293)
				mCompassTextView.setText(new StringBuilder().append((new Integer(degree)).toString()).append((char) 0x00B0).append(" W").toString());
			else if (degree >= 293 && degree < 338)
				mCompassTextView.setText(new StringBuilder().append((new Integer(degree)).toString()).append((char) 0x00B0).append(" NW").toString());
			else if (degree >= 338 && degree <= 360)
				mCompassTextView.setText(new StringBuilder().append((new Integer(degree)).toString()).append((char) 0x00B0).append(" N").toString());
		}
	}
	
	/**
	 * Numeric preferences are stored as strings and parsed with new Integer, which throws
	 * NumberFormatException for non-numeric text. Zoom level and map mode are read only while
	 * still -1, so returning from settings does not reset them.
	 */
	public void loadPreferences() {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mPrefAutoRotateMap = myPrefs.getBoolean("pref_auto_rotate_map_key", true);
		mPrefKeepScreenOn = myPrefs.getBoolean("pref_keep_screen_on_key", true);
		mPrefScreenRefreshRateSleep = new Integer(myPrefs.getString("pref_screen_refresh_rate_key", "20"));
		mPrefResetDistance = new Integer(myPrefs.getString("pref_distance_reset_track_key", "20000"));
		mMaxTrackLocations = new Integer(myPrefs.getString("pref_max_track_locations_key", "50000")); 
		mPrefColorTheme = myPrefs.getString("pref_color_theme_key", "DEFAULT");
		mDefaultPath  = myPrefs.getString("pref_default_save_path_key", "");
		mPrefMinRequiredAccuracy = new Integer(myPrefs.getString("pref_min_required_accuracy", "200"));
		mPrefMinTrackDistance = new Integer(myPrefs.getString("pref_min_tracking_distance_key", "5"));
		mLocationUnit = new Integer(myPrefs.getString("pref_location_unit_format_key", "3"));
		mSpeedUnit = new Integer(myPrefs.getString("pref_speed_unit_key", "1"));
		mDistanceUnit = new Integer(myPrefs.getString("pref_distance_unit_key", "1"));
		mSpeedTxtSize = new Integer(myPrefs.getString("pref_speed_txt_size_key", "32"));
		mLocationTxtSize = new Integer(myPrefs.getString("pref_location_txt_size_key", "20"));
		mOrientationTxtSize = new Integer(myPrefs.getString("pref_orientation_txt_size_key", "24"));
		
		// An empty save path gets a default that is written back. Any other path gets a trailing
		// slash, because file names are appended to it directly.
		if (mDefaultPath.length() == 0) {
			mDefaultPath = "/sdcard/GpsCompassMap/";
			SharedPreferences.Editor editor = myPrefs.edit();
			editor.putString("pref_default_save_path_key", mDefaultPath);
			editor.commit();
		} else if (mDefaultPath.endsWith("/") == false)
			mDefaultPath += "/";

		if (mCurrentZoomLevel == -1)
			mCurrentZoomLevel = myPrefs.getInt("pref_map_zoom_level", 15); 
	    if (mCurrentMapMode == -1)
	    	mCurrentMapMode = myPrefs.getInt("pref_last_map_mode", GOOGLE_MAP_MODE);
	    
	    // load preferences for 2 track view modes
	    if (mGmapView != null)
	    	mGmapView.getTrackOverlay().loadPreferences(this);
	    if (mOffroadMapView != null)
	    	mOffroadMapView.loadPreferences();  
		
	    // The wake lock is still null during the first call from onCreate, so it is first acquired
	    // in onResume.
	    if (mPrefKeepScreenOn && mWakeLock != null && !mWakeLock.isHeld()) 
        	mWakeLock.acquire();
	}

	/**
	 * On each start, may show the per-version dialogs, then warns with a toast when no network is
	 * connected.
	 */
	@Override
	public void onStart() { 

		super.onStart();
		showVersionHistoryOnFirstRun();
		checkNetwork();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Listeners and the screen wake lock are released while the activity is not in the foreground;
	 * onResume registers and acquires them again.
	 */
	@Override	
	public void onPause() {
		unRegisterServicesCbk();

		if (mWakeLock != null && mWakeLock.isHeld()) 
			mWakeLock.release();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();	
		registerServiceCbk();	
		
		if (mPrefKeepScreenOn && mWakeLock != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire(); 
		}
	}
	
	/**
	 * Saves zoom level and map mode for the next launch and deletes the temporary share file.
	 */
	@Override
	public void onDestroy() {
		unRegisterServicesCbk();
		
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = myPrefs.edit();
		editor.putInt("pref_map_zoom_level", mCurrentZoomLevel);
		editor.commit();
		editor.putInt("pref_last_map_mode", mCurrentMapMode);
		editor.commit();
		
		File trackFile = new File(mDefaultPath + "share_track.kml");
		if (trackFile.exists())
			trackFile.delete();
		
		// When the system destroys the screen, its files are still open and close here. Exiting
		// with back and starting background tracking close them before they finish.
		if (!isFinishing()) {
			closeTrackFile();
			closeWaypointFile();
			closeRealtimeKmlWriter();
		}
		// Stops the view thread's looper; messages still queued are discarded.
		mUpdateViewThread.quit();
		super.onDestroy();
	}
	
	public boolean isLocationProviderEnabled(String provider){
		return mLocationManager.isProviderEnabled(provider);
	}
	
	/**
	 * Requests GPS fixes with no minimum interval and a minimum distance of mPrefMinTrackDistance
	 * meters, then tells the listener right away whether the provider is enabled. If the device
	 * has no GPS provider, the listener is told it is disabled and its updates are removed.
	 */
	public void requestLocationUpdates(LocationListener listener){
		LocationProvider gpsProvider = mLocationManager.getProvider(LocationManager.GPS_PROVIDER);

		if (gpsProvider == null) {
			listener.onProviderDisabled(LocationManager.GPS_PROVIDER);
			mLocationManager.removeUpdates(listener);

			return;
		}

		String providerName = gpsProvider.getName();
		mLocationManager.requestLocationUpdates(providerName, 0, mPrefMinTrackDistance, listener);
		if (mLocationManager.isProviderEnabled(providerName))
			listener.onProviderEnabled(providerName);
		else 
			listener.onProviderDisabled(providerName);
	}

	/**
	 * Prefers a GPS fix up to MAX_LOCATION_AGE_MS old, then a network fix up to MAX_NETWORK_AGE_MS
	 * old, and otherwise returns null. A two-minute-old GPS fix is skipped, while a
	 * five-minute-old network fix is returned.
	 */
	public Location getLastKnownLocation() {
		Location loc = null;

		if ((loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)) != null) {
			if (loc.getTime() >= System.currentTimeMillis() - MAX_LOCATION_AGE_MS)
				return loc;
		}

		if ((loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)) != null) {
			if (loc.getTime() >= System.currentTimeMillis() - MAX_NETWORK_AGE_MS)
				return loc;
		}

		return null;
	}

	public void removeLocationUpdates(LocationListener listener){
		mLocationManager.removeUpdates(listener);
	}
	
	/**
	 * Leaves browsing mode in the active view. The Google map is re-centred on the current fix
	 * when one exists.
	 */
	private void exitBrowseMode() {
    	if (mIsBrowsingMapMode) {
    		if (mCurrentMapMode == GOOGLE_MAP_MODE) {
    			mGmapView.getMapview().exitBrowseMapMode();
    			if (mCurrentLocation != null) {
    				mGmapController.setCenter(new GeoPoint((int)(mCurrentLocation.getLatitude() * 1E6), (int)(mCurrentLocation.getLongitude() * 1E6)));
    				mGmapView.postInvalidate();
    			}
    		}
     		else if (mCurrentMapMode == OFFROAD_MAP_MODE) {
     			mOffroadMapView.exitBrowseMapMode();
     		}	 
  			mButtonExitMapView.setVisibility(View.GONE);
  			mIsBrowsingMapMode = false; 
    	}
	}
	
	/**
	 * Back first ends browsing or a tap-target mode. Otherwise a press within 2000 ms of the last
	 * one exits. A first press, or one more than 2000 ms after the last, vibrates, shows a hint
	 * and restarts the window. Exiting releases the wake lock, listeners and files, saves history,
	 * finishes, and ends the process a second later.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
            	if (mIsBrowsingMapMode)
            		exitBrowseMode();
            	else if (mSettingTargetByTapMap)
            		cancelSettingTarget();
            	else if (mChoosingTargetByTapMap)
            		cancelChoosingTarget();
            	else {
    				if (mLastBackButtonTime == 0) {
    					mLastBackButtonTime = System.currentTimeMillis();
    					Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    					v.vibrate(50);
    					Toast.makeText(this, getString(R.string.more_return_exit), Toast.LENGTH_SHORT).show();
    				} else if (System.currentTimeMillis() - mLastBackButtonTime < 2000) {
    					if (mWakeLock != null && mWakeLock.isHeld()) 
    						mWakeLock.release();
    					
    					unRegisterServicesCbk();	  					
    					closeTrackFile();
    					closeWaypointFile();
    					closeRealtimeKmlWriter();
    					saveTargetHistory();
    					saveSearchHistory();
    					mIsStartBackgroundTracking = false;
    					finish();
    					mMainViewHandler.postDelayed(mCompleteExitRunnable, 1000);
    					return super.onKeyDown(keyCode, event);
    				} else {
    					mLastBackButtonTime = System.currentTimeMillis();
    					Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    					v.vibrate(50);
    					Toast.makeText(this, getString(R.string.more_return_exit), Toast.LENGTH_SHORT).show();
    				}
            	}

                ret = true;
                break;
            default:
            	ret = super.onKeyDown(keyCode, event);
                break;
        }
		
		return ret;
	}
	
	/**
	 * MapActivity requires this; no route is displayed.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Offers the saved share_track.kml through a chooser. It runs on the main thread once the save
	 * thread is done, and if no handler starts it shows a toast.
	 */
	private final Runnable mSendTrackFileRunnable = new Runnable() {
		public void run() {
			try {			
				Intent msgIntent = new Intent(android.content.Intent.ACTION_SEND);
				msgIntent.setType("text/plain");				
				msgIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, MapsActivity.this.getString(R.string.share_track_title));
				msgIntent.putExtra(android.content.Intent.EXTRA_TEXT, MapsActivity.this.getString(R.string.share_track_body));
				msgIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mDefaultPath + "share_track.kml")));
				startActivity(Intent.createChooser(msgIntent, getResources().getString(R.string.share_track)));
			} catch (Exception e) {
				Log.e(TAG, "sendPictureMessage() failed to start activity.", e);
				Toast.makeText(mThis, "No handler", Toast.LENGTH_LONG).show(); 
			}
		}
	};

	
	final String mTmpKmlFile = "share_track.kml"; 
	/**
	 * Updates the status image and text views, so it is always posted to the main handler.
	 */
	private final Runnable mMainViewRunnable = new Runnable() {
		public void run() {
			updateGpsStatus();
			updateCompassText();
		}
	};
	
	/**
	 * Runs on the view thread and loops while work remains: a compass animation outside browsing,
	 * a one-shot refresh, or pending off-road browsing steps. Every post queues on the same
	 * looper, so a later post usually finds no work and returns at once.
	 */
	private final Runnable mUpdateViewRunnable = new Runnable() {
		public void run() {
			while (mCompassRotateStepCount != 0 && mIsBrowsingMapMode == false || mUpdateViewOnce || 
					mCurrentMapMode == OFFROAD_MAP_MODE && mOffroadViewBrowsingAnimateCount > 0 && mIsBrowsingMapMode){
				// Each frame advances the heading one step, and the last step snaps to the target.
				// From 350 toward 10 the step is 2; the heading reaches 370 after ten frames, then
				// snaps to exactly 10.
				if (mIsBrowsingMapMode == false &&mCompassRotateStepCount != 0) {
					mCompassDegree += mCompassRotateStep;
					mCompassRotateStepCount--;
					if (mCompassRotateStepCount <= 0) {
						mCompassDegree = mNewCompassDegree;
						mCompassRotateStepCount = 0;
						mCompassRotateStep = 0;
					}
				}

				if (mUpdateViewOnce)
					mUpdateViewOnce = false;

				mCompassView.setCompassDegree(mCompassDegree);

				// Text views are touched only on the main thread, so the text update is posted
				// instead of run here.
				mMainViewHandler.post(mMainViewRunnable);
				updateZoomRuler();

				if (mCurrentMapMode == GOOGLE_MAP_MODE && mGmapView != null) {
					if (mPrefAutoRotateMap)
						mGmapView.setCompassBearing(mCompassDegree);
					else
						mGmapView.setCompassBearing(0);
					mGmapView.postInvalidate();
				} else if (mCurrentMapMode == OFFROAD_MAP_MODE && mOffroadMapView != null) {
					if (mPrefAutoRotateMap)
						mOffroadMapView.setCompassBearing(mCompassDegree);
					else
						mOffroadMapView.setCompassBearing(0);

					if (mOffroadViewBrowsingAnimateCount > 0) {
						mOffroadMapView.stepBrowsing();
						mOffroadViewBrowsingAnimateCount--;
					}

					// Waits at most 50 times 10 ms, half a second, for the surface to become
					// drawable. After that it draws anyway, and updateOffroadView handles a null
					// canvas.
					int nTry = 0;  
					while (mOffroadMapView != null && mOffroadMapView.isViewReadyDraw() == false && nTry < 50) {
						try {
							Thread.sleep(10);  
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						nTry++;
					}

					updateOffroadView();
				}

				// Paces frames: 20 ms by default in off-road mode and three times that for the
				// Google map, which redraws through postInvalidate.
				try {
					if (mCurrentMapMode == OFFROAD_MAP_MODE)
						Thread.sleep(mPrefScreenRefreshRateSleep);
					else
						Thread.sleep(mPrefScreenRefreshRateSleep * 3);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	// demo track played by playDemo()
		private String sTestPath = "-74.008,40.70798,0 -74.00912,40.70929,0 -74.00955,40.70961,0 -74.00998,40.70981,0 -74.00998,40.70981,0 -74.01121000000001,40.71036,0 -74.01121000000001,40.71036,0 -74.01018000000001,40.7121,0 -74.00966,40.71273,0 -74.00966,40.71273,0 -74.01346,40.71443,0 -74.01346,40.71443,0 -74.01343,40.71468,0 -74.01318999999999,40.71532,0 -74.01203,40.72031,0 -74.01107,40.72516,0 -74.01107,40.72516,0 -74.00991000000001,40.72503,0 -74.00952,40.72488,0 -74.00891,40.72444,0 -74.00839000000001,40.72398,0 -74.00789,40.72367,0 -74.00789,40.72367,0 -74.00766,40.72395,0 -74.00702,40.7245,0 -74.00694,40.72489,0 -74.00699,40.72517,0 -74.00717,40.72545,0 -74.00749999999999,40.7257,0 -74.00785000000001,40.72582,0 -74.01088,40.72617,0 -74.01170000000001,40.72631,0 -74.01284,40.72644,0 -74.02034,40.72751,0 -74.02576999999999,40.72836,0 -74.03254,40.72926,0 -74.0354,40.73003,0 -74.0358,40.73017,0 -74.03621,40.73042,0 -74.03682000000001,40.7309,0 -74.03746,40.73126,0 -74.0378,40.7314,0 -74.03962,40.73151,0 -74.03974,40.73157,0 -74.04486,40.73203,0 -74.04534,40.73204,0 -74.04629,40.73195,0 -74.04629,40.73195,0 -74.04801000000001,40.73172,0 -74.05056,40.73121,0 -74.05101000000001,40.73119,0 -74.05146000000001,40.73125,0 -74.05207,40.73144,0 -74.05240000000001,40.73162,0 -74.05271999999999,40.73186,0 -74.05497,40.73389,0 -74.05977,40.73797,0 -74.06014,40.73821,0 -74.06155,40.73888,0 -74.06236,40.73911,0 -74.06335,40.73929,0 -74.06335,40.73929,0 -74.06422000000001,40.73944,0 -74.06422000000001,40.73944,0 -74.06467000000001,40.73954,0 -74.06484,40.73976,0 -74.06482,40.73989,0 -74.06482,40.73989,0 -74.06413000000001,40.74065,0 -74.06354,40.74158,0 -74.0634,40.74188,0 -74.06263,40.7445,0 -74.06177,40.74695,0 -74.06045,40.74942,0 -74.06017,40.74979,0 -74.05941,40.7506,0 -74.05846,40.75141,0 -74.05624,40.75418,0 -74.05441,40.75667,0 -74.05401999999999,40.75708,0 -74.05192,40.75902,0 -74.05143,40.75952,0 -74.051,40.76004,0 -74.04935,40.76225,0 -74.04898,40.76285,0 -74.04675,40.766,0 -74.04369,40.76998,0 -74.04257,40.77151,0 -74.04201000000001,40.77241,0 -74.04139000000001,40.77435,0 -74.04121000000001,40.77471,0 -74.03736000000001,40.78046,0 -74.03703,40.78086,0 -74.03519,40.78268,0 -74.03314,40.78489,0 -74.03232,40.78606,0 -74.03098,40.78779,0 -74.03098,40.78779,0 -74.02818000000001,40.78669,0 -74.02594000000001,40.78558,0 -74.02292,40.78415,0 -74.02276999999999,40.78411,0 -74.02276999999999,40.78411,0 -74.02292,40.78493,0 -74.02334000000001,40.78632,0 -74.02357000000001,40.78771,0 -74.02337,40.78992,0 -74.02330000000001,40.7901,0 -74.02121,40.7925,0 -74.02121,40.7925,0 -74.02201,40.79286,0 -74.02201,40.79286,0 -74.021,40.79351,0 -74.02079999999999,40.79369,0 -74.02067,40.79397,0 -74.01994000000001,40.79483,0";
		/**
		 * Non-null while the demo runs; playDemo uses it to decide between starting and
		 * cancelling.
		 */
		private Thread mTestThread = null;  
		private float mTestSpeed = 0; 
		private float mTestGpsBearing = 0;
		private float mTestAccuracy = 0;
		private boolean mTestCanceled = false;

		/**
		 * Posted 1000 ms after finish when back is pressed twice, to end the process.
		 */
		private Runnable mCompleteExitRunnable = new Runnable() {
			public void run() {
				System.exit(0);
			}
		};

		/**
		 * Starts a demo thread that replays sTestPath, feeding one point every 200 ms through
		 * onLocationChanged; a call while it runs only sets the cancel flag. Fake speed cycles 0
		 * to 100, bearing steps by 10 degrees and wraps at 360, and accuracy cycles 0 to 99.
		 * updateCurrentLocationInfo applies these while the thread exists.
		 */
		void playDemo() {
			if (mTestThread == null) {
				mTestCanceled = false;

				mTestSpeed = 0;
				mTestThread = new Thread("TestThread"){
					public void run(){
						// Points are separated by spaces, each as longitude,latitude,altitude; the
						// altitude field is not used.
						String points[] = sTestPath.split(" ");
						for (int i = 0; i < points.length; i++) {
							String values[] = points[i].split(",");
							Location locTmp = new Location("");
							locTmp.setLongitude(new Double(values[0]));
							locTmp.setLatitude(new Double(values[1])); 
							try {
								Thread.sleep(200);
								mTestSpeed++;
								if (mTestSpeed > 100)
									mTestSpeed = 0;
								
								mTestGpsBearing += 10;
								if (mTestGpsBearing >= 360)
									mTestGpsBearing = 0;
								
								mTestAccuracy++;
								if (mTestAccuracy >= 100)
									mTestAccuracy = 0;
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (mTestCanceled)
								break;
							onLocationChanged(locTmp);
						}
						mTestSpeed = 0;
						mTestThread = null;
					}
				};
				mTestThread.start();
			} else
				mTestCanceled = true;
		}
		
		/**
		 * True only when external storage is mounted for reading and writing.
		 */
		public static boolean isSdPresent() {     	   
		     return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);     
		}   
		 
        /**
         * On a worker thread behind a progress dialog, pauses the KML log, writes it to the share
         * file and resumes it. While mSavingThread is set, fixes and sensor events are dropped.
         * The send intent is then posted to the main thread.
         */
        void saveKmlTmpFileAndSend() {
        	final ProgressDialog savingDlg = ProgressDialog.show(mThis, getString(R.string.app_name), getString(R.string.saving), true);
			mSavingThread = new Thread("Saving") {
				public void run()  {
			    	if (mRealtimeKmlWriter != null) {
			    		mRealtimeKmlWriter.StopKmlLog();	  
			    		
			    		mRealtimeKmlWriter.saveKmlLog(mDefaultPath + mTmpKmlFile);
			    		mRealtimeKmlWriter.StartKmlLog();
			    	}
			    	
			    	savingDlg.dismiss();
			    	mSavingThread = null;
			    	
					mMainViewHandler.post(mSendTrackFileRunnable);
				}
			};
			
			mSavingThread.start();
        } 
        
		/**
		 * Offers three choices: export the KML log to a named file (only when storage is mounted),
		 * share the current position as a maps query in decimal degrees, or save and send the
		 * whole track.
		 */
		public void SelectShareMethod() {
			
			final String methods[] = {getString(R.string.share_export), 
					getString(R.string.share_my_location), getString(R.string.share_whole_track)};

			AlertDialog.Builder selDlg = new AlertDialog.Builder(this);
			selDlg.setIcon(R.drawable.app_icon); 
			selDlg.setTitle(getString(R.string.share_track));
			selDlg.setSingleChoiceItems(methods, 0, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
					if (whichButton == 0) {
						if (isSdPresent())
							showDialog(DIALOG_SAVE_PATH_EDIT_ID);  
						dialog.dismiss();
					} else if (whichButton == 1) {
						if (mCurrentLocation != null)	{
							try {
								Intent messageIntent = new Intent(android.content.Intent.ACTION_SEND);
								messageIntent.setType("text/plain");
								messageIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_my_location));
								// Any comma that Location.convert produced as a decimal separator
								// becomes a dot, and %2C encodes the comma between latitude and
								// longitude in the query.
								messageIntent.putExtra(android.content.Intent.EXTRA_TEXT, new StringBuilder().append(getString(R.string.share_my_location_body)).append("\n")
									.append("http://maps.google.com/maps?q=loc:")
										.append(Location.convert(mCurrentLocation.getLatitude(), Location.FORMAT_DEGREES).replace(',', '.')).append("%2C")
												.append(Location.convert(mCurrentLocation.getLongitude(), Location.FORMAT_DEGREES).replace(',', '.')).toString());
								startActivity(Intent.createChooser(messageIntent, getResources().getString(R.string.share_track)));
							} catch (Exception e) {
								Toast.makeText(mThis, "No handler", Toast.LENGTH_LONG).show(); 
							}
						} else
							Toast.makeText(mThis, getString(R.string.your_location_not_available), Toast.LENGTH_LONG).show(); 
						
						dialog.dismiss();
					}  else if (whichButton == 2) {
			    		saveKmlTmpFileAndSend(); 
						dialog.dismiss();
					}
				}
			});
			
			selDlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton){
        			dialog.dismiss(); 
        		}
        	});
			
			selDlg.show();
		}
		
		private String mToLoadKmlFile;
		/**
		 * Returns the path of the file at that position in listFiles order. This matches the list
		 * selectKmlToLoad showed as long as the folder is unchanged. Returns null if the index is
		 * out of range or the folder is missing.
		 */
		private String getKmlFileToLoad(int index) {
			File fileDir = new File(mDefaultPath);
			String s = null;

			if (fileDir.exists() && fileDir.isDirectory()) {
				File fileList[] = fileDir.listFiles();   
				if (fileList.length > 0)	{
					for (int i = 0; i < fileList.length; i++)
						if (index == i)
							return fileList[i].getAbsolutePath();
				}
			} else
				Toast.makeText(this, getString(R.string.no_kml_file) + mDefaultPath, Toast.LENGTH_LONG).show();
			
			return s;
		}
		
		/**
		 * Lists every entry in the save folder by name; picking one loads it as a direction path.
		 */
		public void selectKmlToLoad() {
			File fileDir = new File(mDefaultPath);
			if (fileDir.exists() && fileDir.isDirectory()) {
				File fileList[] = fileDir.listFiles();   
				if (fileList.length > 0) {
					String msgList[] = new String[fileList.length];
					for (int i = 0; i < fileList.length; i++)
						msgList[i] = fileList[i].getName();

					AlertDialog.Builder selDlg = new AlertDialog.Builder(this);
					selDlg.setTitle(new StringBuilder().append(getString(R.string.select_kml_track_to_load)).append("(").append(mDefaultPath).append(")").toString());
					selDlg.setSingleChoiceItems(msgList, 0, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mToLoadKmlFile = getKmlFileToLoad(whichButton);
							tryDrawTrackPath(mToLoadKmlFile);
							dialog.dismiss();
						}
					});

					selDlg.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton){
	        			dialog.dismiss(); 
	        		}
	        	});

					selDlg.show();
				} else
					Toast.makeText(this, getString(R.string.no_kml_file) + mDefaultPath, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, getString(R.string.no_kml_file) + mDefaultPath, Toast.LENGTH_LONG).show();
		}
		
		/**
		 * Asks for confirmation first; clearing wipes the track, waypoints, target and their
		 * files.
		 */
		private void confirmClearMyMaps() {
			AlertDialog.Builder confirmDlg = new AlertDialog.Builder(mThis);
			confirmDlg.setTitle(getString(R.string.clear_map));
			confirmDlg.setMessage(R.string.confirm_clear_map);
			confirmDlg.setPositiveButton(R.string.clear_map, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					clearMyMaps();
					dialog.dismiss();
				}
			});
			
			confirmDlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
        			dialog.dismiss(); 
        		}
        	});
			confirmDlg.show();
		}
		
		/**
		 * Layers need the Google view, so it is created and shown first if missing. The dialog
		 * starts with the current satellite and traffic state. The third item opens a KML file
		 * instead of toggling anything, and the dialog closes after any tap.
		 */
		private void SelectLayers() {
			if (mGmapView == null)
				switchGoogleMapMode(false);
			
			if (mGmapView == null)
				Toast.makeText(mThis, getString(R.string.google_map_required), Toast.LENGTH_SHORT).show();
			else {
				final String layers[] = {getString(R.string.layer_sattelites), getString(R.string.layer_tracffic), getString(R.string.layer_my_traks)};
				boolean[] selected_values = new boolean[3];
				selected_values[0] = mGmapView.getMapview().isSatellite();
				selected_values[1] = mGmapView.getMapview().isTraffic();
				
				AlertDialog.Builder selDlg = new AlertDialog.Builder(this);
				selDlg.setIcon(R.drawable.app_icon); 
				selDlg.setTitle(getString(R.string.select_layer));
				selDlg.setMultiChoiceItems(layers, selected_values, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
						if (mGmapView != null) {
							if (whichButton == 0)	{
								mGmapView.getMapview().setSatellite(isChecked);
								updateGpsRulerTextColor();
							}
							else if (whichButton == 1)
								mGmapView.getMapview().setTraffic(isChecked);
							else if (whichButton == 2) {	
								selectKmlToLoad();
							}
						}
						dialog.dismiss();
					}
				});

				selDlg.setPositiveButton(getString(R.string.clear_track), new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) {
						confirmClearMyMaps();
						dialog.dismiss();
					}

				});
				
				selDlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton){
	        			dialog.dismiss(); 
	        		}
	        	});
				
				selDlg.show();
			}
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {  
			// Builds six menu items whose ids are dispatched in onOptionsItemSelected.
			MenuItem settingItem = menu.add(0, MENU_SETTING_ID, 0, getString(R.string.setting));
			MenuItem shareItem = menu.add(0, MENU_SHARE_TRACK_ID, 0, getString(R.string.share_track));  
			MenuItem clearTrackItem =  menu.add(0, MENU_CLEAR_TRACK_ID, 0, getString(R.string.clear_track)); 
			MenuItem calibrateItem = menu.add(0, MENU_CALIBRATE_COMPASS_ID, 0,  getString(R.string.calibrate_compass));			
			MenuItem backgroundItem = menu.add(0, MENU_BACKGROUND_TRACK_ID, 0, getString(R.string.background_track));
			MenuItem playDemoItem = menu.add(0, MENU_PLAY_DEMO_ID, 0, getString(R.string.demo));		
			
			settingItem.setIcon(R.drawable.settings);  
			clearTrackItem.setIcon(R.drawable.clear_track);
			backgroundItem.setIcon(R.drawable.background_track); 
			playDemoItem.setIcon(R.drawable.movie_demo);  
			shareItem.setIcon(R.drawable.menu_share);
			calibrateItem.setIcon(R.drawable.switch_map_modes);
			return true; 	
	   }

		private  Thread mSavingThread = null;
		/**
		 * Ignored while a save runs. The clear happens under the track lock, and clearTracks may
		 * lock it again inside, which ReentrantLock allows. Afterwards a last known fix is looked
		 * up to start the track again.
		 */
		private void clearMyMaps() {
			if (mSavingThread == null) {
					mLockTrack.lock();
					clearTracks();
					mLockTrack.unlock();
					updateViewOnce(0); 
					tryLocateMyLocation();
			}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item)  {
	    	boolean ret = false;

	        switch (item.getItemId()) {
	        	case MENU_SETTING_ID:
	        		Intent settingIntent = new Intent();
	                settingIntent.setClass(this, SettingsActivity.class);
	                startActivityForResult(settingIntent, REQ_EDIT_PREFERENCE_ITEM);
					ret = true;
					 break;
	        	
				case MENU_MAP_LAYERS_ID:
					SelectLayers();
					ret = true;
					 break;
					 
				case MENU_CALIBRATE_COMPASS_ID:
					showCalibrateCompassDlg();
					ret = true;
					break;
					
	             // Hands tracking to the background service. Listeners and files are closed and
	             // histories saved before finish, so onDestroy sees isFinishing and does not close
	             // them a second time.
	             case MENU_BACKGROUND_TRACK_ID:
	            	unRegisterServicesCbk();
	            	closeTrackFile();
	            	closeWaypointFile();
	            	closeRealtimeKmlWriter();
	            	startBackgroundTrack();
	            	saveTargetHistory();
	            	saveSearchHistory();
	            	mIsStartBackgroundTracking = true;
	            	finish();
	                 ret = true;
	                 break;
	                 
	             case MENU_CLEAR_TRACK_ID:
	            	confirmClearMyMaps();
					ret = true;
					 break;
					 
	             case MENU_PLAY_DEMO_ID:
	            	playDemo();
					ret = true;
					 break;
					 
	             case MENU_SWITCH_MAP_MODE_ID:
	            	 switchMapMode();
	            	 ret = true;
	            	 break;
	            case MENU_SHARE_TRACK_ID:
	            	SelectShareMethod();
	            	ret = true;
	            	break;
	          }

	        return ret;
	    }
		
		/**
		 * Removes the sensor, GPS status and location listeners; used on pause, on exit and when
		 * handing off to background tracking.
		 */
		private void unRegisterServicesCbk() {
			mSensorManager.unregisterListener(this);
			mLocationManager.removeGpsStatusListener(this);
			removeLocationUpdates(this);
		}
		
		/**
		 * Re-reads whether GPS is enabled, registers both sensors at UI rate, then requests
		 * location updates and GPS status.
		 */
		private void registerServiceCbk() {
			mIsGpsProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);	
	        Sensor gsensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	        Sensor msensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	        mSensorManager.registerListener(this, gsensor, SensorManager.SENSOR_DELAY_UI);
	        mSensorManager.registerListener(this, msensor, SensorManager.SENSOR_DELAY_UI);

	        requestLocationUpdates(this);
	        mLocationManager.addGpsStatusListener(MapsActivity.this);
		}

  		/**
  		 * Stops the tracking service by explicit class name; stopService does nothing if it is not
  		 * running.
  		 */
  		private void stopBackgroundTrack() {   
  			Intent myIntent = new Intent();
  			myIntent.setClassName("com.GarnoTor", "com.GarnoTor.GpsCompassMapService");
  			stopService(myIntent);
  		} 
  		  
  		private void startBackgroundTrack() { 
  			Intent myIntent = new Intent(); 
  			myIntent.setClassName("com.GarnoTor", "com.GarnoTor.GpsCompassMapService");
  			startService(myIntent); 
  		} 
		  

		/**
		 * After returning from settings, reloads preferences and applies units, colors and sizes
		 * before redrawing.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
			super.onActivityResult(requestCode, resultCode, data);
			
			switch (requestCode)  	{
			case REQ_EDIT_PREFERENCE_ITEM:
				loadPreferences();
				updateGpsRulerTextColor();
				updateGpsRulerTextSize();
				updateCurrentLocationInfo();
				updateViewOnce(0);
				break;

			default:
				break;
			}
		}

		/**
		 * Rebuilds the coordinate, speed and distance text from mCurrentLocation in the chosen
		 * units. If coordinate formatting throws, the previous text stays. Speed text is empty
		 * when the fix has no speed, and distance text is empty at zero meters.
		 */
		private void updateCurrentLocationInfo() {		
			if (mTestThread != null && mCurrentLocation != null)  {
				mCurrentLocation.setSpeed(mTestSpeed);
				mCurrentLocation.setBearing(mTestGpsBearing);
				mCurrentLocation.setAccuracy(mTestAccuracy);
			}
			
			if (mCurrentLocation != null) {
					try { 
						mLocationInfoText = MyTracksUtils.convertLocationFormat(mCurrentLocation.getLatitude(), mLocationUnit, false);	
						mLocationInfoText += "\t" + MyTracksUtils.convertLocationFormat(mCurrentLocation.getLongitude(), mLocationUnit, true);
					} catch (Exception e) {
					}

					if (mCurrentLocation.hasSpeed()) {
						float speed = mCurrentLocation.getSpeed();
						mSpeedInfoText = MyTracksUtils.convertSpeedUnit(speed, mSpeedUnit, this); 
					} else
						mSpeedInfoText = "";
			} else {
				mLocationInfoText = "";
				mSpeedInfoText = "";
			}

			if (mTrackDistance > 0)  {
				mStatInfoText = "\t" + MyTracksUtils.convertDistanceUnit(mTrackDistance, mDistanceUnit, 1, this); 
			} else
				mStatInfoText = "";
			
			if (mCurrentMapMode == GOOGLE_MAP_MODE  && mGmapView != null)
				mGmapView.getTrackOverlay().setMyLocation(mCurrentLocation);
			else if (mCurrentMapMode == OFFROAD_MAP_MODE && mOffroadMapView != null)
				mOffroadMapView.setMyLocation(mCurrentLocation); 
		}

		/**
		 * Pushes target and current location into whichever view is active; the other view gets
		 * them when it is switched to.
		 */
		private void refreshTarget() {		
			if (mCurrentMapMode == GOOGLE_MAP_MODE  && mGmapView != null) {
				mGmapView.getTrackOverlay().setTargetLocation(mTargetMarkedLocation, mTargetName); 
				mGmapView.getTrackOverlay().setMyLocation(mCurrentLocation);
			} else if (mCurrentMapMode == OFFROAD_MAP_MODE  && mOffroadMapView != null) { 
				mOffroadMapView.setTargetLocation(mTargetMarkedLocation, mTargetName);
				mOffroadMapView.setMyLocation(mCurrentLocation); 
			}
		
		}
		
		/**
		 * Cancels any demo and waits 500 ms, more than two of its 200 ms steps, so its loop can
		 * see the flag. It then empties track, waypoints and direction path, drops location and
		 * target, resets the distance and recreates the files.
		 */
		public void clearTracks() {
			if (mTestThread != null) {
				mTestCanceled = true;
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			mTrackLocations.clear();
			mMyWaypoints.clear();
			mDirectionPath.clear();
			
			mCurrentLocation = null;
			mTargetMarkedLocation = null;
			mTrackDistance = 0;
			
			clearTrackFile();
			if (mCurrentMapMode == OFFROAD_MAP_MODE) {
				mLockTrack.lock();
				mOffroadMapView.clearTracks();
				mLockTrack.unlock();
			}

			refreshTarget();
		}

		/**
		 * Shows the not-enabled image and no text when GPS is off. With satellites in the fix it
		 * shows the on image and counts such as 5/9; otherwise it shows the acquiring image with
		 * counts like 0/9.
		 */
		private void updateGpsStatus() {	
			if (mIsGpsProviderEnabled == false){
				mCurrentGpsStatusImage = mGpsStatusNotEnabled;
				mSatellitesStatusText = "";
			} else if (mSatellitesInUse > 0) {
				  mCurrentGpsStatusImage = mGpsStatusOnImage;
				  mSatellitesStatusText = mSatellitesInUse + "/" + mSatellitesFound;
			  } else {
				  mCurrentGpsStatusImage = mGpsStatusAcquiringImage;
				  mSatellitesStatusText = mSatellitesInUse + "/" + mSatellitesFound;
			  }

			  
			  mImageGpsStatus.setImageBitmap(mCurrentGpsStatusImage);		  
			  mGpsTextView.setText(mLocationInfoText);
			  mSpeedTextView.setText(mSpeedInfoText);
			  mStatTextView.setText(mStatInfoText);
			  mSatelliteTextView.setText(mSatellitesStatusText);
		}

		/**
		 * Requests one view-thread pass and an immediate text refresh; a positive delay adds a
		 * second text refresh after that many milliseconds.
		 */
		private void updateViewOnce(long delay) {
			mUpdateViewOnce = true;
			mUpdateViewThreadHandler.post(mUpdateViewRunnable);
			mMainViewHandler.post(mMainViewRunnable); 
			if (delay > 0)
				mMainViewHandler.postDelayed(mMainViewRunnable, delay);
		}

		/**
		 * Main fix pipeline. It runs on the main thread for provider updates and on helper threads
		 * for demo and last-known fixes, and nearly the whole body holds mLockTrack. Fixes are
		 * dropped while a save runs.
		 */
		@Override
		public void onLocationChanged(Location loc) {	
			if (mSavingThread != null)
				return;

			mLockTrack.lock();

		  	// Rejects the fix, but still refreshes declination and text, when the track has more
		  	// than five points and accuracy is worse than mPrefMinRequiredAccuracy meters, or when
		  	// it lies closer than mPrefMinTrackDistance to the current location. With defaults 200
		  	// and 5, a fix with 300 m accuracy on a six-point track, or a 3 m move, is skipped.
		  	if (mTrackLocations.size() > 5 && loc.getAccuracy() > mPrefMinRequiredAccuracy || mCurrentLocation != null && 
		  			loc.distanceTo(mCurrentLocation) < mPrefMinTrackDistance) {
		  		refreshGeomagneticField();
				updateCurrentLocationInfo();	
		  		mLockTrack.unlock();
		  		return;
		  	}
		  	
		  	// A jump farther than mPrefResetDistance from the last track point starts over.
		  	// Everything is cleared and this fix is not recorded, so the next fix begins the new
		  	// track. With the 20000 default, a 25 km jump resets.
		  	if (mTrackLocations.size() > 0 && loc.distanceTo(mTrackLocations.lastElement()) > mPrefResetDistance) {
		  		clearTracks();
		  		mLockTrack.unlock();
		  		return;
		  	}
		  	
		  	if (mCurrentLocation != null)
		  		mTrackDistance += loc.distanceTo(mCurrentLocation);
		  	
		  	mCurrentLocation = loc;

			refreshGeomagneticField();
			updateCurrentLocationInfo();
			mTrackLocations.add(loc);
			saveTrackLocation(loc);
			realtimeKmlWriterSaveLocation(loc); 
			
			// Bounds memory by dropping the oldest point in memory; the RecentTrack file keeps
			// every point.
			if (mTrackLocations.size() > mMaxTrackLocations) 
				mTrackLocations.remove(0);

			// The Google map follows the fix unless the user is browsing.
			if (mCurrentMapMode == GOOGLE_MAP_MODE) {
				mGmapView.getTrackOverlay().setMyLocation(mCurrentLocation); 	  				
			  if (mIsBrowsingMapMode == false)  
				mGmapController.setCenter(new GeoPoint((int)(loc.getLatitude() * 1E6), (int)(loc.getLongitude() * 1E6)));
			} else if (mCurrentMapMode == OFFROAD_MAP_MODE) {
				mOffroadMapView.onLocationChanged(loc);
				mOffroadMapView.setMyLocation(mCurrentLocation);  
			} 

			updateViewOnce(0);
			mLockTrack.unlock();
		}

		@Override
		public void onProviderDisabled(String provider)		{
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)		{
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { 
		}
		
		/**
		 * Stores the latest accelerometer or magnetometer vector, computes the azimuth, normalizes
		 * it to 0 to 360 and adds declination. The turn delta is wrapped into -180 to 180, so 350
		 * to 10 gives -340, wrapped to 20. Only a change over 3 degrees starts a ten-frame
		 * animation, and each event posts a view pass.
		 */
		@Override 
		public void onSensorChanged(SensorEvent event) {
			if (mSavingThread != null)
				return;
			  
			float[] values  = null; 
			switch (event.sensor.getType()){
			  case Sensor.TYPE_ACCELEROMETER:
				  values = mGData;
				  break;
				  
			  case Sensor.TYPE_MAGNETIC_FIELD:
				  values = mMData;
				  break;
			  default:
				  return;
			  }

			 
			  for(int i=0; i<3; i++)
			    values[i] = event.values[i];

			  SensorManager.getRotationMatrix(mR, mI, mGData, mMData);
			  SensorManager.getOrientation(mR, mOrientation);
			  float newDegree = (float) (mOrientation[0] * (180 / Math.PI));
			  newDegree = newDegree -  (int)Math.floor(newDegree/360) * 360;
			  newDegree = newDegree + mMagneticFieldDeclination;
			  float delta = newDegree - mCompassDegree;
			  if (delta < -180)
				  delta += 360;
		      else if (delta > 180)
		    	  delta -= 360;
			  if (delta > COMPASS_SENSITIVITY_DEGREE || delta < -COMPASS_SENSITIVITY_DEGREE){
				  mNewCompassDegree = newDegree;
				  mCompassRotateStep = delta/COMPASS_ANIMATE_TIMES;
				  mCompassRotateStepCount = COMPASS_ANIMATE_TIMES;
			  } 
			  
			  mUpdateViewThreadHandler.post(mUpdateViewRunnable);
		}
		
		/**
		 * Tracks GPS start and stop. On satellite status, it recounts satellites seen and those
		 * used in the fix, then refreshes the status views on the main thread.
		 */
		@Override
		public void onGpsStatusChanged(int event) {
			
        switch (event) { 	
        case GpsStatus.GPS_EVENT_STARTED:  
        	mIsGpsProviderEnabled = true;
            break; 
        case GpsStatus.GPS_EVENT_STOPPED:
        	mIsGpsProviderEnabled = false;
            break;
        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
        	GpsStatus status = mLocationManager.getGpsStatus(null);
        	mSatellitesFound = 0;
        	mSatellitesInUse = 0;  
        	for (Iterator<GpsSatellite> it = status.getSatellites().iterator(); it.hasNext();){
							mSatellitesFound++;
							GpsSatellite satellite = it.next();
							if (satellite.usedInFix())
								mSatellitesInUse++;
						}
        	 break;
        }

        mMainViewHandler.post(mMainViewRunnable); 
	  }
	
	/**
	 * Reads one record (longitude, latitude and altitude as doubles, then time as a long) from an
	 * app-private file. An all-zero position counts as no location, matching saveLocation2File,
	 * which deletes the file instead of writing one. A missing file raises an IOException that is
	 * printed, and null is returned.
	 */
	public Location readLocationFromFile(String sFileName) {
		FileInputStream targetFileInStream;
		
		Location loc = null; 
        try {			
			targetFileInStream = this.openFileInput(sFileName);
			if (targetFileInStream != null) {
				DataInputStream targetDataInStream = new DataInputStream(targetFileInStream); 
				if (targetDataInStream != null && targetDataInStream.available() > 8) { 
					double lon = targetDataInStream.readDouble();	
					double lat = targetDataInStream.readDouble();	
					double alt = targetDataInStream.readDouble(); 
					long time = targetDataInStream.readLong(); 
					
					if (lon != 0 || lat != 0 || alt != 0) {
						loc = new Location(android.location.LocationManager.GPS_PROVIDER);
						loc.setLongitude(lon);
						loc.setLatitude(lat);
						loc.setAltitude(alt);  
						loc.setTime(time); 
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
	 * Append streams for the track and waypoint files, opened by openTrackFile and
	 * openWaypointFile and closed by the matching close methods.
	 */
	private FileOutputStream mRecentTrackFileOutStream = null;
	private DataOutputStream mRecentTrackDataOutStream = null;
	private FileInputStream mRecentTrackFileInStream = null;
	private DataInputStream mRecentTrackDataInStream = null;
	
	private FileInputStream mRecentWaypointFileInStream = null; 
	private DataInputStream mRecentWaypointDataInStream = null;
	private FileOutputStream mRecentWaypointFileOutStream = null;
	private DataOutputStream mRecentWaypointDataOutStream = null;

	private Location mLastTrackLocation = null;

	// load at program start, only 1 instance, no need to lock
	public void loadRecentTrackLocations() {
        // Rebuilds the track from RecentTrack, reading 32-byte records while at least three bytes
        // remain and summing distance between consecutive points, so points A, B, C add AB plus
        // BC. The last point becomes the current location unless CurrentLocation holds one, and
        // RecentTarget restores the target. A missing file throws, is printed, and leaves an empty
        // start.
        try {			
			mRecentTrackFileInStream = this.openFileInput("RecentTrack");
			if (mRecentTrackFileInStream != null) {
				mRecentTrackDataInStream = new DataInputStream(mRecentTrackFileInStream); 
				if (mRecentTrackDataInStream != null) {
					while (mRecentTrackDataInStream.available() >= 3) {
						Location loc = new Location(android.location.LocationManager.GPS_PROVIDER); 
						loc.setLongitude(mRecentTrackDataInStream.readDouble());	
						loc.setLatitude(mRecentTrackDataInStream.readDouble());	
						loc.setAltitude(mRecentTrackDataInStream.readDouble()); 
						loc.setTime(mRecentTrackDataInStream.readLong()); 
						mTrackLocations.add(loc); 
						
						if (mCurrentLocation == null)
							mCurrentLocation = loc;   
						else  {
							mTrackDistance += loc.distanceTo(mCurrentLocation); 
							mCurrentLocation = loc;
						}
					} 
					mRecentTrackDataInStream.close();
					mRecentTrackFileInStream.close();
					
					Location loc = readLocationFromFile("CurrentLocation");
					if (loc != null)
						mCurrentLocation = loc;  
					
					refreshGeomagneticField();
            
					mTargetMarkedLocation = readLocationFromFile("RecentTarget");  
				}
			}
        } catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	// load at program start, only 1 instance, no need to lock
	public void loadRecentWaypoints() {
        // Each waypoint record is the same 32-byte position followed by an int byte length and
        // that many name bytes, decoded as UTF-8.
        try {			
			mRecentWaypointFileInStream = this.openFileInput("RecentWaypoint");
			if (mRecentWaypointFileInStream != null) {
				mRecentWaypointDataInStream = new DataInputStream(mRecentWaypointFileInStream); 
				if (mRecentWaypointDataInStream != null) {
					while (mRecentWaypointDataInStream.available() >= 3) {
						Waypoint	waypoint = new Waypoint();
						Location loc = new Location(android.location.LocationManager.GPS_PROVIDER); 
						double mark_lon = mRecentWaypointDataInStream.readDouble();
						double mark_lat = mRecentWaypointDataInStream.readDouble();
						double mark_alt = mRecentWaypointDataInStream.readDouble();
						long mark_time = mRecentWaypointDataInStream.readLong();

						loc.setLongitude(mark_lon);	
						loc.setLatitude(mark_lat);	
						loc.setAltitude(mark_alt); 
						loc.setTime(mark_time);
						
						int name_len = mRecentWaypointDataInStream.readInt();
						byte[] name_buffer = new byte[name_len];
						mRecentWaypointDataInStream.read(name_buffer, 0, name_len); 
						String name = new String(name_buffer, "UTF8");
						
						waypoint.mLocation = loc;
						waypoint.mName = name;
						mMyWaypoints.add(waypoint);
					}
					mRecentWaypointDataInStream.close();
					mRecentWaypointFileInStream.close();

					return;
				}
			} else 
				return;
        } catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Reads TargetHistory in its saved order, so index 0 is still the most recent entry.
	 */
	public void loadTargetHistory() {
        try {			
			FileInputStream targetHistoryFileInStream = this.openFileInput("TargetHistory");
			if (targetHistoryFileInStream ==  null)
				return;
				
			DataInputStream targetHistoryDataInStream = new DataInputStream(targetHistoryFileInStream);
			if (targetHistoryDataInStream ==  null)
				return;
			
			while (targetHistoryDataInStream.available() >= 3) {
				Waypoint	waypoint = new Waypoint();
				Location loc = new Location(android.location.LocationManager.GPS_PROVIDER); 
				double mark_lon = targetHistoryDataInStream.readDouble();
				double mark_lat = targetHistoryDataInStream.readDouble();
				double mark_alt = targetHistoryDataInStream.readDouble();
				long mark_time = targetHistoryDataInStream.readLong();
	
				loc.setLongitude(mark_lon);	
				loc.setLatitude(mark_lat);	
				loc.setAltitude(mark_alt); 
				loc.setTime(mark_time);
				
				int name_len = targetHistoryDataInStream.readInt();
				byte[] name_buffer = new byte[name_len];
				targetHistoryDataInStream.read(name_buffer, 0, name_len); 
				String name = new String(name_buffer, "UTF8");
						
				waypoint.mLocation = loc;
				waypoint.mName = name;
				mTargetHistory.add(waypoint);
			}
			targetHistoryDataInStream.close();
			targetHistoryFileInStream.close();
        } catch (IOException e) {
			e.printStackTrace();
		}		
		
		// Update target name
		if (mTargetMarkedLocation != null && mTargetName == null) {
			for (int i = 0; i < mTargetHistory.size(); i++) {
				if (mTargetMarkedLocation.getLongitude() == mTargetHistory.get(i).mLocation.getLongitude() && 
						mTargetMarkedLocation.getLatitude() == mTargetHistory.get(i).mLocation.getLatitude()) {
					mTargetName = mTargetHistory.get(i).mName;  
					break;
				}
			}
		}
	}
    
	/**
	 * Rewrites TargetHistory in full (MODE_PRIVATE replaces the file) using the record layout
	 * loadTargetHistory reads.
	 */
	private void saveTargetHistory() {
        try {     
			FileOutputStream targetHistoryFileOutStream = this.openFileOutput("TargetHistory", Context.MODE_PRIVATE);
			if (targetHistoryFileOutStream ==  null)
				return;
				
			DataOutputStream targetHistoryDataOutStream = new DataOutputStream(targetHistoryFileOutStream);
			if (targetHistoryDataOutStream ==  null)
				return;
			
			for (int i = 0; i < mTargetHistory.size(); i++)	{
				Waypoint	waypoint = mTargetHistory.get(i);
				targetHistoryDataOutStream.writeDouble(waypoint.mLocation.getLongitude());
				targetHistoryDataOutStream.writeDouble(waypoint.mLocation.getLatitude());
				targetHistoryDataOutStream.writeDouble(waypoint.mLocation.getAltitude());
				targetHistoryDataOutStream.writeLong(waypoint.mLocation.getTime());
				int len = waypoint.mName.getBytes().length;
				targetHistoryDataOutStream.writeInt(len);
				targetHistoryDataOutStream.write(waypoint.mName.getBytes(), 0, len);
			}
				
			if (targetHistoryDataOutStream != null) {
				targetHistoryDataOutStream.flush();
				targetHistoryDataOutStream.close();
			}
			if (targetHistoryFileOutStream != null) {
				targetHistoryFileOutStream.flush();
				targetHistoryFileOutStream.close();
			}
        } catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Rewrites SearchHistory as a sequence of int lengths, each followed by that many name bytes.
	 */
	private void saveSearchHistory() {
        try {     
			FileOutputStream searchHistoryFileOutStream = this.openFileOutput("SearchHistory", Context.MODE_PRIVATE);
			if (searchHistoryFileOutStream ==  null)
				return;
				
			DataOutputStream searchHistoryDataOutStream = new DataOutputStream(searchHistoryFileOutStream);
			if (searchHistoryDataOutStream ==  null)
				return;
			
			for (int i = 0; i < mSearchHistory.size(); i++)	{
				String name = mSearchHistory.get(i);
				int len = name.getBytes().length;
				
				searchHistoryDataOutStream.writeInt(len);
				searchHistoryDataOutStream.write(name.getBytes(), 0, len);
			}
				
			if (searchHistoryDataOutStream != null) {
				searchHistoryDataOutStream.flush();
				searchHistoryDataOutStream.close();
			}
			if (searchHistoryFileOutStream != null) {
				searchHistoryFileOutStream.flush();
				searchHistoryFileOutStream.close();
			}
        } catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Reads the length-prefixed names back in the order saveSearchHistory wrote them.
	 */
	public void loadSearchHistory() {
		byte[] name_buffer; 
        try {			
			FileInputStream searchHistoryFileInStream = this.openFileInput("SearchHistory");
			if (searchHistoryFileInStream ==  null)
				return;
				
			DataInputStream searchHistoryDataInStream = new DataInputStream(searchHistoryFileInStream);
			if (searchHistoryDataInStream ==  null)
				return;
			
			while (searchHistoryDataInStream.available() >= 3) {
				int name_len = searchHistoryDataInStream.readInt();
				name_buffer = new byte[name_len];
				searchHistoryDataInStream.read(name_buffer, 0, name_len); 
				String name = new String(name_buffer, "UTF8");
				
				mSearchHistory.add(name); 
			}
			searchHistoryDataInStream.close();
			searchHistoryFileInStream.close();
        } catch (IOException e) {
			e.printStackTrace();
		}
	} 
	  
	/**
	 * Writes a single position record, or deletes the file when the location is null or all-zero,
	 * so readLocationFromFile then returns null.
	 */
	private void saveLocation2File(Location loc, String sFileName) {
		FileOutputStream targetFileOutStream;
		
        try {			
        	if (loc != null) {
        		double lon = loc.getLongitude();	
        		double lat = loc.getLatitude();	
        		double alt = loc.getAltitude(); 
        		long time = loc.getTime();
        		
        		if (lon == 0 && lat == 0 && alt == 0)
        			this.deleteFile(sFileName);
        		else {
					targetFileOutStream = this.openFileOutput(sFileName, Context.MODE_PRIVATE);
					if (targetFileOutStream !=  null)  {
						DataOutputStream targetDataOutStream = new DataOutputStream(targetFileOutStream);
						if (targetDataOutStream !=  null) { 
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
        
        	} else
        		this.deleteFile(sFileName);
        
    	} catch (IOException e) {
			e.printStackTrace();
		}  
	}  
	
	/**
	 * Flushes and closes the track append streams, then saves the target and current location to
	 * their own files. It also sets the demo cancel flag, so a running demo stops.
	 */
	public void closeTrackFile() {  
		mTestCanceled = true;
	       try {
	            if (mRecentTrackDataOutStream != null) {
	            	mRecentTrackDataOutStream.flush();
	            	mRecentTrackDataOutStream.close();
	            }
	            if (mRecentTrackFileOutStream != null) {
	            	mRecentTrackFileOutStream.flush();
	            	mRecentTrackFileOutStream.close();
	            }
	            saveLocation2File(mTargetMarkedLocation, "RecentTarget"); 
	            saveLocation2File(mCurrentLocation, "CurrentLocation");
	        } catch (IOException e) {
				e.printStackTrace();
			}
	}

	public void closeWaypointFile() {
		       try {
		            if (mRecentWaypointDataOutStream != null) {
		            	mRecentWaypointDataOutStream.flush();
		            	mRecentWaypointDataOutStream.close();
		            }
		            if (mRecentWaypointFileOutStream != null) {
		            	mRecentWaypointFileOutStream.flush();
		            	mRecentWaypointFileOutStream.close();
		            }
		        } catch (IOException e) {
					e.printStackTrace();
				}
	  }
	
	/**
	 * Appends one 32-byte record; nothing is written while the file is not open.
	 */
	private void saveTrackLocation(Location loc) {
		if (mRecentTrackFileOutStream !=  null && mRecentTrackDataOutStream != null) {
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
	 * Appends a waypoint in the layout loadRecentWaypoints reads.
	 */
	private void saveWaypoint(Waypoint  waypoint) {
		if (mRecentWaypointFileOutStream != null && mRecentWaypointDataOutStream != null) {
			try { 
				mRecentWaypointDataOutStream.writeDouble(waypoint.mLocation.getLongitude());	
				mRecentWaypointDataOutStream.writeDouble(waypoint.mLocation.getLatitude());	
				mRecentWaypointDataOutStream.writeDouble(waypoint.mLocation.getAltitude());	
				mRecentWaypointDataOutStream.writeLong(waypoint.mLocation.getTime());
				
				int len = waypoint.mName.getBytes().length;
				mRecentWaypointDataOutStream.writeInt(len);	
				mRecentWaypointDataOutStream.write(waypoint.mName.getBytes(), 0, len);	
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
  /**
   * Streams are closed before their files are deleted, and afterwards new empty append files are
   * opened; the KML log is reset in between. The saved target and current-location files are
   * removed too.
   */
  private void clearTrackFile() {
	  	closeTrackFile(); 
	  	closeWaypointFile();
		resetRealtimeKmlWriter();
		this.deleteFile("RecentTrack");
		this.deleteFile("RecentWaypoint");
		openTrackFile();
		openWaypointFile();
		openRealtimeKmlWriter();
	  
		this.deleteFile("RecentTarget"); 
	 	this.deleteFile("CurrentLocation");
  }

  // creates the KML writer on first use and starts logging
  public void openRealtimeKmlWriter() {
  	if (mRealtimeKmlWriter == null) {
  		mRealtimeKmlWriter = new RealtimeGeKmlWriter();
  		mRealtimeKmlWriter.SetContext(this);
  	}
  	
  	// Starts logging on every call, including the reopen after clearTrackFile resets the log.
  	mRealtimeKmlWriter.StartKmlLog();
  }

  public void closeRealtimeKmlWriter() {
  	if (mRealtimeKmlWriter != null)
  		mRealtimeKmlWriter.StopKmlLog();
  }
  
  /**
   * Used by clearTrackFile between closing and reopening the track files.
   */
  public void resetRealtimeKmlWriter() {
	  	if (mRealtimeKmlWriter != null)
	  		mRealtimeKmlWriter.ResetKmlLog();
	  }


  public void realtimeKmlWriterSaveLocation(Location loc) {
  	if (mRealtimeKmlWriter != null) 
  		mRealtimeKmlWriter.savePathPoint(loc);
  }
  
  public void realtimeKmlWriterSaveMark(Location loc, String name) {
  	if (mRealtimeKmlWriter != null) 
  		mRealtimeKmlWriter.saveLocationMark(loc, name);
  }
  
  /**
   * Opens RecentTrack in append mode, so new fixes follow the records loaded at start; an
   * IOException is printed.
   */
  public void openTrackFile() {
      try {			
    	  mRecentTrackFileOutStream  = openFileOutput("RecentTrack", Context.MODE_APPEND);
    	  if (mRecentTrackFileOutStream !=  null)  {
    		  mRecentTrackDataOutStream = new DataOutputStream(mRecentTrackFileOutStream);
    	  }
      } catch (IOException e) {
			e.printStackTrace();
		} 
  }
  
  public void openWaypointFile() {
      try {			
    	  mRecentWaypointFileOutStream  = openFileOutput("RecentWaypoint", Context.MODE_APPEND);
    	  if (mRecentWaypointFileOutStream !=  null)  {
    		  mRecentWaypointDataOutStream = new DataOutputStream(mRecentWaypointFileOutStream);
    	  }
      } catch (IOException e) {
			e.printStackTrace();
		} 
  }
  
  
  /**
   * Refills managed dialogs each time they are shown. The mark dialog is filled from
   * mMarkingWaypoint, and the save dialog gets a default name in yyyy_MM_dd_HH_mm_ss.kml form. The
   * edit text is found by the id onCreateDialog gave it.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dlg) {
	  switch (id) {
	  case DIALOG_MARK_LOCATION_ID:
		   prepareManualInputWaypointDlg(dlg);
		   break;

	  case DIALOG_SAVE_PATH_EDIT_ID:
		   	EditText savePathEdit = (EditText)dlg.findViewById(DIALOG_SAVE_PATH_EDIT_ID);
		  	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");  
		  	String currentDateTimeString = dateFormat.format(new Date());   
		  	String tmpSavePath= currentDateTimeString +".kml";
		  	savePathEdit.setText(tmpSavePath);
			break; 
	  }  
  }
  
static final int DIALOG_MARK_LOCATION_ID = 0; 

/**
 * Offers to mark the place as the target, open the mark dialog for it, or return to choosing on
 * the map. The distance from the current fix is appended to the name passed on, after the title
 * has already been set without it.
 */
private void selectOperationsForPlace(final Location loc,  String sAddr) {
	final String operations[] = {getString(R.string.get_directions), getString(R.string.mark_location), getString(R.string.back_to_map)};
	AlertDialog.Builder selDlg = new AlertDialog.Builder(this);
	selDlg.setIcon(R.drawable.app_icon); 
	selDlg.setTitle(sAddr);
	if (mCurrentLocation != null)	{
		String sDistance = MyTracksUtils.convertDistanceUnit(mCurrentLocation.distanceTo(loc), mDistanceUnit, 0, mThis);
		sAddr += "-" + sDistance;
	}
	final String finalAddr = sAddr;
	selDlg.setSingleChoiceItems(operations, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case 0:
					markLocation(loc, finalAddr, true);
					break;
					
				case 1:
					if (loc != null) {
							mMarkingWaypoint = new Waypoint();
		    				mMarkingWaypoint.mLocation = loc;
		    				mMarkingWaypoint.mName = finalAddr;
		    		} else
		    			mMarkingWaypoint = null;
					showDialog(DIALOG_MARK_LOCATION_ID);  
					break;

				case 2:
					startChoosingTargetByTapMap();
					break;
				}
				dialog.dismiss();   
			}
		});
	
	selDlg.show();
}
  
/**
 * Falls back to the focused view; with neither, there is no view to show or hide the keyboard for.
 */
private void showSoftKeyboard(View focusView, boolean bShow) {
	if (focusView == null)
		focusView = getCurrentFocus();
	
	if (focusView == null) 
		return;
	
	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	if (bShow)
		inputManager.showSoftInput(focusView, 0); 
	else
		inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
}

private boolean mSettingTargetByTapMap = false;
/**
 * Switches to the Google map, ends browsing, and turns rotation off until a tap arrives in
 * handleOverlayTap or the mode is cancelled.
 */
private void startSetTargetByTapMap() {
	cancelChoosingTarget();
	switchGoogleMapMode(false);
	exitBrowseMode();
	mGmapView.setRotateEnabled(false);
	mSettingTargetByTapMap = true;
	mButtonExitMapView.setVisibility(View.VISIBLE);
	Toast.makeText(mThis, getString(R.string.temporaly_disable_roate_to_set_target), Toast.LENGTH_LONG).show(); 
}

private boolean mChoosingTargetByTapMap = false;
/**
 * Turns geocoder results into named markers, joining each result's address lines with commas and
 * dropping the trailing comma. The marker list is filled under the track lock because the overlay
 * draws it. The map then centres on the first result, and handleChooseTargetTap receives the
 * tapped marker index.
 */
private void startChoosingTargetByTapMap() { 
	cancelSettingTarget();
	if (mSearchTargetResults == null || mSearchTargetResults.size() == 0) {
		Toast.makeText(mThis,  getString(R.string.target_not_found), Toast.LENGTH_SHORT).show();
		return;
	}
	
	final String places[] = new String[mSearchTargetResults.size()];
	for (int i = 0; i < mSearchTargetResults.size(); i++) {
		Address addr = mSearchTargetResults.get(i);
		int nAddr = addr.getMaxAddressLineIndex();
		String sAddr = "";
		for (int j = 0; j <= nAddr; j++) {
			String addrItem = addr.getAddressLine(j);
			if (addrItem != null)
				sAddr += addrItem + ",";
		}
		
		if (sAddr != null && sAddr.length() > 2)
			places[i] = sAddr.substring(0, sAddr.length() - 1);
		else
			places[i] ="";
	}
	
	if (places.length == 1 && places[0] == "") {
		Toast.makeText(mThis, getString(R.string.target_not_found), Toast.LENGTH_SHORT).show();
		return;
	}
	
	mLockTrack.lock();
	mSearchedTargets.clear();
	for (int i = 0; i < mSearchTargetResults.size(); i++) {
			Location loc = new Location(android.location.LocationManager.GPS_PROVIDER);  
			loc.setLongitude(mSearchTargetResults.get(i).getLongitude()); 
			loc.setLatitude(mSearchTargetResults.get(i).getLatitude());  
			Waypoint wp = new Waypoint();
			wp.mLocation = loc;
			wp.mName = places[i];
			mSearchedTargets.add(wp);
	}
	mLockTrack.unlock();
	
	switchGoogleMapMode(false);
	exitBrowseMode();
	mChoosingTargetByTapMap = true;
	mGmapView.setSelectingTargetMode(true);
	mButtonExitMapView.setVisibility(View.VISIBLE);
	
	if (mCurrentMapMode == GOOGLE_MAP_MODE) {
		mGmapController.setCenter(new GeoPoint((int)(mSearchTargetResults.get(0).getLatitude() * 1E6), (int)(mSearchTargetResults.get(0).getLongitude() * 1E6)));
		mGmapView.postInvalidate();
	} 
	Toast.makeText(mThis, getString(R.string.temporaly_disable_roate_to_set_target), Toast.LENGTH_LONG).show(); 
}

/**
 * Ends set-target mode on the first tap and opens the mark dialog at that point with an empty
 * name.
 */
public void handleOverlayTap(Location loc) {
	if (mSettingTargetByTapMap) {
		mSettingTargetByTapMap = false;
		if (loc != null) {
			mMarkingWaypoint = new Waypoint();
			mMarkingWaypoint.mLocation = loc;
			mMarkingWaypoint.mName = "";
		} else
			mMarkingWaypoint = null;
		showDialog(DIALOG_MARK_LOCATION_ID);
		mButtonExitMapView.setVisibility(View.GONE);
		mGmapView.setRotateEnabled(true);
	} 
}

/**
 * An index outside the marker list ends choosing mode without opening the operations dialog.
 */
public void handleChooseTargetTap(int nTargetIndex) {
	if (mChoosingTargetByTapMap) {
		Waypoint pt = null;
		if (nTargetIndex >= 0 && nTargetIndex < mSearchedTargets.size()) 
			pt = mSearchedTargets.get(nTargetIndex);
		mChoosingTargetByTapMap = false;
		
		if (pt != null) 
			selectOperationsForPlace(pt.mLocation, pt.mName);
		mButtonExitMapView.setVisibility(View.GONE);
		mGmapView.setSelectingTargetMode(false);
	} 
}


/**
 * Both coordinates start at -360, so a parse failure falls outside the valid range and shows the
 * invalid-coordinates toast. With valid numbers and a name, the point becomes the target and the
 * dialog closes; otherwise the dialog stays open.
 */
private void showManualInputTargetDlg(Location initLoc, String initName) {
	AlertDialog.Builder builder = new AlertDialog.Builder(mThis);
	final AlertDialog dialog = builder.create();
	dialog.setTitle(getString(R.string.input_lat_long_as_target));
	dialog.setIcon(R.drawable.app_icon);
	LayoutInflater inflater =  (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	final View inputView = inflater.inflate(R.layout.input_target_dlg, null);
	dialog.setView(inputView);
	
	if (initLoc != null) {
		EditText targetNameEdit = (EditText)inputView.findViewById(R.id.input_target_name_id);  
		EditText targetLatEdit = (EditText)inputView.findViewById(R.id.input_latitude_id);
		EditText targetlongEdit = (EditText)inputView.findViewById(R.id.input_longitude_id);

		String initLat = "";
		String initLong = "";
		try {
			initLat = MyTracksUtils.convertLocationFormat(initLoc.getLatitude(), mLocationUnit, false);
			initLong = MyTracksUtils.convertLocationFormat(initLoc.getLongitude(), mLocationUnit, true);
		} catch (Exception e) {
		}
		targetLatEdit.setText(initLat);
		targetlongEdit.setText(initLong);
		targetNameEdit.setText(initName);  
	}
	
	
	Button buttonOk = (Button)inputView.findViewById(R.id.input_target_ok_id);
	buttonOk.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			EditText targetNameEdit = (EditText)inputView.findViewById(R.id.input_target_name_id);
			EditText targetLatEdit = (EditText)inputView.findViewById(R.id.input_latitude_id);
			EditText targetlongEdit = (EditText)inputView.findViewById(R.id.input_longitude_id);
			
			double latitude = -360;
			double longitude = -360;
			
			try { 
				latitude = MyTracksUtils.parseGeoValue(true, targetLatEdit.getText().toString());
				longitude = MyTracksUtils.parseGeoValue(false, targetlongEdit.getText().toString());
			} catch (Exception e) {
			}
			
			if (latitude > 90 || latitude < -90 || longitude > 180 || longitude < -180)
				Toast.makeText(mThis, getString(R.string.invalid_coordinate_values), Toast.LENGTH_SHORT).show(); 
			else {
				String targetName = targetNameEdit.getText().toString();
				if (targetName.length() == 0)
					Toast.makeText(mThis, getString(R.string.invalid_target_name), Toast.LENGTH_SHORT).show(); 
				else {
					Location loc = new Location(android.location.LocationManager.GPS_PROVIDER); 
					loc.setLongitude(longitude);
					loc.setLatitude(latitude);
					markLocationAsTarget(loc, targetName); 
					dialog.dismiss();
				}
			}
		}
	});
	
	Button buttonPointOnMap = (Button)inputView.findViewById(R.id.input_target_map_id);
	buttonPointOnMap.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			cancelChoosingTarget();
			cancelSettingTarget();
			startSetTargetByTapMap();
			dialog.dismiss();
		}
	});

	Button buttonHistory = (Button)inputView.findViewById(R.id.input_target_histroy_id);
	buttonHistory.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			cancelChoosingTarget();
			cancelSettingTarget();
			selectFromTargetHistory();
			dialog.dismiss();
		}
	});

	
	Button buttonCancel = (Button)inputView.findViewById(R.id.input_target_cancel_id);
	buttonCancel.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			dialog.dismiss();
		}
	});
	
	dialog.show();  
}

/**
 * Labels each entry with its name and, when a fix exists, its distance from it; picking one opens
 * the mark dialog filled with that entry.
 */
private void selectFromTargetHistory() {
	if (mTargetHistory == null || mTargetHistory.size() == 0) {
		Toast.makeText(mThis,  getString(R.string.target_not_found), Toast.LENGTH_SHORT).show();
		return;
	}
	
	final String places[] = new String[mTargetHistory.size()];
	for (int i = 0; i < mTargetHistory.size(); i++) {
		places[i] = mTargetHistory.get(i).mName;
		if (mCurrentLocation != null)	{
			Location loc = new Location(android.location.LocationManager.GPS_PROVIDER); 		
			loc.setLongitude(mTargetHistory.get(i).mLocation.getLongitude());            
			loc.setLatitude(mTargetHistory.get(i).mLocation.getLatitude());    
			
			String sDistance = MyTracksUtils.convertDistanceUnit(mCurrentLocation.distanceTo(loc), mDistanceUnit, 0, mThis);
			places[i] += "-" + sDistance; 
		}
	}
	
	AlertDialog.Builder selDlg = new AlertDialog.Builder(this);
	selDlg.setTitle(getString(R.string.select_from_destination_history));
	selDlg.setSingleChoiceItems(places, 0, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {

			Location loc = mTargetHistory.get(whichButton).mLocation;
			String name = mTargetHistory.get(whichButton).mName;
			if (loc != null) {
				mMarkingWaypoint = new Waypoint();
				mMarkingWaypoint.mLocation = loc;
				mMarkingWaypoint.mName = name;
			} else
				mMarkingWaypoint = null;
			showDialog(DIALOG_MARK_LOCATION_ID);
			dialog.dismiss();			
		}
	});

	selDlg.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int whichButton){
			dialog.dismiss(); 
		}
	});

	AlertDialog dlg = selDlg.create();
    dlg.show(); 
}

/**
 * Loads at most one KML file at a time on a background thread. Only the first LineString is read:
 * its coordinates are split on spaces, and reading stops at the first tuple without exactly three
 * fields. The path replaces mDirectionPath under the track lock, and the result is reported on the
 * main thread.
 */
private void tryDrawTrackPath(final String kmlPath) {
	if (mThreadLoadTrack == null || mThreadLoadTrack.isAlive() == false) {
		mThreadLoadTrack = new Thread("LoadTrack") {
			public void run() { 
			
    			final Vector<Location> directions = new Vector<Location>(); 
		    	try {
		    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    		// do not expand entity references from the loaded file
		    		dbf.setExpandEntityReferences(false);
		    		DocumentBuilder db = dbf.newDocumentBuilder();
		    		Document doc = db.parse(new FileInputStream(new File(kmlPath)));
		 
		  	        NodeList nodeList = doc.getElementsByTagName("LineString");
		  	        if (nodeList != null && nodeList.getLength() > 0) {
		  	          Node lineStringNode = nodeList.item(0);
		  	          String path = lineStringNode.getTextContent().trim();
		  	          if (path != null && path.length() > 0) {
							String points[] = path.split(" ");
							for (int i = 0; i < points.length; i++)	{
								String values[] = points[i].split(",");
								if (values.length != 3)
									break;
								
								Location locTmp = new Location(android.location.LocationManager.GPS_PROVIDER);
									locTmp.setLongitude(new Double(values[0]));
									locTmp.setLatitude(new Double(values[1])); 
									directions.add(locTmp);
							}
						} 
		    		}	
			    		} catch (MalformedURLException e)  			{ 
	    						e.printStackTrace();
	    				}catch (ProtocolException e) {
	    						e.printStackTrace();
	    					} catch (IOException e) {
	    						e.printStackTrace();
	    					} catch (ParserConfigurationException e) {    
	    						e.printStackTrace();
	    					} catch (SAXException e) {
	    						e.printStackTrace();
	    					} catch (NullPointerException e) {
	    						e.printStackTrace();
	    					}     
		    	
		    	if (directions.size() > 0) {
		    		mLockTrack.lock();
		    		mDirectionPath.clear();
		    		for (int i = 0; i < directions.size(); i++) {
		    			Waypoint wp = new Waypoint();
		    			wp.mName = "";
		    			wp.mLocation = directions.elementAt(i);
		    			mDirectionPath.add(wp);
		    		}
		    		mLockTrack.unlock();
		    		mMainViewHandler.post(mSearchDirectionFinishedRunnable);
		    	} else
		    		mMainViewHandler.post(mSearchDirectionErrorRunnable);
			}
		};
		mThreadLoadTrack.start();
	}
}

/**
 * Enters browsing, so the map stays where the path starts, centres the Google map on the first
 * point and redraws.
 */
private Runnable mSearchDirectionFinishedRunnable = new Runnable()  {
	public void run()  {
		if (mDirectionPath != null && mDirectionPath.size() > 0) {
			setButtonExitMapViewVisible();
			Location firstLocation = mDirectionPath.get(0).mLocation;
			if (firstLocation != null && mCurrentMapMode == GOOGLE_MAP_MODE)
			   mGmapController.setCenter(new GeoPoint((int)(firstLocation.getLatitude() * 1E6), (int)(firstLocation.getLongitude() * 1E6)));
			updateViewOnce(0);	
		}
	}
};

private Runnable mSearchDirectionErrorRunnable = new Runnable()  {
	public void run()  {
		Toast.makeText(mThis, getString(R.string.directions_not_found), Toast.LENGTH_SHORT).show();
	}
};

Thread mThreadLoadTrack = null;
/**
 * Creates the mark dialog for showDialog; its buttons are connected in
 * prepareManualInputWaypointDlg each time it is shown.
 */
private Dialog createManualInputWaypointDlg() {
	Dialog dialog = new Dialog(mThis);
	dialog.setTitle(getString(R.string.mark_location));
	LayoutInflater inflater =  (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	final View inputView = inflater.inflate(R.layout.input_target_dlg, null);
	dialog.setContentView(inputView); 
	
	return dialog;
}

/**
 * Fills the fields from mMarkingWaypoint when it is set. Every button ends with removeDialog, so
 * the next showDialog builds and prepares a fresh dialog. OK closes it only for valid coordinates
 * and a non-empty name, and the checkbox decides between target and plain waypoint.
 */
private void prepareManualInputWaypointDlg(final Dialog dialog) {
	if (mMarkingWaypoint != null) {
		EditText targetNameEdit = (EditText)dialog.findViewById(R.id.input_target_name_id);  
		EditText targetLatEdit = (EditText)dialog.findViewById(R.id.input_latitude_id);
		EditText targetlongEdit = (EditText)dialog.findViewById(R.id.input_longitude_id);

		String initLat = "";
		String initLong = "";
		try {
			initLat = MyTracksUtils.convertLocationFormat(mMarkingWaypoint.mLocation.getLatitude(), mLocationUnit, false);
			initLong = MyTracksUtils.convertLocationFormat(mMarkingWaypoint.mLocation.getLongitude(), mLocationUnit, true);
		} catch (Exception e) {
		}

		targetLatEdit.setText(initLat);
		targetlongEdit.setText(initLong);
		targetNameEdit.setText(mMarkingWaypoint.mName);  
	}

	Button buttonOk = (Button)dialog.findViewById(R.id.input_target_ok_id);
	buttonOk.setOnClickListener(new View.OnClickListener() {

		public void onClick(View v) {
			EditText targetNameEdit = (EditText)dialog.findViewById(R.id.input_target_name_id);
			EditText targetLatEdit = (EditText)dialog.findViewById(R.id.input_latitude_id);
			EditText targetlongEdit = (EditText)dialog.findViewById(R.id.input_longitude_id);
			CheckBox targetCheckBox = (CheckBox)dialog.findViewById(R.id.input_as_target_id);
			boolean isAsTarget = targetCheckBox.isChecked();
			double latitude = -360;
			double longitude = -360;

			try { 
				latitude = MyTracksUtils.parseGeoValue(true, targetLatEdit.getText().toString());
				longitude = MyTracksUtils.parseGeoValue(false, targetlongEdit.getText().toString());
			} catch (Exception e) {
			}

			if (latitude > 90 || latitude < -90 || longitude > 180 || longitude < -180)
				Toast.makeText(mThis, getString(R.string.invalid_coordinate_values), Toast.LENGTH_SHORT).show(); 
			else {
				String targetName = targetNameEdit.getText().toString();
				if (targetName.length() == 0)
					Toast.makeText(mThis, getString(R.string.invalid_target_name), Toast.LENGTH_SHORT).show(); 
				else {
					Location loc = new Location(android.location.LocationManager.GPS_PROVIDER); 
					loc.setLongitude(longitude);
					loc.setLatitude(latitude);
					if (isAsTarget)
						markLocation(loc, targetName, true); 
				    else
				    	markLocation(loc, targetName, false);
					
				    removeDialog(DIALOG_MARK_LOCATION_ID);
				}
			
			}

		}
	});

	Button buttonPointOnMap = (Button)dialog.findViewById(R.id.input_target_map_id);
	buttonPointOnMap.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			cancelChoosingTarget();
			cancelSettingTarget();
			startSetTargetByTapMap();
			removeDialog(DIALOG_MARK_LOCATION_ID);
		}
	});

	Button buttonHistory = (Button)dialog.findViewById(R.id.input_target_histroy_id);
	buttonHistory.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			cancelChoosingTarget();
			cancelSettingTarget();
			selectFromTargetHistory();
			removeDialog(DIALOG_MARK_LOCATION_ID);
		}
	});

	Button buttonCancel = (Button)dialog.findViewById(R.id.input_target_cancel_id);
	buttonCancel.setOnClickListener(new View.OnClickListener() {

		public void onClick(View v) {
			removeDialog(DIALOG_MARK_LOCATION_ID);
		}
	});

	dialog.show();
}

static final int DIALOG_MARK_LOCATION_EDIT_ID = 1;
static final int DIALOG_SAVE_PATH_EDIT_ID = 1;
static final int DIALOG_SAVE_PATH_ID = 1;  
private Waypoint mMarkingWaypoint = null;
/**
 * Builds managed dialogs. For the save dialog, the default folder must be a directory or be
 * creatable with mkdirs. The KML log is then saved under the typed name on a worker thread behind
 * a progress dialog, and an empty name saves nothing.
 */
protected Dialog onCreateDialog(int id) {
	Dialog dialog = null;
	AlertDialog.Builder builder = null;
	
	switch (id) {
	case DIALOG_MARK_LOCATION_ID:
		return  createManualInputWaypointDlg();
	case DIALOG_SAVE_PATH_EDIT_ID:
		builder = new AlertDialog.Builder(this);
		final EditText savePathEdit = new EditText(this);
		savePathEdit.setId(DIALOG_SAVE_PATH_EDIT_ID);
		builder.setIcon(R.drawable.app_icon);
		
		builder.setTitle(R.string.save);
		String sMessage = getString(R.string.pref_default_save_path_title) + ":" + mDefaultPath + "\n" + "(" + getString(R.string.change_default_by_setting) + ")"; 
		builder.setMessage(sMessage);
		builder.setView(savePathEdit);
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText value = (EditText)savePathEdit.findViewById(DIALOG_SAVE_PATH_EDIT_ID);
				if (value != null) 	{
					if (value.getText().toString().length() > 0) {
						File file = new File(mDefaultPath);  
						if (file.exists())	{
							if (file.isDirectory() == false)	{
								Toast.makeText(mThis, getString(R.string.path_not_valid), Toast.LENGTH_LONG).show(); 
								return;
							}
						} else if (file.mkdirs() == false) {
							Toast.makeText(mThis, getString(R.string.path_not_valid), Toast.LENGTH_LONG).show(); 
							return;
						} 

						final String savePath = mDefaultPath + value.getText().toString();
						final ProgressDialog savingDlg = ProgressDialog.show(mThis, getString(R.string.app_name), getString(R.string.saving), true);
						mSavingThread = new Thread("Saving") {
							public void run()  {
						    	if (mRealtimeKmlWriter != null) {
						    		mRealtimeKmlWriter.StopKmlLog();	  
						    		mRealtimeKmlWriter.saveKmlLog(savePath);
						    		mRealtimeKmlWriter.StartKmlLog();
						    	}
						    	
						    	savingDlg.dismiss();
						    	mSavingThread = null;
						      }
						};
						
						mSavingThread.start(); 
					}
				}
				dialog.dismiss();
			}
			});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) 	{
				dialog.cancel();
			}
			});
		dialog=builder.create();
		break;
	}

	return dialog;
}


}
