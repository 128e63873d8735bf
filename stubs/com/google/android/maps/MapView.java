// Stand-in for the Google Maps add-on for Android. It fetches and draws no tiles: a plain background
// (darker for satellite), then the overlays. A drag pans the centre; a tap goes to the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	volatile GeoPoint mCenter = new GeoPoint(0, 0);
	volatile int mZoom = MIN_ZOOM;
	private final MapController mController = new MapController(this);
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private boolean mSatellite = false;
	private boolean mTraffic = false;
	private float mLastX, mLastY;
	private boolean mDragged = false;

	/**
	 * The API key is ignored here, while the add-on's MapView uses it to authorise the download of
	 * map tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public int getZoomLevel() {
		return mZoom;
	}

	public boolean isSatellite() {
		return mSatellite;
	}

	public void setSatellite(boolean on) {
		mSatellite = on;
		postInvalidate();
	}

	public boolean isTraffic() {
		return mTraffic;
	}

	public void setTraffic(boolean on) {
		mTraffic = on;
		postInvalidate();
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (x != mLastX || y != mLastY) {
				mDragged = true;
				mCenter = getProjection().fromPixels(Math.round(getWidth() / 2f - (x - mLastX)),
						Math.round(getHeight() / 2f - (y - mLastY)));
				postInvalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!mDragged) {
				GeoPoint p = getProjection().fromPixels((int) x, (int) y);
				for (int i = mOverlays.size() - 1; i >= 0; i--)
					if (mOverlays.get(i).onTap(p, this))
						break;
			}
			break;
		}
		mLastX = x;
		mLastY = y;
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mSatellite ? Color.rgb(40, 60, 40) : Color.rgb(235, 230, 215));
		for (Overlay overlay : mOverlays)
			overlay.draw(canvas, this, false);
	}
}
