/*
 * Holds the state shared by the help animations: which of two stages is playing, the X coordinate
 * of a touch-down, a frame index that subclasses advance, and one java.util.Timer that drives the
 * frame steps on its own background thread.
 */
package com.brilerel.ztune.module.help;

import java.util.Timer;
import java.util.TimerTask;

public class BaseHelp {
	/** 动画是否在第一阶段（划项播放） 否则，在第二阶段 */
	private boolean mIsInAnim1 = true;

	private Timer mTimer;

	private float mDownX;

	/** 动画索引 */
	protected int mAnimIdx = 0;

	/** 获取动画播放阶段 */
	public boolean isInAnim1() {
		return mIsInAnim1;
	}

	/** 设置动画阶段值 */
	public void setIsInAnim1(boolean isInAnim1) {
		mIsInAnim1 = isInAnim1;
	}

	/** 获取按下时的X坐标值 */
	public float getDownX() {
		return mDownX;
	}

	/** 设置按下时的X坐标值 */
	public void setDownX(float fDownX) {
		mDownX = fDownX;
	}

	/** 开启计时器 */
	public void startTimer(TimerTask task) {
		// Default timing: the first tick comes after 300 ms, then every 80 ms.
		startTimer(task, 300, 80);
	}

	/** 开启计时器 */
	public void startTimer(TimerTask task, long period) {
		startTimer(task, 300, period);
	}

	/** 开启计时器 */
	public void startTimer(TimerTask task, long delay, long period) {
		// Any running timer is cancelled and replaced, so at most one timer per instance schedules
		// ticks.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mTimer = new Timer();
		mTimer.schedule(task, delay, period);
	}

	/** 停止计时器 */
	public void killTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/** 获取动画索引值 */
	public int getAnimIdx() {
		return mAnimIdx;
	}

	/** 重置动画索引值 */
	public void resetAnimIdx() {
		mAnimIdx = 0;
	}
}
