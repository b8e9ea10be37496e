/*
 * Draws two thick line segments that the constructor computes once from the screen size and
 * density. One is a vertical line on the left edge, running from five twelfths of the height to
 * the bottom. The other is a horizontal line across the full width, 10 density-scaled pixels above
 * the bottom, at the same height as LineView's first horizontal line for the same sizes.
 */
package com.brilerel.ztune.tools.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * 显示视图最下方的分界线
 */
public class PaddingLine extends View {
	private Paint mLinePaint;
	/**
	 * 左侧竖线和底部横线的端点
	 */
	private float[] mArrPoints;

	public PaddingLine(Context context, int screenWidth, int screenHeight, float density) {
		super(context);
		mArrPoints = new float[8];
		initPoints(screenWidth, screenHeight, density);
		
		initPaint();
	}

	private void initPoints(int screenWidth, int screenHeight, float density) {
		mArrPoints[0] = 0;
		// Integer arithmetic: a height of 960 gives 960 * 5 / 12 = 400.
		mArrPoints[1] = screenHeight * 5 / 12;
		
		mArrPoints[2] = 0;
		mArrPoints[3] = screenHeight;
		
		mArrPoints[4] = 0;
		// With density 2 and height 960, the horizontal line sits at y = 940.
		mArrPoints[5] = screenHeight - 10 * density;
		
		mArrPoints[6] = screenWidth;
		mArrPoints[7] = screenHeight - 10 * density;
	}

	private void initPaint() {
		mLinePaint = new Paint();
		mLinePaint.setStrokeWidth(5.0f);
		mLinePaint.setAntiAlias(true);
		mLinePaint.setColor(0xFF00FFFF);
		mLinePaint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawLines(mArrPoints, mLinePaint);
	}
}
