/*
 * Draws a seat-adjustment gauge: a background, a speaker icon at the left, an axle line whose
 * length shows where a TimeAlignData value sits between its reference minimum and maximum, a seat
 * at the line's end, and direction arrows. onMeasure sizes the view from the background and then
 * calls initVars, which scales every part and fixes the line-length range that drawing and touch
 * handling share. The drawn seat position comes only from the data at mSelPos. Touches are turned
 * into a clamped line length and handed to the listener as progress over range, both during a drag
 * and when it ends.
 */
package com.brilerel.ztune.tools.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brilerel.ztune.bean.TimeAlignData;
import com.brilerel.ztune.tools.util.DisplayUtil;

import jp.co.sellevia.ZtuneApp.R;
import jp.co.sellevia.ZtuneApp.ZTuneApp;

public class TARejustSeatView extends View {

	private Drawable mDrawableBg; // 背景
	private Drawable mDrawableSpeaker; // 左端喇叭
	private Drawable mDrawableSpeakerLight; // 左端喇叭高亮：左到底、右到底
	/**
	 * Supplied by the drawable_speaker attribute and used only as the height reference in
	 * initVars; the speaker icons actually drawn come from the two setters.
	 */
	private Drawable mDrawableSpeakerRef; // 左端喇叭参照
	private Drawable mDrawableSeat; // 可移动座椅
	private Drawable mDrawableSeatLight; // 可移动座椅（高亮）：左到底、右到底
	private Drawable mDrawableArrow; // 箭头
	private Drawable mDrawableLeftArrow; // 左移动箭头
	private Drawable mDrawableRightArrow; //右移动箭头
	private Drawable mDrawableLine; // 座椅轴
	
	private boolean mIsDrawArrow = true; // 是否绘制箭头
	private TimeAlignData mTAData; // 数据
	/**
	 * Index passed to every TimeAlignData getter; -1 leaves only the background drawn.
	 */
	private int mSelPos; // 当前选择位置

	private float mBgH;
	private float mSpeakerWidth, mSpeakerHeight; // 喇叭尺寸
	private float mSeatWidth, mSeatHeight; // 座椅尺寸
	private float mSeatLightWidth, mSeatLightHeight; // 座椅高亮尺寸
	private float mArrowWidth, mArrowHeight; // 箭头尺寸
	private float mLeftArrowWidth, mLeftArrowHeight;
	private float mRightArrowWidth, mRightArrowHeight;
	/**
	 * Set in initVars; getLineParams maps data into this range and getLineWidth maps touch
	 * positions into it.
	 */
	private float mMaxLineWidth, mMinLineWidth; // 座椅轴可变动尺寸：最小、最大
	private float mSpeakerLightWidth, mSpeakerLightHeight; // 喇叭高亮尺寸
	
	/**
	 * Extra shrink for the seat, highlighted seat and arrows, applied only when the view is
	 * shorter than the reference speaker.
	 */
	private float ZOOM_RATE = 0.9f;
	private OnSeatPositionChangedListener mOnSeatPositionChangedListener;

	public static interface OnSeatPositionChangedListener {
		public void onSeatPositionChanged(boolean isFinished, float progress, float range);
	}

	public TARejustSeatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TARejustSeatView, defStyle, 0);
		for (int i = 0, n = typedArray.getIndexCount(); i < n; i++) {
			int attr = typedArray.getIndex(i);
			switch (attr) {
			case R.styleable.TARejustSeatView_drawable_bg:
				mDrawableBg = typedArray.getDrawable(attr);
				break;
			case R.styleable.TARejustSeatView_drawable_speaker:
				mDrawableSpeakerRef = typedArray.getDrawable(attr);
				break;
			case R.styleable.TARejustSeatView_drawable_line:
				mDrawableLine = typedArray.getDrawable(attr);
				break;
			case R.styleable.TARejustSeatView_drawable_seat:
				mDrawableSeat = typedArray.getDrawable(attr);
				break;
			case R.styleable.TARejustSeatView_drawable_seat_light:
				mDrawableSeatLight = typedArray.getDrawable(attr);
				break;
			case R.styleable.TARejustSeatView_drawable_arrow:
				mDrawableArrow = typedArray.getDrawable(attr);
				break;
			case R.styleable.TARejustSeatView_drawable_arrow_right:
				mDrawableRightArrow = typedArray.getDrawable(attr);
				break;
			case R.styleable.TARejustSeatView_drawable_arrow_left:
				mDrawableLeftArrow = typedArray.getDrawable(attr);
				break;
			}
		}
		typedArray.recycle();
	}

	public TARejustSeatView(Context context) {
		this(context, null);
	}

	public TARejustSeatView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Keeps the background's aspect ratio for any side that is not fixed exactly. Example: a
	 * 600x200 background with an exact width of 900 gets a height of 900*200/600 = 300, using
	 * integer maths with the multiply first. When neither side is exact, the background's own size
	 * is used.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		int nWidth;
		int nHeight;
		if (widthSpecMode == MeasureSpec.EXACTLY) {
			nWidth = widthSpecSize;
			if (heightSpecMode == MeasureSpec.EXACTLY) {
				nHeight = heightSpecSize;
			} else {
				nHeight = (widthSpecSize * mDrawableBg.getIntrinsicHeight() / mDrawableBg.getIntrinsicWidth());
			}
		} else {
			if (heightSpecMode == MeasureSpec.EXACTLY) {
				nHeight = heightSpecSize;
				nWidth = (heightSpecSize * mDrawableBg.getIntrinsicWidth() / mDrawableBg.getIntrinsicHeight());
			} else {
				nWidth = mDrawableBg.getIntrinsicWidth();
				nHeight = mDrawableBg.getIntrinsicHeight();
			}
		}

		setMeasuredDimension(nWidth, nHeight);
		initVars(nHeight);
	}

	private void initVars(float nParentHeight) {
		/**
		 * 注意xxx.getIntrinsicXXX()返回图像的真实尺寸 getMeasuredXXX()函数需要通过setContentView加载锁view后生效，否则返回0
		 */
		if(nParentHeight < mDrawableSpeakerRef.getIntrinsicHeight()) {
			float nSpeakerRefH = mDrawableSpeakerRef.getIntrinsicHeight();
			mBgH = nParentHeight / nSpeakerRefH * mDrawableBg.getIntrinsicHeight();

			mSeatWidth = nParentHeight / nSpeakerRefH * mDrawableSeat.getIntrinsicWidth() * ZOOM_RATE;
			mSeatHeight = nParentHeight / nSpeakerRefH * mDrawableSeat.getIntrinsicHeight() * ZOOM_RATE;
			mArrowWidth = nParentHeight / nSpeakerRefH * mDrawableArrow.getIntrinsicWidth() * ZOOM_RATE;
			mArrowHeight = nParentHeight / nSpeakerRefH * mDrawableArrow.getIntrinsicHeight() * ZOOM_RATE;
			mLeftArrowWidth = nParentHeight / nSpeakerRefH * mDrawableLeftArrow.getIntrinsicWidth() * ZOOM_RATE;
			mLeftArrowHeight = nParentHeight / nSpeakerRefH * mDrawableLeftArrow.getIntrinsicHeight() * ZOOM_RATE;
			mRightArrowWidth = nParentHeight / nSpeakerRefH * mDrawableRightArrow.getIntrinsicWidth() * ZOOM_RATE;
			mRightArrowHeight = nParentHeight / nSpeakerRefH * mDrawableRightArrow.getIntrinsicHeight() * ZOOM_RATE;
			mSeatLightWidth = nParentHeight / nSpeakerRefH * mDrawableSeatLight.getIntrinsicWidth() * ZOOM_RATE;
			mSeatLightHeight = nParentHeight / nSpeakerRefH * mDrawableSeatLight.getIntrinsicHeight() * ZOOM_RATE;

			mSpeakerWidth = nParentHeight / nSpeakerRefH * mDrawableSpeaker.getIntrinsicWidth();
			mSpeakerHeight = nParentHeight / nSpeakerRefH * mDrawableSpeaker.getIntrinsicHeight();
			mSpeakerLightWidth = nParentHeight / nSpeakerRefH * mDrawableSpeakerLight.getIntrinsicWidth();
			mSpeakerLightHeight = nParentHeight / nSpeakerRefH * mDrawableSpeakerLight.getIntrinsicHeight();

			mMaxLineWidth = nParentHeight / nSpeakerRefH * mDrawableLine.getIntrinsicWidth();
		} else {
			mBgH = mDrawableBg.getIntrinsicHeight();
			
			mSeatWidth = mDrawableSeat.getIntrinsicWidth();
			mSeatHeight = mDrawableSeat.getIntrinsicHeight();
			mArrowWidth = mDrawableArrow.getIntrinsicWidth();
			mArrowHeight = mDrawableArrow.getIntrinsicHeight();
			mLeftArrowWidth = mDrawableLeftArrow.getIntrinsicWidth();
			mLeftArrowHeight = mDrawableLeftArrow.getIntrinsicHeight();
			mRightArrowWidth = mDrawableRightArrow.getIntrinsicWidth();
			mRightArrowHeight = mDrawableRightArrow.getIntrinsicHeight();

			mSpeakerWidth = mDrawableSpeaker.getIntrinsicWidth();
			mSpeakerHeight = mDrawableSpeaker.getIntrinsicHeight();
			mSeatLightWidth = mDrawableSeatLight.getIntrinsicWidth();
			mSeatLightHeight = mDrawableSeatLight.getIntrinsicHeight();
			
			mSpeakerLightWidth = mDrawableSpeakerLight.getIntrinsicWidth();
			mSpeakerLightHeight = mDrawableSpeakerLight.getIntrinsicHeight();
			
			mMaxLineWidth = mDrawableLine.getIntrinsicWidth();
		}
		
		// The context must be an Activity for this cast. The maximum line length is capped at half
		// the first value from DisplayUtil.getScreenParams and then cut to 90%. The minimum is 10%
		// of that maximum, or 7% when ZTuneApp.is720P() is true. Example: a maximum of 400 becomes
		// 360, with a minimum of 36 or 25.2.
		int[] nScreenParams = DisplayUtil.getScreenParams((Activity) getContext());
		if(nScreenParams[0] / 2 < mMaxLineWidth) {
			mMaxLineWidth = nScreenParams[0] / 2;
		}
		mMaxLineWidth *= 0.9f;
		
		if(!ZTuneApp.is720P()) {
			mMinLineWidth = mMaxLineWidth * 0.1f;
		} else {
			mMinLineWidth = mMaxLineWidth * 0.07f;
		}
	}

	/**
	 * Lays the parts out left to right from the left padding: the speaker, then the line from the
	 * speaker's right edge, then the seat and arrows centred on the line's end. nStartX is an int,
	 * so adding the float widths drops their fractions.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int nParentWidth = getWidth();
		int nParentHeigth = getHeight();
		drawBg(canvas, nParentWidth, nParentHeigth);

		int nStartX = getPaddingLeft();
		if(mTAData != null && mSelPos != -1) {
			float[] fParams = getLineParams();
			float fLineW = fParams[0];
			float fLineH = fParams[1];
			
			// The speaker is drawn only while enabled, but its width is still skipped, so the line
			// and seat keep their place.
			if (this.isEnabled()) {
				drawSpeaker(canvas, nParentWidth, nParentHeigth, fLineW, fLineH, nStartX);
			}
			
			nStartX += mSpeakerWidth;
			drawLine(canvas, nParentWidth, nParentHeigth, fLineW, fLineH, nStartX);
			
			nStartX += fLineW;
			drawSeat(canvas, nParentWidth, nParentHeigth, fLineW, fLineH, nStartX);
			
			drawArrow(canvas, nParentWidth, nParentHeigth, fLineW, fLineH, nStartX);
		}
	}

	/**
	 * 绘制背景
	 * 
	 * @param canvas
	 * @param nParentWidth
	 * @param nParentHeigth
	 */
	private void drawBg(Canvas canvas, int nParentWidth, int nParentHeigth) {
		// Spans the full width and is centred vertically at the height fixed in initVars; a view
		// taller than mBgH leaves empty bands above and below it.
		mDrawableBg.setBounds(0, (int) (nParentHeigth - mBgH) / 2, nParentWidth, (int) (nParentHeigth + mBgH) / 2);
		mDrawableBg.draw(canvas);
	}

	/**
	 * 从数据包装类读取数据，匹配资源值
	 * 
	 * @return
	 */
	private float[] getLineParams() {
		float fLineW = 0;

		// Values exactly at either reference end take the stored minimum or maximum width. This
		// lets the == tests in drawSpeaker, drawSeat and drawArrow detect the end stops. Between
		// the ends the mapping is linear: with a range of 36..360, a reference of 0..10 and an
		// actual value of 5, the width is 36 + 324*5/10 = 198.
		if (mTAData.getActual(mSelPos) == mTAData.getReferMin(mSelPos)) {
			fLineW = mMinLineWidth;
		} else if (mTAData.getActual(mSelPos) == mTAData.getReferMax(mSelPos)) {
			fLineW = mMaxLineWidth;
		} else {
			fLineW = mMinLineWidth + (mMaxLineWidth - mMinLineWidth) * (mTAData.getActual(mSelPos) - mTAData.getReferMin(mSelPos)) / (mTAData.getReferMax(mSelPos) - mTAData.getReferMin(mSelPos));
		}

		// The height keeps the line drawable's aspect ratio at the computed width.
		float fLineH = mDrawableLine.getIntrinsicHeight() * fLineW / mDrawableLine.getIntrinsicWidth(); // 图像本身的尺寸
		
		return new float[] { fLineW, fLineH };
	}

	/**
	 * 绘制左端喇叭
	 * 
	 * @param canvas
	 * @param nParentWidth
	 * @param nParentHeigth
	 * @param fLineW
	 * @param fLineH
	 * @param nStartX
	 */
	private void drawSpeaker(Canvas canvas, int nParentWidth, int nParentHeigth, float fLineW, float fLineH, int nStartX) {
		// 注意，游标移动到最左端和最右端的时候，左喇叭要做高亮
		if (fLineW == mMinLineWidth || fLineW == mMaxLineWidth) {
			// Both icons share the left edge nStartX and are centred vertically using their own
			// scaled sizes.
			mDrawableSpeakerLight.setBounds(nStartX, (int) (nParentHeigth / 2 - mSpeakerLightHeight / 2.0f), (int) (nStartX + mSpeakerLightWidth),
					(int) (nParentHeigth / 2 + mSpeakerLightHeight / 2.0f));
			mDrawableSpeakerLight.draw(canvas);
		} else {
			mDrawableSpeaker.setBounds(nStartX, (int) (nParentHeigth / 2 - mSpeakerHeight / 2.0f), (int) (nStartX + mSpeakerWidth),
					(int) (nParentHeigth / 2 + mSpeakerHeight / 2.0f));
			mDrawableSpeaker.draw(canvas);
		}
	}

	/**
	 * 绘制座椅轴
	 * 
	 * @param canvas
	 * @param nParentWidth
	 * @param nParentHeigth
	 * @param fLineW
	 * @param fLineH
	 * @param nStartX
	 */
	private void drawLine(Canvas canvas, int nParentWidth, int nParentHeigth, float fLineW, float fLineH, int nStartX) {
		// The line starts a third of a speaker width left of nStartX, tucking under the speaker,
		// and ends at nStartX + fLineW, where the seat is centred.
		mDrawableLine.setBounds((int) (nStartX - mSpeakerWidth / 3.0f), (int) (nParentHeigth / 2 - fLineH / 2.0f), (int) (nStartX + fLineW),
				(int) (nParentHeigth / 2 + fLineH / 2.0f));
		mDrawableLine.draw(canvas);
	}

	/**
	 * 绘制座椅，如果在左右两端，则需要使用高亮
	 * 
	 * @param canvas
	 * @param nParentWidth
	 * @param nParentHeigth
	 * @param fLineW
	 * @param fLineH
	 * @param nStartX
	 */
	private void drawSeat(Canvas canvas, int nParentWidth, int nParentHeigth, float fLineW, float fLineH, int nStartX) {
		// The highlighted seat appears only when enabled and at an end stop. A disabled view
		// always uses mDrawableSeat, which setEnabled swaps for the disabled image.
		if (this.isEnabled() && (fLineW == mMinLineWidth || fLineW == mMaxLineWidth)) {
			mDrawableSeatLight.setBounds((int) (nStartX - mSeatLightWidth / 2.0f), (int) (nParentHeigth / 2 - mSeatLightHeight / 2.0f),
					(int) (nStartX + mSeatLightWidth / 2.0f), (int) (nParentHeigth / 2 + mSeatLightHeight / 2.0f));
			mDrawableSeatLight.draw(canvas);
		} else {
			mDrawableSeat.setBounds((int) (nStartX - mSeatWidth / 2.0f), (int) (nParentHeigth / 2 - mSeatHeight / 2.0f), (int) (nStartX + mSeatWidth / 2.0f),
					(int) (nParentHeigth / 2 + mSeatHeight / 2.0f));
			mDrawableSeat.draw(canvas);
		}
	}

	/**
	 * 绘制箭头，如果游标在可移动范围的两端，则显示向左或向右的箭头，如果在中间两边都可移动，则显示箭头
	 * 
	 * @param canvas
	 * @param nParentWidth
	 * @param nParentHeigth
	 * @param fLineW
	 * @param fLineH
	 * @param nStartX
	 */
	private void drawArrow(Canvas canvas, int nParentWidth, int nParentHeigth, float fLineW, float fLineH, int nStartX) {
		// Arrows are hidden while disabled and during a drag. Each arrow's left edge is set back
		// from the seat centre by a fraction of the seat width: one tenth for the right arrow at
		// the minimum, three tenths in the other cases.
		if (this.isEnabled() && mIsDrawArrow ) {
			int tempLeft = 0;
			// 如果是可移动范围的最小，只显示向右箭头
			if (fLineW == mMinLineWidth) {
				tempLeft = (int)(nStartX - mSeatWidth * 1 / 10);
				mDrawableRightArrow.setBounds(tempLeft, (int) (nParentHeigth / 2 - mRightArrowHeight / 2.0f), (int)(tempLeft + mRightArrowWidth),
						(int) (nParentHeigth / 2 + mRightArrowHeight / 2.0f));
				mDrawableRightArrow.draw(canvas);
			} else if (fLineW == mMaxLineWidth) {
				tempLeft = (int)(nStartX - mSeatWidth * 3 / 10);
				mDrawableLeftArrow.setBounds(tempLeft, (int) (nParentHeigth / 2 - mLeftArrowHeight / 2.0f), (int)(tempLeft + mLeftArrowWidth),
						(int) (nParentHeigth / 2 + mLeftArrowHeight / 2.0f));
				mDrawableLeftArrow.draw(canvas);
			} else {
				tempLeft = (int)(nStartX - mSeatWidth * 3 / 10);
				mDrawableArrow.setBounds(tempLeft, (int) (nParentHeigth / 2 - mArrowHeight / 2.0f), (int) (tempLeft + mArrowWidth),
						(int) (nParentHeigth / 2 + mArrowHeight / 2.0f));
				mDrawableArrow.draw(canvas);
			}
		}
	}

	/**
	 * 处理移动事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true even when disabled, so the gesture stays with this view. Only moves and
		// releases act; down and cancel change nothing.
		if (this.isEnabled()) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE: {
				procActionMove(event);
			}
				break;
			case MotionEvent.ACTION_UP: {
				procActionUp(event);
			}
				break;
			case MotionEvent.ACTION_CANCEL:
				break;
			}
		}
		return true;
	}

	/**
	 * Hides the arrows and reports the clamped position with isFinished false. Progress and range
	 * are both measured from the minimum width: with limits 36..360 and a line of 240, the
	 * listener gets 204 of 324.
	 */
	private void procActionMove(MotionEvent event) {
		if (checkAction(event)) {
			float fLineW = getLineWidth(event);
			mIsDrawArrow = false;
			invalidate();
			if (mOnSeatPositionChangedListener != null) {
				mOnSeatPositionChangedListener.onSeatPositionChanged(false, fLineW - mMinLineWidth, mMaxLineWidth - mMinLineWidth);
			}
		}
	}

	private boolean checkAction(MotionEvent event) {
		return true;
	}

	private float getLineWidth(MotionEvent event) {
		// Inverts the onDraw layout: the finger's x minus the left padding and the speaker width
		// is the line length. Example: x 300, padding 10 and speaker width 50 give 240, which is
		// then clamped to the min..max range.
		float fLineWidth = event.getX() - this.getPaddingLeft() - mSpeakerWidth;
		if (fLineWidth < mMinLineWidth) {
			fLineWidth = mMinLineWidth;
		}
		if (fLineWidth > mMaxLineWidth) {
			fLineWidth = mMaxLineWidth;
		}
		return fLineWidth;
	}

	/**
	 * Restores the arrows and reports the release position with isFinished true.
	 */
	private void procActionUp(MotionEvent event) {
		if (checkAction(event)) {
			mIsDrawArrow = true;
			invalidate();
			if (mOnSeatPositionChangedListener != null) {
				float fLineW = getLineWidth(event);
				mOnSeatPositionChangedListener.onSeatPositionChanged(true, fLineW - mMinLineWidth, mMaxLineWidth - mMinLineWidth);
			}
		}
	}

	public void setDrawableBg(Drawable drawableBg) {
		this.mDrawableBg = drawableBg;
	}

	/**
	 * Must be called before the first measure, because initVars reads this drawable's size and
	 * then replaces both speaker sizes. The height computed here uses the current mSpeakerWidth,
	 * which is zero until initVars has run.
	 */
	public void setDrawableSpeaker(Drawable drawableSpeaker) {
		this.mDrawableSpeaker = drawableSpeaker;
		mSpeakerHeight = mSpeakerWidth * mDrawableSpeaker.getIntrinsicHeight() / mDrawableSpeaker.getIntrinsicWidth();
	}

	/**
	 * Must be called before the first measure, for the same reason as setDrawableSpeaker.
	 */
	public void setDrawableSpeakerLight(Drawable drawableSpeakerLight) {
		this.mDrawableSpeakerLight = drawableSpeakerLight;
		mSpeakerLightHeight = mSpeakerLightWidth * mDrawableSpeakerLight.getIntrinsicHeight() / mDrawableSpeakerLight.getIntrinsicWidth();
	}

	/**
	 * Does not redraw; the new data appears on the next invalidate.
	 */
	public void setTAData(TimeAlignData taData, int nSelPos) {
		this.mTAData = taData;
		this.mSelPos = nSelPos;
	}

	public float getMaxLineWidth() {
		return mMaxLineWidth;
	}

	public float getMinLineWidth() {
		return mMinLineWidth;
	}

	/**
	 * Swaps the seat and line images between the normal and disabled sets, choosing the 720p
	 * variants when ZTuneApp.is720P() is true. The seat sizes cached by initVars stay until the
	 * next measure, while the line's aspect ratio is read on every draw.
	 */
	@Override
	public void setEnabled(boolean isEnabled) {
		if (isEnabled) {
			mDrawableSeat = getResources().getDrawable(ZTuneApp.is720P() ? R.drawable.bg_seat_rejust_seat_normal_720p : R.drawable.bg_seat_rejust_seat_normal);
			mDrawableLine = getResources().getDrawable(ZTuneApp.is720P() ? R.drawable.bg_seat_rejust_line_normal_720p : R.drawable.bg_seat_rejust_line_normal);
		} else {
			mDrawableSeat = getResources().getDrawable(ZTuneApp.is720P() ? R.drawable.bg_seat_rejust_seat_disabled_720p : R.drawable.bg_seat_rejust_seat_disabled);
			mDrawableLine = getResources().getDrawable(ZTuneApp.is720P() ? R.drawable.bg_seat_rejust_line_disabled_720p : R.drawable.bg_seat_rejust_line_disabled);
		}
		super.setEnabled(isEnabled);
	}

	public void setOnSeatPositionChangedListener(OnSeatPositionChangedListener onSeatPositionChangedListener) {
		this.mOnSeatPositionChangedListener = onSeatPositionChangedListener;
	}
}
