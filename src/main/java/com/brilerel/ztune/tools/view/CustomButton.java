/*
 * A square Android button that turns touch events into four callbacks on one listener: a tap
 * shorter than 300 ms, repeated long-click ticks while held, long-long clicks after six ticks, and
 * a release notice after any longer press. Pressing starts a java.util.Timer whose task updates a
 * shared tick counter, so those callbacks run on the timer's thread; release, cancel or disabling
 * stops it.
 */
package com.brilerel.ztune.tools.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

public class CustomButton extends Button {

	private Timer mTimer;
	private OnCustomClickListener mOnCustomClickListener;
	private int mTimes = 0;

	public CustomButton(Context context) {
		super(context);
	}

	public CustomButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// The button is always square, sized by the exact height or 85% of the background's height
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measureHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
		int squareSize;
		if (measureHeightMode == MeasureSpec.EXACTLY) {
			squareSize = measureHeight;
		} else {
			// Width spec is ignored; e.g. a 100 px tall background gives an 85x85 button.
			squareSize = (int) (getBackground().getIntrinsicHeight() * 0.85);
		}

		setMeasuredDimension(squareSize, squareSize);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isEnabled() == false) {
			// Disabled buttons consume touches without any callback.
			return true;
		} else {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startTimer();
					break;
				case MotionEvent.ACTION_CANCEL:
					killTimer();
					break;
				case MotionEvent.ACTION_UP:
					killTimer();
					// A hold of 300 to 500 ms reports onLongClickOver although no long-click tick
					// has fired yet.
					if (event.getEventTime() - event.getDownTime() < 300) {
						playSoundEffect(SoundEffectConstants.CLICK);
						if (mOnCustomClickListener != null) {
							mOnCustomClickListener.onClick(CustomButton.this);
						}
					} else {
						if (mOnCustomClickListener != null) {
							mOnCustomClickListener.onLongClickOver(CustomButton.this);
						}
					}
					break;
			}
			return super.onTouchEvent(event);
		}
	}

	// While held, repeatedly reports long clicks; after six ticks they become long-long clicks
	private void startTimer() {
		// The null check keeps a repeated down event from starting a second timer.
		if (mTimer == null) {
			mTimer = new Timer();
			// Ticks come at 500 ms, then every 180 ms, so the seventh tick, at 1580 ms, is the
			// first long-long click.
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					if (mOnCustomClickListener != null) {
						mTimes++;
						if (mTimes <= 6) {
							mOnCustomClickListener.onLongClick(CustomButton.this);
						} else {
							mOnCustomClickListener.onLongLongClick(CustomButton.this);
						}
					}
				}
			}, 500, 180);
			// The first tick runs 500 ms later, so the count restarts from zero for each press.
			mTimes = 0;
		}
	}

	private void killTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	public void setOnCustomClickListener(OnCustomClickListener listener) {
		mOnCustomClickListener = listener;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (enabled == false) {
			// Once disabled, touches are swallowed and no up event would stop a running timer.
			killTimer();
		}
		super.setEnabled(enabled);
	}

	public interface OnCustomClickListener {

		public void onClick(View v);

		public void onLongClick(View v);

		public void onLongClickOver(View v);

		public void onLongLongClick(View v);

	}

}
