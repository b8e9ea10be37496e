/*
 * Draws a two-state slide switch from three theme-supplied drawables: one background per state and
 * a knob laid over it. The view is its own touch listener, so touches update the shared fields
 * onSlip, nowX and nowStatus and then invalidate, and onDraw reads those fields to place the
 * background and the knob. While a finger is down the knob follows it. On release the knob snaps
 * to the half the finger ended in, and the listener is told the final state.
 */
package com.brilerel.ztune.tools.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.co.sellevia.ZtuneApp.R;

/**
 * 左右滑动开关控件
 *
 */
public class SlideSwitch extends View implements View.OnTouchListener {
	/**
	 * True from an accepted ACTION_DOWN until the next ACTION_UP or ACTION_CANCEL; onDraw places
	 * the knob from nowX only while this is set.
	 */
	private boolean onSlip = false;
	private float nowX;
	private OnChangedListener listener;
	private Drawable mBgOn, mBgOff, mBgSlide;
	private int mBgOnWidth, mBgOnHeight, mBgOffWidth, mBgOffHeight, mBgSlideWidth, mBgSlideHeight;
	private boolean nowStatus = false;
	private float downX;
	
	public SlideSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public SlideSwitch(Context context) {
		this(context,null);
	}
	
	public SlideSwitch(Context context,AttributeSet attrs) {
		this(context,attrs,0);
	}

	/**
	 * Reads the on, off and slider drawables from the SlideSwitch styleable. All three are
	 * expected, because onMeasure reads each one's size. The switch starts in the on state.
	 */
	public void init(Context context, AttributeSet attrs,int defStyle) {
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SlideSwitch, defStyle, 0);
		for (int i = 0, n = typedArray.getIndexCount(); i < n; i++) {
			int attr = typedArray.getIndex(i);
			switch (attr) {
			case R.styleable.SlideSwitch_background_on:
				mBgOn = typedArray.getDrawable(attr);
				break;
			case R.styleable.SlideSwitch_background_off:
				mBgOff = typedArray.getDrawable(attr);
				break;
			case R.styleable.SlideSwitch_slider:
				mBgSlide = typedArray.getDrawable(attr);
				break;
			}
		}
		typedArray.recycle();
		
		nowX = 0;
		nowStatus = true;
		this.setOnTouchListener(this);
	}

	/**
	 * Height is the exact spec size, or else the taller of the on background and the slider plus
	 * vertical padding. Every drawable is then scaled by desiredHeight over that taller height,
	 * and the width spec is ignored. Example: on is 100x40, slider is 40x44 and the exact height
	 * is 88, so the scale is 2; on becomes 200x80, the slider becomes 80x88, and the view measures
	 * 200x88.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		mBgOnWidth = mBgOn.getIntrinsicWidth();
		mBgOnHeight = mBgOn.getIntrinsicHeight();
		mBgOffWidth = mBgOff.getIntrinsicWidth();
		mBgOffHeight = mBgOff.getIntrinsicHeight();
		mBgSlideWidth = mBgSlide.getIntrinsicWidth();
		mBgSlideHeight = mBgSlide.getIntrinsicHeight();

		int desiredHeight = 0;
		if (heightSpecMode == MeasureSpec.EXACTLY) {
			desiredHeight = heightSpecSize;
		} else {
			desiredHeight += getPaddingTop();
			if (mBgOnHeight > mBgSlideHeight) {
				desiredHeight += mBgOnHeight;
			} else {
				desiredHeight += mBgSlideHeight;
			}
			desiredHeight += getPaddingBottom();
		}
		
		int nMaxH = 0;
		if (mBgOnHeight > mBgSlideHeight) {
			nMaxH = mBgOnHeight;
		} else {
			nMaxH = mBgSlideHeight;
		}
		
		mBgOnWidth = (int) (mBgOn.getIntrinsicWidth() / (float)nMaxH * desiredHeight);
		mBgOnHeight = (int) (mBgOn.getIntrinsicHeight() / (float)nMaxH * desiredHeight);
		mBgOffWidth = (int) (mBgOff.getIntrinsicWidth() / (float)nMaxH * desiredHeight);
		mBgOffHeight = (int) (mBgOff.getIntrinsicHeight() / (float)nMaxH * desiredHeight);
		mBgSlideWidth = (int) (mBgSlide.getIntrinsicWidth() / (float)nMaxH * desiredHeight);
		mBgSlideHeight = (int) (mBgSlide.getIntrinsicHeight() / (float)nMaxH * desiredHeight);

		setMeasuredDimension(mBgOnWidth, desiredHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int nStartX = 0;
		int nTempStartY = 0;
		if (nowStatus) {
			
			// When the slider is taller, the background moves down by half the difference so both
			// share a vertical centre.
			if (mBgOnHeight > mBgSlideHeight) {
				nTempStartY = 0;
			} else {
				nTempStartY = (mBgSlideHeight - mBgOnHeight) / 2;
			}
			
			mBgOn.setBounds(0, nTempStartY, mBgOnWidth, nTempStartY + mBgOnHeight);
			mBgOn.draw(canvas);
		} else {
			if (mBgOffHeight > mBgSlideHeight) {
				nTempStartY = 0;
			} else {
				nTempStartY = (mBgSlideHeight - mBgOffHeight) / 2;
			}
			mBgOff.setBounds(0, nTempStartY, mBgOffWidth, nTempStartY + mBgOffHeight);
			mBgOff.draw(canvas);
		}
		
		// While sliding, the knob is centred on the finger and pinned at the right once the finger
		// passes the on width. At rest it sits at the left for on and at the right for off.
		if (onSlip) {
			if (nowX >= mBgOnWidth){
				
				nStartX = mBgOffWidth - mBgSlideWidth / 2;
			} else {
				nStartX = (int) (nowX - mBgSlideWidth / 2);
			}
		} else {
			if (nowStatus) {
				nStartX = 0;
			} else {
				nStartX = mBgOnWidth - mBgSlideWidth;
			}
		}
		// Clamps the knob's left edge to 0..mBgOnWidth - mBgSlideWidth. With widths 200 and 80, a
		// finger at x=30 gives -10, which becomes 0, and x=180 gives 140, which becomes 120.
		if (nStartX < 0) {
			nStartX = 0;
		} else if (nStartX > mBgOnWidth - mBgSlideWidth) {
			nStartX = mBgOnWidth - mBgSlideWidth;
		}
		
		if (mBgOffHeight > mBgSlideHeight) {
			nTempStartY = (mBgOffHeight - mBgSlideHeight) / 2;
		} else {
			nTempStartY = 0;
		}
		mBgSlide.setBounds(nStartX, nTempStartY, nStartX + mBgSlideWidth, nTempStartY + mBgSlideHeight); 
		mBgSlide.draw(canvas);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			nowX = event.getX();
			// The state follows the finger live across the half-width line, but the listener hears
			// of it only on ACTION_UP or ACTION_CANCEL.
			if (nowX >= mBgOnWidth / 2) {
				nowStatus = false;
			} else {
				nowStatus = true;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			// A press outside the off background's size returns false, so the listener declines
			// the gesture and no sliding starts.
			if (event.getX() > mBgOffWidth || event.getY() > mBgOffHeight )
				return false;
			onSlip = true;
			downX = event.getX();
			nowX = downX;
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Snaps using the release x and reports the result even when the state is unchanged
			// from before the touch.
			onSlip = false;
			
			if (event.getX() >= mBgOnWidth / 2) {
				nowStatus = false;
				nowX = mBgOnWidth - mBgSlideWidth;
			} else {
				nowStatus = true;
				nowX = 0;
			}
			if (listener != null) {
				listener.OnChanged(SlideSwitch.this, nowStatus);
			}
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Changes the state without calling the listener. nowX matters to onDraw only while sliding,
	 * so the resting knob position here comes from nowStatus.
	 */
	public void setChecked(boolean open) {
		if (open) {
			nowX = 0;
		} else {
			nowX = mBgOffWidth - mBgSlideWidth;
		}
		nowStatus = open;
		invalidate();
	}

	public interface OnChangedListener {
		public void OnChanged(SlideSwitch slideSwitch, boolean checkState);
	}

}
