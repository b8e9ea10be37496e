/*
 * Reads the default display's pixel size and density from an Activity. Each getter returns a
 * marker value instead of throwing on failure. Tablet detection asks the Configuration, through
 * reflection, whether the screen layout is at least extra-large.
 */
package com.brilerel.ztune.tools.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;

public class DisplayUtil {

	/**
	 * 获取屏幕宽和高
	 * 
	 * @param activity
	 * @return
	 */
	public static int[] getScreenParams(Activity activity) {
		// Stays null if reading the metrics fails, so callers must check it before indexing; on
		// success index 0 holds the width and index 1 the height.
		int params[] = null;

		try {
			DisplayMetrics metric = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
			params = new int[2];

			params[0] = metric.widthPixels;
			params[1] = metric.heightPixels;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return params;
	}

	public static int getScreenWidth(Activity activity) {
		// -1 marks failure to the caller.
		int width = -1;

		try {
			DisplayMetrics metric = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
			width = metric.widthPixels;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return width;
	}

	public static int getScreenHeight(Activity activity) {
		int height = -1;

		try {
			DisplayMetrics metric = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
			height = metric.heightPixels;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return height;
	}

	public static float getScreenDendity(Activity activity) {
		// -1.0f marks failure, matching the -1 used by the width and height getters.
		float density = -1.0f;

		try {
			DisplayMetrics metric = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
			density = metric.density;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return density;
	}

	public static boolean isTablet(Context context) {
		boolean result = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Configuration configuration = context.getResources().getConfiguration();
			try {
				// The method is looked up by reflection, so a missing method or a failed call
				// lands in the catch and leaves the result false; below Honeycomb the check is
				// skipped and false is returned.
				Method isLayoutSizeAtLeastMethod = configuration.getClass().getMethod("isLayoutSizeAtLeast", int.class);
				result = (Boolean) isLayoutSizeAtLeastMethod.invoke(configuration, Configuration.SCREENLAYOUT_SIZE_XLARGE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

}
