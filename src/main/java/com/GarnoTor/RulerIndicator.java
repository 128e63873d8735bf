/*
 * Renders a distance scale bar whose length and label are set together by setRulerPixels, which
 * stores both and requests a redraw. onDraw then paints three line segments and the label with the
 * one shared Paint, whose colour comes from setTextColor.
 */
package com.GarnoTor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a scale bar: a horizontal line mRulerPixels pixels long with a tick at each end and the
 * distance label centred above it.
 */
public class RulerIndicator extends View {
	
	float mRulerPixels = 50.0f;
	private Paint mLegendPaint = new Paint();
	String mRulerText = new String();
	int mBaseOffset = 10;
	
	public RulerIndicator(Context context) {
		super(context);
		mLegendPaint.setAntiAlias(true);
		mLegendPaint.setTextAlign(Paint.Align.CENTER);
	}

	public RulerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLegendPaint.setAntiAlias(true);
		mLegendPaint.setTextAlign(Paint.Align.CENTER);
	}
	
	public void setRulerPixels(float rulerPixels, float distance, int unitType,  Context ctx) {
		mRulerPixels = rulerPixels;
		// The label is built by MyTracksUtils from the distance and unit type. postInvalidate,
		// unlike invalidate, may be called from a thread other than the UI thread.
		mRulerText = MyTracksUtils.convertDistanceUnit(distance, unitType, 0, ctx);
		postInvalidate();
	}
	
	public void setTextColor(int textColor) {
		mLegendPaint.setColor(textColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With the defaults, the bar runs along y = 20 from x = 10 to x = 60. The ticks below span
		// y = 10 to 20 at each end.
		canvas.drawLine(mBaseOffset, mBaseOffset + 10, mBaseOffset + mRulerPixels , mBaseOffset + 10, mLegendPaint);
		canvas.drawLine(mBaseOffset, mBaseOffset + 0, mBaseOffset , mBaseOffset + 10, mLegendPaint);
		canvas.drawLine(mBaseOffset + mRulerPixels, mBaseOffset + 0, mBaseOffset + mRulerPixels , mBaseOffset + 10, mLegendPaint);
		// With the defaults, the text is centred at x = 35 with its baseline at y = 15.
		canvas.drawText(mRulerText, mBaseOffset + mRulerPixels / 2, mBaseOffset + 5, mLegendPaint);
	}
	
	@Override
	  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	  }

}
