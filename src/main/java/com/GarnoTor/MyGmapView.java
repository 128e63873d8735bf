package com.GarnoTor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class MyGmapView extends MapView {
	
	private static String TAG = "MyGmapView";

	private boolean mIsBrowsingMapMode = false;
	private Point mLastTouchPoint = new Point();
	private float mCompassDegree = 0.0f;
	private boolean mPrefAutoRotateMap = true;
	private MapsActivity mParentActivity = null;
	private int mCanvasWidth = 0, mCanvasHeight = 0;
	private boolean mRotateEnabled = true;
	
	public void setRotateEnabled(boolean enabled) {
		mRotateEnabled = enabled;
	}

	public MyGmapView(Context context, String apiKey) {
		super(context, apiKey);
		// The context must be a MapsActivity, or construction fails with a ClassCastException.
		mParentActivity = (MapsActivity) context;
	}
	
	public void setCompassBearing(float compassDegree) {
		mCompassDegree = compassDegree;
	}
	
	void exitBrowseMapMode() {
		mIsBrowsingMapMode = false;
	}
	
	public boolean isInBrowsingMode() {
		return mIsBrowsingMapMode;
	}
	
	public void setBrowsingMode(boolean isbrowse) {
		mIsBrowsingMapMode = isbrowse;
	}
	
	public void setLastCanvasSize(int width, int height) {
		mCanvasWidth = width;
		mCanvasHeight = height;
	}
	
	/**
	 * Turns pt, a point on the turned map, by the compass bearing to its place on the real map.
	 * Changes pt in place and returns the same object. Distance and angle are measured from the
	 * centre of the default display, not of this view.
	 */
	public Point getRotatedRealPoint(Point pt) { 
		Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay(); 
		int w2 = display.getWidth();
		int h2 = display.getHeight();
		int ccx = w2 / 2;
		int ccy = h2 / 2;
		// calculate distance
		double r = Math.sqrt( ( (ccx - pt.x) * (ccx - pt.x) ) + 
				( (ccy - pt.y) * (ccy - pt.y) ) );
		// A point exactly at the centre has no angle, so it is returned unchanged.
		if (r != 0) {  
			// calculate current angle in rads
			double angle1 = Math.atan2( (ccx - pt.x), (ccy - pt.y) );
			angle1 = Math.PI / 2 - angle1 + Math.PI * mCompassDegree / 180.0;
			// calc new x & y and return
			pt.x = (int) (ccx - ( r * Math.cos( angle1 ) ));
			pt.y = (int) (ccy - ( r * Math.sin( angle1 ) ));
		} 
		return pt; 
	} 		
	
	public boolean onTouchEvent(android.view.MotionEvent event) {
		// Without both flags, every event goes to MapView unaltered.
		if (mRotateEnabled && mPrefAutoRotateMap) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mLastTouchPoint.set((int) event.getX(), (int) event.getY());
				return super.onTouchEvent(event);			
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (event.getX() != mLastTouchPoint.x || event.getY() != mLastTouchPoint.y) {
					// The first real drag enters browsing mode and shows the exit button once; it
					// stays on until cleared by the setters.
					if (!mIsBrowsingMapMode) {
						mIsBrowsingMapMode = true;
						mParentActivity.setButtonExitMapViewVisible();
					}
					// get the speed
					float xSpeed = event.getX() - mLastTouchPoint.x;
					float ySpeed = event.getY() - mLastTouchPoint.y;
					
					// rotate the drag vector by the compass bearing
					double xx1 = -xSpeed * Math.sin(Math.PI * (90 - mCompassDegree) / 180.0);
					double xy1 = -xSpeed * Math.cos(Math.PI * (90 - mCompassDegree) / 180.0);
					double yy1 = -ySpeed * Math.sin(Math.PI * (90 - mCompassDegree) / 180.0);
					double yx1 = ySpeed * Math.cos(Math.PI * (90 - mCompassDegree) / 180.0);
					
					xSpeed = (float) (xx1 + yx1);
					ySpeed = (float) (xy1 + yy1);
					
		            event.setLocation(mLastTouchPoint.x - xSpeed , 
		            				mLastTouchPoint.y - ySpeed);
		            
					return super.onTouchEvent(event);				
				} else {
					mLastTouchPoint.set((int) event.getX(), (int) event.getY());
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				return super.onTouchEvent(event);
			}
		}
	    return super.onTouchEvent(event);
	};
	
}//end class
