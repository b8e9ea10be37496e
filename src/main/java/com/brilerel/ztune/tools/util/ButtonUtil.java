/*
 * Filters rapid repeated taps using static state shared by every caller: the time and id of the
 * last accepted tap and the time of the last warning log. isFastDoubleClick returns true to reject
 * a tap and false to accept and record it.
 */
package com.brilerel.ztune.tools.util;

/**
 * 快速双击无效
 */
public class ButtonUtil {
	private static String TAG = "ButtonUtil";

	private static long lastClickTime = 0;
	private static long DIFF = 200;
	private static int lastButtonId = -1;
	private static long lastToastTime = 0;
	
	public static boolean isFastDoubleClick(int buttonId) {
		return isFastDoubleClick(buttonId, DIFF);
	}

	/**
	 * With diff 200, button 5 at t=1000 is accepted and button 5 at t=1150 is rejected. Button 7
	 * at t=1200 is also rejected, since 50 < 66 (200 / 3 in integer division). A rejection moves
	 * lastClickTime but not lastButtonId.
	 */
	public static boolean isFastDoubleClick(int buttonId, long diff) {
		boolean isTooFast = true;
		long curClickTime = System.currentTimeMillis();
		long timeSpace = Math.abs(curClickTime - lastClickTime);
		// a different button only counts as too fast within a third of the interval
		if (lastButtonId != buttonId && lastClickTime > 0
				&& timeSpace < diff / 3) {
			LogUtil.e("xxxx", "lastButtonId != buttonId, too fast!");
			// Limits the warning log to at most once per 1800 ms, however many taps are rejected.
			if (curClickTime - lastToastTime > 1800) {
				LogUtil.w(TAG, "\ufffd\ufffd\u0730\ufffd\ufffd\u02be: \ufffd\ufffd\ufffd\ufffd\u032b\ufffd\ufffd, \ufffd\ufffd\ufffd\u053a\ufffd");
				lastToastTime = curClickTime;
			}
			lastClickTime = curClickTime;
		} else if (lastButtonId == buttonId && lastClickTime > 0
				&& timeSpace < diff) {
			LogUtil.e("xxxx", "lastButtonId == buttonId, too fast!");
			if (curClickTime - lastToastTime > 1800) {
				LogUtil.w( "\ufffd\ufffd\u0730\ufffd\ufffd\u02be: \ufffd\ufffd\ufffd\ufffd\u032b\ufffd\ufffd, \ufffd\ufffd\ufffd\u053a\ufffd");
				lastToastTime = curClickTime;
			}
			lastClickTime = curClickTime;
		} else {
			lastClickTime = curClickTime;
			lastButtonId = buttonId;
			isTooFast = false;
		}
		return isTooFast;
	}
}
