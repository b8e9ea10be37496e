/*
 * Draws a fixed grid of line segments that the constructor computes once from the screen size and
 * density. The grid has 29 horizontal lines stacked upward from near the bottom and 28 vertical
 * lines placed on a base-10 logarithmic scale of the values 20 to 20000. All end points go into
 * one flat array in the x0, y0, x1, y1 order that Canvas.drawLines expects, so onDraw only replays
 * them.
 */
package com.brilerel.ztune.tools.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;

public class LineView extends View {
	/** 横线和竖线的位置点 */
	private float[] mArrPoints;
	/** 画笔 */
	private Paint mLinePaint;
	private static float MAX_VALUE = 5;
	private static float MIN_VALUE = 0.5f;
	
	public LineView(Context context, int screenWidth, int screenHeight, float screenDensity) {
		super(context);
		ArrayList<Float> listPoints = new ArrayList<Float>();
		for (int i = 0; i < 29; i++) {
			listPoints.add(0.0f);
			// Line i sits at screenHeight - 10 * density minus a step; screenHeight * i / 48 uses
			// integer arithmetic while the density term is float. With height 960 and density 2, i
			// = 0 gives 940 and i = 1 gives 940 - (20 - 0.714), about 920.7.
			listPoints.add(screenHeight - 10 * screenDensity - (screenHeight * i / 48 - 5 * screenDensity * i / 14));
			listPoints.add((float) screenWidth);
			listPoints.add(screenHeight - 10 * screenDensity - (screenHeight * i / 48 - 5 * screenDensity * i / 14));
		}
		
		float[] arrLogs = new float[28];
		arrLogs[0] = logCa(20);
		arrLogs[1] = logCa(30);
		arrLogs[2] = logCa(40);
		arrLogs[3] = logCa(50);
		arrLogs[4] = logCa(60);
		arrLogs[5] = logCa(70);
		arrLogs[6] = logCa(80);
		arrLogs[7] = logCa(90);
		arrLogs[8] = logCa(100);
		
		arrLogs[9] = logCa(200);
		arrLogs[10] = logCa(300);
		arrLogs[11] = logCa(400);
		arrLogs[12] = logCa(500);
		arrLogs[13] = logCa(600);
		arrLogs[14] = logCa(700);
		arrLogs[15] = logCa(800);
		arrLogs[16] = logCa(900);
		arrLogs[17] = logCa(1000);
		
		arrLogs[18] = logCa(2000);
		arrLogs[19] = logCa(3000);
		arrLogs[20] = logCa(4000);
		arrLogs[21] = logCa(5000);
		arrLogs[22] = logCa(6000);
		arrLogs[23] = logCa(7000);
		arrLogs[24] = logCa(8000);
		arrLogs[25] = logCa(9000);
		arrLogs[26] = logCa(10000);
		
		arrLogs[27] = logCa(20000);
		
		for (int i = 0; i < arrLogs.length; i++) {
			// Maps each log value linearly from MIN_VALUE..MAX_VALUE onto 0..screenWidth; for 100,
			// log10 is 2, so x = width * 1.5 / 4.5 = width / 3. Each vertical line runs from five
			// twelfths of the height down to the bottom.
			listPoints.add(screenWidth * (arrLogs[i] - MIN_VALUE) / (MAX_VALUE - MIN_VALUE));
			listPoints.add(screenHeight * 5 / 12f);
			listPoints.add(screenWidth * (arrLogs[i] - MIN_VALUE) / (MAX_VALUE - MIN_VALUE));
			listPoints.add((float) screenHeight);
		}
		
		// Copied into a primitive array because drawLines takes float[]; its length is (29 + 28) *
		// 4 = 228.
		mArrPoints = new float[listPoints.size()];
		for (int i = 0; i < mArrPoints.length; i++) {
			mArrPoints[i] = listPoints.get(i);
		}
		
		initPaint();
	}

	private float logCa(float value) {
		return (float) Math.log10(value);
	}

	private void initPaint() {
		mLinePaint = new Paint();
		mLinePaint.setStrokeWidth(0.7f);
		mLinePaint.setAntiAlias(true);
		mLinePaint.setColor(0xAA00FFFF);
		mLinePaint.setStyle(Paint.Style.STROKE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawLines(mArrPoints, mLinePaint);
	}
}
