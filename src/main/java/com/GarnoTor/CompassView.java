/*
 * Displays the compass image turned against a heading. setCompassDegree may be called from any
 * thread: it stores the angle and posts a redraw. onDraw then rotates the canvas by the negated
 * angle about the decoded bitmap's center, lets ImageView draw, and restores the canvas.
 */
package com.GarnoTor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CompassView extends ImageView {
	private float mCompassDegree = 0;
	/**
	 * Decoded only to supply the pivot size in onDraw; what appears on screen is the ImageView's
	 * own drawable.
	 */
	Bitmap mCompassImage = null; // the compass image

	public CompassView(Context context) {
		super(context);
		if (mCompassImage == null) {
			mCompassImage = BitmapFactory
					.decodeResource(getResources(), R.drawable.compass);
		}
	}

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (mCompassImage == null) {
			mCompassImage = BitmapFactory
					.decodeResource(getResources(), R.drawable.compass);
		}
	}

	public void setCompassDegree(float compassDegree) {
		mCompassDegree = compassDegree;
		postInvalidate();// request a redraw, also safe from a non-UI thread
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		// Negating the angle turns the dial against the heading: for 90 degrees the canvas turns
		// 90 degrees counterclockwise.
		canvas.rotate(-mCompassDegree, mCompassImage.getWidth() / 2,
				mCompassImage.getHeight() / 2);
		super.onDraw(canvas);// draw an image
		canvas.restore();
	}

	
}
