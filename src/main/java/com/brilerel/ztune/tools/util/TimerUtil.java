/*
 * Starts and cancels one-shot tasks. Each task runs on its own Timer, which the caller keeps in
 * order to cancel it.
 */
package com.brilerel.ztune.tools.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timers
 */
public class TimerUtil {

	/**
	 * Runs task once after nDelay ms on a new Timer
	 */
	public static Timer startTimer(TimerTask task, long nDelay) {
		// A new Timer per call, so the task runs on that Timer's background thread and not on the
		// caller's thread.
		Timer timer = new Timer();
		timer.schedule(task, nDelay);
		return timer;
	}

	/**
	 * Cancels the timer; null and cancelled timers are allowed
	 */
	public static void killTimer(Timer timer) {
		if (null != timer) {
			// Cancelling drops a task that has not started yet; a task already running finishes.
			timer.cancel();
		}
	}
}
