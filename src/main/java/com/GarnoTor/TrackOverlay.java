/*
 * Draws on each non-shadow pass of the Google map. It draws the recorded track and the loaded
 * direction path as stroked pixel paths, then the waypoint and search-target markers, then the
 * target with an optional dashed line from the current fix, and last the fix itself as a heading
 * arrow or dot with an accuracy circle. The owner fills the fields through the setters and the map
 * then calls draw. Draw holds the lock given to setLock, if any, for the whole pass, so other code
 * taking that same lock waits while the vectors are read. Taps go to MapsActivity: in
 * target-picking mode as the index of the search-target marker hit, otherwise as the tapped place.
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
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Draws the track, the loaded direction path, waypoints, search targets, the target and the current
 * fix over the Google map, with OffroadMapView's drawables and paints, and hands taps to MapsActivity.
 */
public class TrackOverlay extends Overlay {
	/**
	 * The lock draw takes around its whole pass; while it is null, draw reads the vectors without
	 * locking.
	 */
	private ReentrantLock mLockTrack = null;
	/**
	 * Set together with the next two fields by setSelectedTrack; draw returns at once while this
	 * one is null.
	 */
	private Vector<Location> mTrackLocations = null;
	private Vector<Waypoint> mMyWaypoints = null;
	private Vector<Waypoint> mDirectionPath = null;
	private Vector<Waypoint> mSearchTargets = null;
	/**
	 * The target's place and label; while the place is null, no target marker or target line is
	 * drawn.
	 */
	private Location mTargetMarkedLocation = null;
	private String mTargetName = null;
	/**
	 * The current fix; null skips both the line to the target and the fix marker.
	 */
	private Location mMyLocation = null;
	/**
	 * Both stay true until loadPreferences reads the stored values.
	 */
	private boolean mPrefShowTargetLine = true;
	private boolean mPrefShowAccuracyCircle = true;
	/**
	 * Switches onTap to picking among the search targets; RotatedMapView also reads it to draw the
	 * map unturned while picking.
	 */
	private boolean mSelectingTargetMode = false;

	private Bitmap mStartMarkerImage, mTargetMarkerImage, mWaypointMarkerImage, mHeadingImage;
	private Paint mTrackPaint, mDirectionPaint, mTargetLinePaint, mWaypointTextPaint, mErrorCirclePaint;

	public TrackOverlay(Context context) {
		mStartMarkerImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.green_dot);
		mTargetMarkerImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.target);
		mWaypointMarkerImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ylw_pushpin);
		mHeadingImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_0);

		mTrackPaint = new Paint();
		mTrackPaint.setColor(Color.RED);
		mTrackPaint.setAntiAlias(true);
		mTrackPaint.setStyle(Style.STROKE);
		mTrackPaint.setStrokeWidth(3);

		// Copies the track paint, so the direction line keeps stroke style, anti-aliasing and
		// width 3 and differs only in colour.
		mDirectionPaint = new Paint(mTrackPaint);
		mDirectionPaint.setColor(Color.MAGENTA);

		mTargetLinePaint = new Paint();
		// 5 px dash, 5 px gap, phase 1.
		mTargetLinePaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 1));
		mTargetLinePaint.setColor(Color.BLUE);
		mTargetLinePaint.setStyle(Style.STROKE);
		mTargetLinePaint.setStrokeWidth(2);
		mTargetLinePaint.setAntiAlias(true);

		mWaypointTextPaint = OffroadMapView.createWaypointTextPaint();
		mErrorCirclePaint = OffroadMapView.createErrorCirclePaint();
	}

	public void setLock(ReentrantLock l) {
		mLockTrack = l;
	}

	/**
	 * Keeps the vectors by reference; draw reads them at its next pass, so changes made to them
	 * later show up then.
	 */
	public void setSelectedTrack(Vector<Location> locations, Vector<Waypoint> waypoints, Vector<Waypoint> directionPath) {
		mTrackLocations = locations;
		mMyWaypoints = waypoints;
		mDirectionPath = directionPath;
	}

	/**
	 * May be null; draw then skips the target markers.
	 */
	public void setSearchTargets(Vector<Waypoint> targets) {
		mSearchTargets = targets;
	}

	public void setTargetLocation(Location location, String name) {
		mTargetMarkedLocation = location;
		mTargetName = name;
	}

	public void setMyLocation(Location location) {
		mMyLocation = location;
	}

	public void setSelectingTargetMode(boolean on) {
		mSelectingTargetMode = on;
	}

	public boolean isSelectingTargetMode() {
		return mSelectingTargetMode;
	}

	/**
	 * Missing keys default to true; draw reads only the cached fields, so call this again after
	 * the preferences change.
	 */
	public void loadPreferences(Context context) {
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mPrefShowTargetLine = myPrefs.getBoolean("pref_show_target_line_key", true);
		mPrefShowAccuracyCircle = myPrefs.getBoolean("pref_show_accuracy_circle_key", true);
	}

	/**
	 * A null out-point makes the projection return a new Point.
	 */
	private Point toPixels(Projection projection, Location loc) {
		return projection.toPixels(MyTracksUtils.getGeoPoint(loc), null);
	}

	/**
	 * The first point starts the path and each later point adds a segment; an empty vector draws
	 * an empty path, and a single point gives only a move, so nothing shows.
	 */
	private void drawLine(Canvas canvas, Projection projection, Vector<Location> locations, Paint paint) {
		Path path = new Path();
		for (int i = 0; i < locations.size(); i++) {
			Point p = toPixels(projection, locations.get(i));
			if (i == 0)
				path.moveTo(p.x, p.y);
			else
				path.lineTo(p.x, p.y);
		}
		canvas.drawPath(path, paint);
	}

	// marker bitmap with its bottom centre on the place, and the name above it, as OffroadMapView
	private void drawMarker(Canvas canvas, Point p, Bitmap marker, String name) {
		// For a 20×34 marker at (100,200), the bitmap's top-left is (100−10+3, 200−34) = (93,166);
		// the name's baseline is the same point, so the text sits on the marker's top edge.
		canvas.drawBitmap(marker, p.x - marker.getWidth() / 2 + 3, p.y - marker.getHeight(), null);
		if (name != null && name.length() > 0)
			canvas.drawText(name, p.x - marker.getWidth() / 2 + 3, p.y - marker.getHeight(), mWaypointTextPaint);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Skipping the shadow pass keeps everything from being drawn twice.
		if (shadow || mTrackLocations == null)
			return;
		Projection projection = mapView.getProjection();
		// Locked before the try and unlocked in finally, so an exception while drawing still
		// releases the lock.
		if (mLockTrack != null)
			mLockTrack.lock();
		try {
			drawLine(canvas, projection, mTrackLocations, mTrackPaint);
			// Copies the waypoints' locations into a Location vector so drawLine can draw the path
			// too.
			Vector<Location> direction = new Vector<Location>();
			for (Waypoint wp : mDirectionPath)
				direction.add(wp.mLocation);
			drawLine(canvas, projection, direction, mDirectionPaint);

			for (Waypoint wp : mMyWaypoints)
				drawMarker(canvas, toPixels(projection, wp.mLocation), mWaypointMarkerImage, wp.mName);
			if (mSearchTargets != null)
				for (Waypoint wp : mSearchTargets)
					drawMarker(canvas, toPixels(projection, wp.mLocation), mTargetMarkerImage, wp.mName);

			// Projected once and used both for the target line and for the fix marker.
			Point myPoint = mMyLocation != null ? toPixels(projection, mMyLocation) : null;
			if (mTargetMarkedLocation != null) {
				Point targetPoint = toPixels(projection, mTargetMarkedLocation);
				// The line is drawn before the target marker, so the marker covers its end.
				if (mPrefShowTargetLine && myPoint != null)
					canvas.drawLine(myPoint.x, myPoint.y, targetPoint.x, targetPoint.y, mTargetLinePaint);
				drawMarker(canvas, targetPoint, mTargetMarkerImage, mTargetName);
			}

			if (myPoint != null) {
				// The arrow needs both speed and bearing; the canvas is turned about the fix by
				// the bearing and then restored, so later drawing is unturned.
				if (mMyLocation.hasSpeed() && mMyLocation.hasBearing()) {
					canvas.save();
					canvas.rotate(mMyLocation.getBearing(), myPoint.x, myPoint.y);
					canvas.drawBitmap(mHeadingImage, myPoint.x - mHeadingImage.getWidth() / 2,
							myPoint.y - mHeadingImage.getHeight() / 2, null);
					canvas.restore();
				} else
					canvas.drawBitmap(mStartMarkerImage, myPoint.x - mStartMarkerImage.getWidth() / 2,
							myPoint.y - mStartMarkerImage.getHeight() / 2, null);
				// Converts the accuracy in metres to pixels using the equator's scale.
				if (mPrefShowAccuracyCircle && mMyLocation.hasAccuracy())
					canvas.drawCircle(myPoint.x, myPoint.y, projection.metersToEquatorPixels(mMyLocation.getAccuracy()),
							mErrorCirclePaint);
			}
		} finally {
			if (mLockTrack != null)
				mLockTrack.unlock();
		}
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		// The cast holds only while the map view's context is a MapsActivity.
		MapsActivity activity = (MapsActivity) mapView.getContext();
		if (mSelectingTargetMode) {
			Projection projection = mapView.getProjection();
			Point tap = projection.toPixels(point, null);
			int index = -1;
			// Tests the tap against the same rectangle drawMarker fills. For example, a 20×34
			// marker at (100,200) covers x 93..113 and y 166..200, so a tap at (95,180) hits it.
			// The first hit ends the loop, and index stays −1 if nothing is hit.
			for (int i = 0; i < mSearchTargets.size() && index < 0; i++) {
				Point p = toPixels(projection, mSearchTargets.get(i).mLocation);
				int left = p.x - mTargetMarkerImage.getWidth() / 2 + 3;
				int top = p.y - mTargetMarkerImage.getHeight();
				if (tap.x >= left && tap.x <= left + mTargetMarkerImage.getWidth() && tap.y >= top && tap.y <= p.y)
					index = i;
			}
			// Passes −1 when no marker was hit.
			activity.handleChooseTargetTap(index);
		} else
			activity.handleOverlayTap(MyTracksUtils.getLocation(point));
		// Returning true consumes every tap, in both modes.
		return true;
	}
}
