package com.GarnoTor;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

/**
 * The Google-map mode's content view: one MyGmapView filling it, with the track overlay, drawn
 * turned by minus the compass bearing about the view's centre, as OffroadMapView turns its canvas.
 * It is drawn unturned while rotation is off or a search target is being picked.
 */
public class RotatedMapView extends FrameLayout {
	private MyGmapView mMapView = null;
	private TrackOverlay mTrackOverlay = null;
	private float mCompassDegree = 0.0f;
	private boolean mRotateEnabled = true;

	public RotatedMapView(Context context, String apiKey) {
		super(context);
		mMapView = new MyGmapView(context, apiKey);
		mTrackOverlay = new TrackOverlay(context);
		mMapView.getOverlays().add(mTrackOverlay);
		addView(mMapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public MyGmapView getMapview() {
		return mMapView;
	}

	public TrackOverlay getTrackOverlay() {
		return mTrackOverlay;
	}

	public void setCompassBearing(float compassDegree) {
		mCompassDegree = compassDegree;
		mMapView.setCompassBearing(compassDegree);
	}

	public void setRotateEnabled(boolean enabled) {
		mRotateEnabled = enabled;
		mMapView.setRotateEnabled(enabled);
		postInvalidate();
	}

	public void setSelectingTargetMode(boolean on) {
		mTrackOverlay.setSelectingTargetMode(on);
		postInvalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		if (mRotateEnabled && !mTrackOverlay.isSelectingTargetMode())
			canvas.rotate(-mCompassDegree, getWidth() / 2, getHeight() / 2);
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
