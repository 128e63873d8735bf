/*
 * Draws a recorded track on a SurfaceView as a scrolling grid map, centred on the newest drawn
 * location. It also draws markers, waypoints, a target line, a heading arrow and an accuracy
 * circle. Incoming locations and the caller's track vector are thinned into
 * mCacheDrawingLocations. updatePhysics then projects them into _trackPoints and the cached screen
 * points, which onDraw paints shifted by the browsing offset and, when auto-rotate is on, turned
 * against the compass. Two dirty flags make the projection work happen only after zoom, target,
 * surface, pause or data changes. Dragging sets the browsing offsets, and stepBrowsing plays a
 * decaying glide after the finger lifts.
 */
package com.GarnoTor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class OffroadMapView extends SurfaceView implements SurfaceHolder.Callback
{
	private static String TAG = "OffroadMapView";

	// variables to save compass sensors
	private float mCompassDegree = 0;

	// preference variables
	private String mPrefColorTheme; // color theme key
	/**
	 * Only the declaration sets this, so the compass rotation in onDraw and onTouchEvent is active
	 * unless other code changes it.
	 */
	private boolean mPrefAutoRotateMap = true; // auto rotate map key
	private boolean mPrefShowTargetLine = true; // show target line key
	String  mTargetName;
	
	private boolean mPrefShowAccuracyCircle = true; // show accuracy circle
													// on the map key
	private int mPrefResetDistance = 1000;

	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onDraw draws nothing while it is
	 * false.
	 */
	boolean mSurfaceViewReady = false;

	// current activity
	MapsActivity mParentActivity = null;

	// map draw path
	Vector<Location> mTrackLocations = null;

	/**
	 * Zero means the display has not been measured yet; getMapLegendPixels uses that to convert
	 * the scale table only once.
	 */
	private double mMapLegendPixels = 0;
	private Location mMyLocation = null;

	
	// map related variables
	private double[] mScreenScaleValues =
	{
		20000000.0, 10000000.0, 5000000.0, 2000000.0, 1000000.0, 500000.0, 200000.0, 100000.0, 50000.0, 20000.0,
		10000.0, 5000.0, 2000.0, 1000.0, 500.0, 200.0, 100.0, 50.0, 20.0, 10.0, 5.0 };

	/**
	 * Index into mScreenScaleValues; it starts at the last, finest entry (5 m per legend before
	 * conversion).
	 */
	private int mScreenScaleLevel = mScreenScaleValues.length - 1;

	/**
	 * Screen points of the cached locations, ordered newest first, so index 0 is the map centre.
	 */
	private Vector<Point> _trackPoints = new Vector<Point>();
	/**
	 * Ordered oldest first: updateCacheDrawLocations inserts at the front while walking backwards,
	 * and onLocationChanged appends.
	 */
	Vector<Location> mCacheDrawingLocations = new Vector<Location>(); // contains map points that need to be drawn

	private boolean mAutoScale = false;
	private long mLastTimeAddLocation = 0;
	Location mCurrentLocation = null;
	private boolean DBG = true;
	/**
	 * Stays null until the first projection pass, which also sizes the grid.
	 */
	private Point mBaseMapGridPoint = null;
	/**
	 * Grid phase in pixels, kept in the range [0, mMapGridWidth) by the modulo steps in
	 * updateTrackScreenPositions.
	 */
	private double mBaseMapX = 0;
	private double mBaseMapY = 0;
	/**
	 * Equals mMapLegendPixels after the first projection pass, so each grid cell is one legend
	 * length wide.
	 */
	private double mMapGridWidth;
	private int mXMapGridNumber = 5;
	private int mYMapGridNumber;

	ReentrantLock mLockTrack = null;

	public void setLock(ReentrantLock l)
	{
		mLockTrack = l;
	}

	/**
	 * The context must be a MapsActivity, because the cast throws ClassCastException otherwise.
	 */
	public OffroadMapView(Context context)
	{
		super(context);

		mParentActivity = (MapsActivity) context;

		if (mBackgroundResourceIndex != 0)
		{
			mBackgroundImage = null;
		}

		// Marker bitmaps are decoded once here and reused on every frame.
		mEndMarkerImage = BitmapFactory.decodeResource(getResources(), R.drawable.red_dot);
		mStartMarkerImage = BitmapFactory.decodeResource(getResources(), R.drawable.green_dot);
		mTargetMarkerImage = BitmapFactory.decodeResource(getResources(), R.drawable.target);
		mWaypointMarkerImage = BitmapFactory.decodeResource(getResources(), R.drawable.ylw_pushpin);
		mHeadingImage = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_0);

		// Registering the callback is what lets surfaceCreated and surfaceDestroyed toggle
		// mSurfaceViewReady.
		getHolder().addCallback(this);
		setFocusable(true);
		
		// create paints
		mGridPaint = new Paint();
		mGridPaint.setColor(Color.GREEN);
		mGridPaint.setAntiAlias(true);
		mGridPaint.setStyle(Style.STROKE);
		mGridPaint.setStrokeWidth(1);
		mGridPaint.setTextSize(10);
		mGridPaint.setTextAlign(Paint.Align.CENTER);

		mTrackPaint = new Paint();
		mTrackPaint.setColor(Color.RED);
		mTrackPaint.setAntiAlias(true);
		mTrackPaint.setStyle(Style.STROKE);
		mTrackPaint.setStrokeWidth(3);
		mTrackPaint.setTextSize(10);
		mTrackPaint.setTextAlign(Paint.Align.CENTER);

		mTargetLinePaint = new Paint();
		// Gives a dash of 5 px on and 5 px off with a phase of 1; onDraw sets the colour later
		// from the theme.
		DashPathEffect dashPath = new DashPathEffect(new float[]
		{ 5, 5 }, 1);
		mTargetLinePaint.setPathEffect(dashPath);
		mTargetLinePaint.setStyle(Style.STROKE);
		mTargetLinePaint.setStrokeWidth(2);
		mTargetLinePaint.setAntiAlias(true);

		mTargetPaint = new Paint();
		mTargetPaint.setColor(Color.BLUE);
		mTargetPaint.setAntiAlias(true);
		mTargetPaint.setStyle(Style.STROKE);
		mTargetPaint.setStrokeWidth(2);

		mWaypointTextPaint = createWaypointTextPaint();
		mErrorCirclePaint = createErrorCirclePaint();
	}

	// paints for place names and the accuracy circle, on this map and on the Google map's overlay
	static Paint createWaypointTextPaint()
	{
		Paint waypointTextPaint = new Paint();
		waypointTextPaint.setColor(Color.RED);
		waypointTextPaint.setTextSize(20);
		waypointTextPaint.setStyle(Style.STROKE);
		waypointTextPaint.setAntiAlias(true);
		return waypointTextPaint;
	}

	static Paint createErrorCirclePaint()
	{
		Paint errorCirclePaint = new Paint();
		errorCirclePaint.setColor(Color.BLUE);
		errorCirclePaint.setStyle(Style.STROKE);
		errorCirclePaint.setStrokeWidth(3);
		// An alpha of 127 makes the circle about half transparent.
		errorCirclePaint.setAlpha(127);
		errorCirclePaint.setAntiAlias(true);
		return errorCirclePaint;
	}

	void setMyLocation(Location loc)
	{
		mMyLocation = loc;
	}

	/**
	 * Only the references are stored, so later changes the caller makes to these vectors show on
	 * the next projection.
	 */
	public void setSelectedTrack(Vector<Location> locations, Vector<Waypoint> waypoints, Vector<Waypoint> directionPath)
	{
		mTrackLocations = locations;
		mMyWaypoints = waypoints;
	}

	public void setTargetLocation(Location mTargetMarkedLocation, String mTargetName)
	{
		this.mTargetMarkedLocation = mTargetMarkedLocation;
		this.mTargetName = mTargetName;
		// When the surface is not ready, the flags are skipped because surfaceCreated sets both of
		// them anyway.
		if (mSurfaceViewReady)
		{
			mUpdateCacheLocationsNeeded = true;
			mUpdateTrackScreenPosNeeded = true;
		}
	}

	/**
	 * Must run before any projection, because it turns the scale table from meters per legend into
	 * pixels per meter.
	 */
	public void getMapLegendPixels()
	{
		// This guard stops a second conversion when the surface is recreated; a second pass would
		// divide the already converted values again.
		if (mMapLegendPixels == 0)
		{
			// the legend covers a fifth of the display width; scale values
			// are turned from meters per legend into pixels per meter
			Display display = mParentActivity.getWindowManager().getDefaultDisplay();
			// The width is divided as an int, so a display 1080 wide gives a legend of 216 px.
			mMapLegendPixels = display.getWidth() / 5;

			for (int i = 0; i < mScreenScaleValues.length; i++)
			{
				// For example, at 216 px the 100 m entry becomes 2.16 px per meter and the 5 m
				// entry becomes 43.2.
				mScreenScaleValues[i] = mMapLegendPixels / mScreenScaleValues[i];
			}
		}
	}

	/**
	 * Returns a one-based level; setZoomLevel subtracts the same one.
	 */
	public int getZoomLevel()
	{
		return mScreenScaleLevel + 1;
	}

	public int getRulerPixels()
	{
		return (int) mMapLegendPixels;
	}

	/**
	 * Turns pixels per meter back into meters per legend, for example 216 / 43.2 = 5 m at the
	 * finest level.
	 */
	public int getRulerDistance()
	{
		return (int) (mMapLegendPixels / mScreenScaleValues[mScreenScaleLevel]);
	}

	public void setZoomLevel(int zoom_level)
	{
		mScreenScaleLevel = zoom_level - 1;
	}

	/**
	 * Correct only after getMapLegendPixels has converted the table; before that the entry still
	 * holds meters per legend.
	 */
	public float metersToEquatorPixels(float meters)
	{
		return meters * (float) mScreenScaleValues[mScreenScaleLevel];
	}

	public void setCompassBearing(float degree)
	{
		mCompassDegree = degree;
	}

	/**
	 * The target-line, accuracy-circle and browse-limit settings are read here, and the colour
	 * theme picks the five colours that onDraw applies to its paints.
	 */
	public void loadPreferences()
	{
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mParentActivity);
		mPrefColorTheme = myPrefs.getString("pref_color_theme_key", "DEFAULT");
		mPrefShowTargetLine = myPrefs.getBoolean("pref_show_target_line_key", true);
		mPrefShowAccuracyCircle = myPrefs.getBoolean("pref_show_accuracy_circle_key", true);
		// A stored value that is not a number makes the Integer constructor throw
		// NumberFormatException.
		mMaxCacheLocations = new Integer(myPrefs.getString("pref_max_browse_locations_key", "10000"));

		if (mPrefColorTheme.equals("DAYLIGHT"))
		{
			mBackgroundColor = Color.WHITE;
			mTextColor = Color.BLACK;
			mMapGridColor = Color.BLACK;
			mTrackPathColor = Color.RED;
			mTargetLineColor = Color.BLUE;
		}
		else if (mPrefColorTheme.equals("NIGHT"))
		{
			mBackgroundColor = Color.BLACK;
			mTextColor = Color.RED;
			mMapGridColor = Color.RED;
			mTrackPathColor = Color.RED;
			mTargetLineColor = Color.BLUE;
		}
		else
		{
			// default theme
			mBackgroundColor = Color.BLACK;
			mTextColor = Color.WHITE;
			mMapGridColor = Color.GREEN;
			mTrackPathColor = Color.RED;
			mTargetLineColor = Color.GREEN;
		}
	}

	public void cleanUp()
	{
		;
	}

	/**
	 * Rebuilds the thinned list of points to draw. It walks from the newest location back and
	 * keeps one only when it lies at least MAP_DRAWING_SENSITIVITY pixels from the last kept one.
	 */
	private void updateCacheDrawLocations()
	{
		// The flag is set by zoom, surface, target, pause, browse-exit and clear events.
		if (mUpdateCacheLocationsNeeded == false)
		{
			return;
		}

		// With fewer than two locations the old cache and the flag are kept, so a later call tries
		// again.
		if (mTrackLocations.size() < 2)
		{
			return;
		}

		mCacheDrawingLocations.clear();

		int nSize = mTrackLocations.size();
		// The newest location is always kept, and the walk measures spacing back from it.
		Location lastDrawLocation = mTrackLocations.lastElement();
		mCacheDrawingLocations.add(lastDrawLocation);

		for (int i = nSize - 2; i >= 0; --i)
		{
			if (shouldDrawNearbyPoints(mTrackLocations.elementAt(i), lastDrawLocation))
			{
				lastDrawLocation = mTrackLocations.elementAt(i);
				// Inserting at the front keeps the cache oldest first while the walk goes from
				// newest to oldest.
				mCacheDrawingLocations.add(0, lastDrawLocation);
				// On reaching the limit, all older locations are dropped, so the cache covers only
				// the most recent stretch of the track.
				if (mCacheDrawingLocations.size() >= mMaxCacheLocations)
				{
					break;
				}
			}
		}
		// Cleared only after a full rebuild.
		mUpdateCacheLocationsNeeded = false;
	}

	/**
	 * Projects the cached locations, the waypoints, the target and the current location to screen
	 * pixels, using the newest cached location as the screen centre. It also moves the grid phase
	 * by how far the map shifted.
	 */
	public void updateTrackScreenPositions()
	{
		if (mUpdateTrackScreenPosNeeded == false)
		{
			return;
		}

		// init
		if (mBaseMapGridPoint == null)
		{
			// This runs once, because mBaseMapGridPoint stays non-null afterwards.
			mBaseMapGridPoint = new Point();
			mBaseMapGridPoint.set(0, 0);

			mMapGridWidth = mMapLegendPixels;
			// One extra column covers the remainder; for example, 1080 / 216 + 1 gives 6 columns.
			mXMapGridNumber = (int) (getWidth() / mMapLegendPixels + 1);
			mYMapGridNumber = ((int) (getHeight() / mMapGridWidth)) + 1;

			mBaseMapX = 0;
			mBaseMapY = 0;
		}

		if (mCacheDrawingLocations == null || mCacheDrawingLocations.size() == 0)
		{
			// draw current location as center
			if (mMyLocation != null)
			{
				// Projecting a location against itself gives the screen centre, so the current
				// location sits in the middle.
				double x = MapLongitudeToScreen(mMyLocation, mMyLocation);
				double y = MapLatitudeToScreen(mMyLocation, mMyLocation);

				if (mCacheMyLocationScreenPos == null)
				{
					mCacheMyLocationScreenPos = new Point();
				}
				mCacheMyLocationScreenPos.set((int) x, (int) y);
			}
			// The flag is left set, so this path recomputes on every updatePhysics call until the
			// cache fills.
			return;
		}

		if (mCacheDrawingLocations.size() == 1)
		{
			// draw current location as center
			_trackPoints.clear();
			// A single cached point is drawn at the screen centre; the flag also stays set here.
			Point p = new Point();
			p.set(getWidth() / 2, getHeight() / 2);
			_trackPoints.add(p);
			return;
		}

		int nCount = mCacheDrawingLocations.size();
		// The newest cached location is the projection origin, so it lands at (width/2, height/2).
		Location init = mCacheDrawingLocations.elementAt(nCount - 1);
		double x = MapLongitudeToScreen(init, mCacheDrawingLocations.elementAt(nCount - 2));
		double y = MapLatitudeToScreen(init, mCacheDrawingLocations.elementAt(nCount - 2));

		// This is the pixel offset of the previous drawn point from the centre, which is how far
		// the map moved since that point.
		double deltaX = x - getWidth() / 2;
		double deltaY = y - getHeight() / 2;

		// The shift is taken modulo the grid width so the phase stays within one cell; for
		// example, 200 + 30 = 230, and 230 - 1*216 = 14.
		mBaseMapX += deltaX;
		mBaseMapY += deltaY;

		// Math.floor keeps negative values in range: -10 gives a floor of -1, so the phase becomes
		// 206.
		int gridCount = (int) Math.floor(mBaseMapX / mMapGridWidth);
		mBaseMapX -= gridCount * mMapGridWidth;

		gridCount = (int) Math.floor(mBaseMapY / mMapGridWidth);
		mBaseMapY -= gridCount * mMapGridWidth;

		// calculate all points on screen
		_trackPoints.clear();
		int i = 0;
		// Walking backwards makes _trackPoints newest first.
		for (i = nCount - 1; i >= 0; --i)
		{
			x = MapLongitudeToScreen(init, mCacheDrawingLocations.elementAt(i));
			y = MapLatitudeToScreen(init, mCacheDrawingLocations.elementAt(i));

			Point p = new Point();
			p.set((int) x, (int) y);
			_trackPoints.add(p);
		}

		mWaypointPoints.clear();
		// mMyWaypoints must be non-null by the time the cache holds two or more locations.
		for (i = 0; i < mMyWaypoints.size(); i++)
		{
			x = MapLongitudeToScreen(init, mMyWaypoints.get(i).mLocation);
			y = MapLatitudeToScreen(init, mMyWaypoints.get(i).mLocation);

			Point p = new Point();
			p.set((int) x, (int) y);

			WaypointPoint wp = new WaypointPoint();
			wp.mPoint = p;
			wp.mName = mMyWaypoints.get(i).mName;
			mWaypointPoints.add(wp);
		}

		// screen positions for the target and the current location
		if (mTargetMarkedLocation != null)
		{
			// The target is projected only in this branch, so its cached position is updated only
			// when two or more points are cached.
			x = MapLongitudeToScreen(init, mTargetMarkedLocation);
			y = MapLatitudeToScreen(init, mTargetMarkedLocation);

			if (mCacheTargetScreenPos == null)
			{
				mCacheTargetScreenPos = new Point();
			}
			mCacheTargetScreenPos.set((int) x, (int) y);
		}

		if (mMyLocation != null)
		{
			x = MapLongitudeToScreen(init, mMyLocation);
			y = MapLatitudeToScreen(init, mMyLocation);

			if (mCacheMyLocationScreenPos == null)
			{
				mCacheMyLocationScreenPos = new Point();
			}
			mCacheMyLocationScreenPos.set((int) x, (int) y);
		}

		// Cleared only on this full path; the empty and single-point paths return earlier and keep
		// it set.
		mUpdateTrackScreenPosNeeded = false;

	}

	/**
	 * While this is true, onLocationChanged stops adding new locations to the drawing cache.
	 */
	private boolean mIsBrowsingMapMode = false;

	public boolean isInBrowsingMode()
	{
		return mIsBrowsingMapMode;
	}

	public void setBrowsingMode(boolean isbrowse)
	{
		mIsBrowsingMapMode = isbrowse;
	}

	public boolean hasMarkedLocation()
	{
		return mTargetMarkedLocation != null;
	}

	/**
	 * A lower index is a coarser scale; index 0 is the widest view.
	 */
	public void zoomOutMap()
	{
		if (mScreenScaleLevel > 0)
		{
			--mScreenScaleLevel;
			mUpdateCacheLocationsNeeded = true;
			mUpdateTrackScreenPosNeeded = true;
		}
	}

	public void zoomInMap()
	{
		// Stepping in stops at the last, finest entry, as stepping out stops at the first.
		if (mScreenScaleLevel < mScreenScaleValues.length - 1)
		{
			++mScreenScaleLevel;
			mUpdateCacheLocationsNeeded = true;
			mUpdateTrackScreenPosNeeded = true;
		}
	}

	private double mBrowsingMapOffsetX = 0;
	private double mBrowsingMapOffsetY = 0;
	/**
	 * Counts the glide steps left; stepBrowsing counts it down to 0.
	 */
	private int mBrowsingAnimateCount = 0;
	private double mBrowsingAnimateSpeedXStep = 0.0;
	private double mBrowsingAnimateSpeedYStep = 0.0;
	private final int SPEED_AMPLITUDE = 5;
	/**
	 * The glide lasts 50 steps, and SPEED_AMPLITUDE scales each step down by 5.
	 */
	private final int ANIMATE_BROWSE_TIMES = 50;
	private boolean mStartAnimateBrowsing = false;

	/**
	 * The offsets are reset and both flags are set, so the view snaps back to the live track
	 * centre.
	 */
	void exitBrowseMapMode()
	{
		mIsBrowsingMapMode = false;
		mBrowsingMapOffsetX = 0.0;
		mBrowsingMapOffsetY = 0.0;

		mUpdateTrackScreenPosNeeded = true;
		mUpdateCacheLocationsNeeded = true;
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		// The browsing offsets change while holding the holder's monitor, which serialises this
		// handler with any other code that synchronises on the holder.
		synchronized (getHolder())
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Records the touch origin, against which the next move is measured.
				mLastTouchPoint.set((int) event.getX(), (int) event.getY());
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				// A move to the same whole pixel changes nothing, so it neither starts browsing
				// nor restarts the glide.
				if (event.getX() != mLastTouchPoint.x || event.getY() != mLastTouchPoint.y)
				{
					if (mIsBrowsingMapMode == false)
					{
						mBrowsingMapOffsetX = 0.0;
						mBrowsingMapOffsetY = 0.0;
						mIsBrowsingMapMode = true;
						// show the button
						mParentActivity.setButtonExitMapViewVisible();
					}

					// This is the finger's pixel movement since the last event.
					float xSpeed = event.getX() - mLastTouchPoint.x;
					float ySpeed = event.getY() - mLastTouchPoint.y;

					if (mPrefAutoRotateMap)
					{
						// The sin and cos of (90 - compass) equal the cos and sin of the compass
						// angle, turning the screen drag into the rotated map frame. At compass 0
						// this reduces to (-dx, -dy), the same as the unrotated branch.
						double xx1 = -xSpeed * Math.sin(Math.PI * (90.0F - mCompassDegree) / 180.0);
						double xy1 = -xSpeed * Math.cos(Math.PI * (90.0F - mCompassDegree) / 180.0);
						double yy1 = -ySpeed * Math.sin(Math.PI * (90.0F - mCompassDegree) / 180.0);
						double yx1 = ySpeed * Math.cos(Math.PI * (90.0F - mCompassDegree) / 180.0);
						xSpeed = (float) (xx1 + yx1);
						ySpeed = (float) (xy1 + yy1);
					}
					else
					{
						// The offset is negated because onDraw subtracts it, so the map follows
						// the finger.
						xSpeed = -xSpeed;
						ySpeed = -ySpeed;
					}

					mBrowsingMapOffsetX += xSpeed;
					mBrowsingMapOffsetY += ySpeed;

					// Each move restarts the glide from its last movement; mStartAnimateBrowsing
					// stays false until the finger lifts.
					mBrowsingAnimateCount = ANIMATE_BROWSE_TIMES;
					// Over 50 steps, stepBrowsing adds step*(50+49+...+1) = step*1275, which is
					// about 5.1 times the last move. A 10 px move gives a step of 0.04 and a glide
					// of about 51 px.
					mBrowsingAnimateSpeedXStep = (xSpeed / mBrowsingAnimateCount) / SPEED_AMPLITUDE;
					mBrowsingAnimateSpeedYStep = (ySpeed / mBrowsingAnimateCount) / SPEED_AMPLITUDE;
					mStartAnimateBrowsing = false;
				}
				mLastTouchPoint.set((int) event.getX(), (int) event.getY());
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				mStartAnimateBrowsing = true;
				// The activity is handed the remaining step count, which is 0 for a tap that does
				// not follow a move.
				mParentActivity.startOffroadViewBrowsingAnimate(mBrowsingAnimateCount);
			}
		}
		return true;
	}

	private Point mLastTouchPoint = new Point();

	/**
	 * The cache must be rebuilt before projection, because projection reads
	 * mCacheDrawingLocations.
	 */
	public void updatePhysics()
	{
		updateCacheDrawLocations();
		updateTrackScreenPositions();
	}

	/**
	 * Does one glide step per call; it does nothing unless browsing is active, the finger has
	 * lifted and steps remain.
	 */
	public void stepBrowsing()
	{
		if (mIsBrowsingMapMode == false)
		{
			return;
		}

		if (mStartAnimateBrowsing == false)
		{
			return;
		}

		if (mBrowsingAnimateCount <= 0)
		{
			return;
		}

		// Each step is the base step times the steps left, so the glide slows linearly from 50x to
		// 1x.
		mBrowsingMapOffsetX += mBrowsingAnimateSpeedXStep * mBrowsingAnimateCount;
		mBrowsingMapOffsetY += mBrowsingAnimateSpeedYStep * mBrowsingAnimateCount;

		--mBrowsingAnimateCount;

		// Reaching zero ends the glide until the next drag and lift.
		if (mBrowsingAnimateCount == 0)
		{
			mStartAnimateBrowsing = false;
		}
	}

	private int mBackgroundResourceIndex = 0;
	private Bitmap mBackgroundImage = null;
	private int mBackgroundColor = Color.BLACK;
	private int mTextColor = Color.WHITE;
	private int mMapGridColor = Color.GREEN;
	private int mTrackPathColor = Color.RED;
	private int mTargetLineColor = Color.BLUE;
	/**
	 * Cleared by clearTracks; when it is null, no target marker or target line is drawn.
	 */
	Location mTargetMarkedLocation = null;
	/**
	 * These hold screen positions from the last projection pass; onDraw reads them without
	 * projecting again.
	 */
	Point mCacheTargetScreenPos = null;
	Point mCacheMyLocationScreenPos = null;

	private int mTargetAnimateCount = 0;
	private Paint mGridPaint;
	private Paint mTrackPaint;
	private Paint mTargetLinePaint;
	private Paint mTargetPaint;
	private Paint mWaypointTextPaint;

	/**
	 * Dirty flags: the first asks for re-projection, and the second asks for the thinned cache to
	 * be rebuilt from mTrackLocations.
	 */
	private boolean mUpdateTrackScreenPosNeeded = false;
	private boolean mUpdateCacheLocationsNeeded = false;

	public boolean mInPauseState = false;

	/**
	 * Paints one frame from the cached screen positions. Every item is moved by the browsing
	 * offset, and the whole frame is turned about the centre when auto-rotate is on.
	 */
	public void onDraw(Canvas canvas)
	{
		if (mSurfaceViewReady == false)
		{
			return;
		}

		// mBackgroundImage is nulled in the constructor, so the theme colour is painted.
		if (mBackgroundImage != null)
		{
			canvas.drawBitmap(mBackgroundImage, 0, 0, null);
		}
		else
		{
			canvas.drawColor(mBackgroundColor);
		}

		int centerX = (getWidth() / 2);
		int centerY = (getHeight() / 2);

		if (mPrefAutoRotateMap)
		{
			// This save is matched by the restore at the end, so the rotation covers every layer
			// drawn below.
			canvas.save();
			canvas.rotate(-mCompassDegree, centerX, centerY);
		}

		// draw the map grid
		Paint gridPaint = mGridPaint;
		gridPaint.setColor(mMapGridColor);
		// The browsing offset is reduced modulo the grid width, so the grid seems to scroll with
		// the map while only a fixed number of lines is drawn.
		int gridCount = (int) (Math.floor(mBrowsingMapOffsetX / mMapGridWidth));
		double xoffset = mBrowsingMapOffsetX - gridCount * mMapGridWidth;
		gridCount = (int) (Math.floor(mBrowsingMapOffsetY / mMapGridWidth));
		double yoffset = mBrowsingMapOffsetY - gridCount * mMapGridWidth;

		int i = 0;
		// Lines run from -n/2 to 3n/2 columns, covering more than the screen so that rotating the
		// canvas shows no bare edges. With 6 columns that gives 12 lines.
		for (i = -mXMapGridNumber / 2; i < mXMapGridNumber * 3 / 2; ++i)
		{
			double x1 = mBaseMapX + mMapGridWidth * i - xoffset;
			// Each line reaches half a screen beyond the top and bottom, for the same reason.
			double y1 = 0 - getHeight() / 2 - yoffset;
			double y2 = getHeight() * 3 / 2 - yoffset;
			canvas.drawLine((float) x1, (float) y1, (float) x1, (float) y2, gridPaint);

		}

		// The +1 adds one more row; with 9 rows, i runs from -4 to 13.
		for (i = -mYMapGridNumber / 2; i < mYMapGridNumber * 3 / 2 + 1; ++i)
		{
			double x1 = 0 - getWidth() / 2 - xoffset;
			double y1 = mBaseMapY + mMapGridWidth * i - yoffset;
			double x2 = getWidth() * 3 / 2 - xoffset;
			canvas.drawLine((float) x1, (float) y1, (float) x2, (float) y1, gridPaint);
		}

		// draw the track
		Paint paint = mTrackPaint;
		paint.setColor(mTrackPathColor);

		// _trackPoints is filled only while at least one location is cached.
		if (_trackPoints.size() == 0)
		{
			/* no track, draw blue circle */
			if (mCacheMyLocationScreenPos != null)
			{
				// The accuracy-circle paint draws a small 2 px dot at the current location.
				canvas.drawCircle((float) (mCacheMyLocationScreenPos.x - mBrowsingMapOffsetX),
						(float) (mCacheMyLocationScreenPos.y - mBrowsingMapOffsetY), 2, mErrorCirclePaint);

				// Markers are anchored at their bottom centre, so the pin's tip touches the point.
				canvas.drawBitmap(mStartMarkerImage, (float) (mCacheMyLocationScreenPos.x - mStartMarkerImage.getWidth()
						/ 2 - mBrowsingMapOffsetX), (float) (mCacheMyLocationScreenPos.y
						- mStartMarkerImage.getHeight() - mBrowsingMapOffsetY), null);

			}
		}
		else if (_trackPoints.size() == 1)
		{
			/* draw a red circle */
			canvas.drawCircle((float) (_trackPoints.get(0).x - mBrowsingMapOffsetX),
					(float) (_trackPoints.get(0).y - mBrowsingMapOffsetY), 2, paint);

			// With one point, the green marker sits at the screen centre.
			canvas.drawBitmap(mStartMarkerImage, (float) (_trackPoints.get(0).x - mStartMarkerImage.getWidth() / 2 - mBrowsingMapOffsetX),
					(float) (_trackPoints.get(0).y - mStartMarkerImage.getHeight() - mBrowsingMapOffsetY), null);

		}
		else if (_trackPoints.size() > 1)
		{
			// draw lines
			Point lastPoint = null;
			// Consecutive points are joined; the first point only becomes the start of the first
			// segment.
			for (Point p : _trackPoints)
			{
				if (lastPoint == null)
				{
					lastPoint = p;
					continue;
				}
				// Each segment is moved by the same browsing offset as the grid.
				canvas.drawLine((float) (p.x - mBrowsingMapOffsetX), (float) (p.y - mBrowsingMapOffsetY),
						(float) (lastPoint.x - mBrowsingMapOffsetX), (float) (lastPoint.y - mBrowsingMapOffsetY), paint);
				lastPoint = p;
			}

			// draw start marker
			if ((mMyLocation == null || mCacheMyLocationScreenPos == null) || (!mMyLocation.hasSpeed() || !mMyLocation.hasBearing()))
			{
				if (_trackPoints.size() > 0)
				{
					// The green marker goes on index 0, the newest point, only when no heading
					// arrow will be drawn there.
					canvas.drawBitmap(mStartMarkerImage, (float) (_trackPoints.get(0).x - mStartMarkerImage.getWidth() / 2 - mBrowsingMapOffsetX),
							(float) (_trackPoints.get(0).y - mStartMarkerImage.getHeight() - mBrowsingMapOffsetY), null);

				}
			}

			// draw end placemark
			if (_trackPoints.size() > 0)
			{
				// The red marker goes on the last point, the oldest kept one. Its offset uses the
				// green bitmap's size.
				canvas.drawBitmap(mEndMarkerImage, (float) (_trackPoints.get(_trackPoints.size() - 1).x - mStartMarkerImage.getWidth() / 2 - mBrowsingMapOffsetX),
						(float) (_trackPoints.get(_trackPoints.size() - 1).y - mStartMarkerImage.getHeight() - mBrowsingMapOffsetY), null);
			}

			// draw target
			if (mTargetMarkedLocation != null && mCacheTargetScreenPos != null)
			{
				// The +3 px moves the target bitmap right of the bottom-centre anchor, the same as
				// for waypoint pins.
				canvas.drawBitmap(mTargetMarkerImage, (float) (mCacheTargetScreenPos.x - mTargetMarkerImage.getWidth() / 2 + 3 - mBrowsingMapOffsetX),
						(float) (mCacheTargetScreenPos.y - mTargetMarkerImage.getHeight() - mBrowsingMapOffsetY), null);
				
				// draw target name
				if (mTargetName != null && mTargetName != "")
					canvas.drawText(mTargetName, (float) (mCacheTargetScreenPos.x - mTargetMarkerImage.getWidth() / 2 + 3 - mBrowsingMapOffsetX),
							(float) (mCacheTargetScreenPos.y - mTargetMarkerImage.getHeight() - mBrowsingMapOffsetY), mWaypointTextPaint);

				// The dashed line runs from the current location to the target, drawn after the
				// target so that it lies on top.
				if (mPrefShowTargetLine && mCacheMyLocationScreenPos != null && mCacheTargetScreenPos != null)
				{
					mTargetLinePaint.setColor(mTargetLineColor);

					Point currentPoint = mCacheMyLocationScreenPos;
					canvas.drawLine((float) (currentPoint.x - mBrowsingMapOffsetX), (float) (currentPoint.y - mBrowsingMapOffsetY),
							(float) (mCacheTargetScreenPos.x - mBrowsingMapOffsetX), (float) (mCacheTargetScreenPos.y - mBrowsingMapOffsetY),
							mTargetLinePaint);
				}
			}
		}
		
		// draw the waypoint
		if (mWaypointPoints.size() > 0)
		{
			// The waypoint screen points come only from the full projection path, so they reflect
			// the last pass that had two or more cached points.
			for (WaypointPoint p : mWaypointPoints)
			{
				canvas.drawBitmap(mWaypointMarkerImage, (float) (p.mPoint.x - mWaypointMarkerImage.getWidth() / 2 + 3 - mBrowsingMapOffsetX),
						(float) (p.mPoint.y - mWaypointMarkerImage.getHeight() - mBrowsingMapOffsetY), null);
				// draw waypoint name
				canvas.drawText(p.mName, (float) (p.mPoint.x - mWaypointMarkerImage.getWidth() / 2 + 3 - mBrowsingMapOffsetX),
					(float) (p.mPoint.y - mWaypointMarkerImage.getHeight() - mBrowsingMapOffsetY), mWaypointTextPaint);
			}
		}		

		// The current-location layers are drawn last, so they sit above the track and markers.
		if (mMyLocation != null && mCacheMyLocationScreenPos != null)
		{
			// draw heading
			if (mMyLocation.hasSpeed() && mMyLocation.hasBearing())
			{
				canvas.save();
				// This inner save and restore turns only the arrow by the GPS bearing, about the
				// current location.
				canvas.rotate(mMyLocation.getBearing(), (float) (mCacheMyLocationScreenPos.x - mBrowsingMapOffsetX),
						(float) (mCacheMyLocationScreenPos.y - mBrowsingMapOffsetY));
				canvas.drawBitmap(mHeadingImage, (float) (mCacheMyLocationScreenPos.x - mHeadingImage.getWidth() / 2 - mBrowsingMapOffsetX),
						(float) (mCacheMyLocationScreenPos.y - mHeadingImage.getHeight() / 2 - mBrowsingMapOffsetY), null);
				canvas.restore();
			}
			// draw accuracy
			if (mPrefShowAccuracyCircle && mMyLocation.hasAccuracy())
			{
				// For example, 10 m accuracy at 2.16 px/m gives a 21.6 px radius.
				float radius = metersToEquatorPixels(mMyLocation.getAccuracy());
				canvas.drawCircle((float) (mCacheMyLocationScreenPos.x - mBrowsingMapOffsetX),
						(float) (mCacheMyLocationScreenPos.y - mBrowsingMapOffsetY), radius, mErrorCirclePaint);
			}
		}

		if (mPrefAutoRotateMap)
		{
			// Undoes the compass rotation saved at the start of the frame.
			canvas.restore();
		}
	}

	// determine whether 2 nearby points can be drawn
	private boolean shouldDrawNearbyPoints(Location loc, Location baseLoc)
	{
		// The spacing is measured in screen pixels, so zooming in keeps more of the track. At 2.16
		// px/m, points closer than about 2.3 m are skipped.
		double distance = loc.distanceTo(baseLoc) * mScreenScaleValues[mScreenScaleLevel];
		return !(distance < MAP_DRAWING_SENSITIVITY);
	}

	// track sensitivity: drawn points are at least this many screen pixels
	// away from one another
	private final int MAP_DRAWING_SENSITIVITY = 5;
	/**
	 * This is the starting cap; loadPreferences replaces it with the stored browse limit, which
	 * defaults to 10000.
	 */
	private int mMaxCacheLocations = 800;

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		// The legend must be measured before any projection uses the scale table.
		getMapLegendPixels();
		mSurfaceViewReady = true;

		mUpdateCacheLocationsNeeded = true;
		mUpdateTrackScreenPosNeeded = true;
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Only the flag changes; the cached positions stay for when the surface returns.
		mSurfaceViewReady = false;
	}

	public boolean isViewReadyDraw()
	{
		return mSurfaceViewReady;
	}

	/**
	 * Gives the screen x of loc when init sits at the centre.
	 */
	double MapLongitudeToScreen(Location init, Location loc)
	{
		Location locTmp = new Location(loc);
		// Giving the copy init's latitude leaves only the east-west distance along init's
		// parallel.
		locTmp.setLatitude(init.getLatitude());
		double xDistance = locTmp.distanceTo(init);
		double xScreenPos = xDistance * mScreenScaleValues[mScreenScaleLevel];
		// West of init goes left and east goes right. For example, 100 m east at 2.16 px/m on a
		// 1080 px screen gives 540 + 216 = 756.
		if (locTmp.getLongitude() < init.getLongitude())
		{
			xScreenPos = getWidth() / 2 - xScreenPos;
		}
		else
		{
			xScreenPos = (getWidth() / 2 + xScreenPos);
		}
		return xScreenPos;
	}

	double MapLatitudeToScreen(Location init, Location loc)
	{
		Location locTmp = new Location(loc);
		// Giving the copy init's longitude leaves only the north-south distance.
		locTmp.setLongitude(init.getLongitude());
		double yDistance = locTmp.distanceTo(init);
		double yScreenPos = yDistance * mScreenScaleValues[mScreenScaleLevel];
		// Screen y grows downward, so a point south of init goes below the centre and one to the
		// north goes above it.
		if (locTmp.getLatitude() < init.getLatitude())
		{
			yScreenPos = (getHeight() / 2 + yScreenPos);
		}
		else
		{
			yScreenPos = getHeight() / 2 - yScreenPos;
		}
		return yScreenPos;
	}

	public void onLocationChanged(Location loc)
	{
		// setSelectedTrack must have supplied the track vector before this is first called; it is
		// MapsActivity's own track, to which the activity has already added loc and which it trims.
		mCurrentLocation = loc;
		// a location farther than the reset distance from the last track point is ignored
		if (mTrackLocations.size() <= 0 || !(loc.distanceTo(mTrackLocations.lastElement()) > mPrefResetDistance))
		{
			// While browsing, new fixes are not cached; exitBrowseMapMode forces a rebuild from
			// the track afterwards.
			if (mIsBrowsingMapMode == false)
			{
				// The first fix is kept as is, and the single-point path then centres it.
				if (mCacheDrawingLocations.size() == 0)
				{
					mCacheDrawingLocations.add(loc);
					mUpdateTrackScreenPosNeeded = true;
				}
				else if (mCacheDrawingLocations.size() > 0)
				{
					// The same pixel-spacing rule as the cache rebuild, checked against the newest
					// cached entry.
					if (shouldDrawNearbyPoints(loc, mCacheDrawingLocations.lastElement()))
					{
						mCacheDrawingLocations.add(loc);
						// Once over the cap, the oldest entry is removed, keeping the cache oldest
						// first and of bounded size.
						if (mCacheDrawingLocations.size() > mMaxCacheLocations)
						{
							mCacheDrawingLocations.remove(0);
						}
						mUpdateTrackScreenPosNeeded = true;
					}
				}
			}
		}
	}

	/**
	 * The view's caches, the target and the grid phase are cleared, but the caller's
	 * mTrackLocations is kept. The next updatePhysics rebuilds from it if it holds two or more
	 * locations.
	 */
	public void clearTracks()
	{

		_trackPoints.clear();
		mWaypointPoints.clear();
		mCacheDrawingLocations.clear();

		mCurrentLocation = null;
		mTargetMarkedLocation = null;

		// Resetting the phase realigns the grid to the screen origin.
		mBaseMapX = 0;
		mBaseMapY = 0;
		mUpdateCacheLocationsNeeded = true;
		mUpdateTrackScreenPosNeeded = true;
	}

	private Bitmap mStartMarkerImage = null;
	private Bitmap mEndMarkerImage = null;
	private Bitmap mTargetMarkerImage = null;

	private Bitmap mWaypointMarkerImage = null;
	private Bitmap mHeadingImage = null;
	
	Paint mErrorCirclePaint = null;
	Vector<Waypoint>	mMyWaypoints = null;
	Vector<WaypointPoint> mWaypointPoints = new Vector<WaypointPoint>();
	/**
	 * A projected waypoint: the name and screen point onDraw uses for its pin and label.
	 */
	public class WaypointPoint
	{
		String mName;
		Point mPoint;
	}

	public void enterPauseState()
	{
		mInPauseState = true;
	}

	public void exitPauseState()
	{
		// Both flags are set so the next updatePhysics rebuilds and re-projects everything.
		mUpdateCacheLocationsNeeded = true;
		mUpdateTrackScreenPosNeeded = true;

		mInPauseState = false;
	}
}
