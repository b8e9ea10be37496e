/*
 * Gives a value animator a new Point for each frame, moving in a straight line between the two
 * ends.
 */
package com.brilerel.ztune.tools.util;

import android.animation.TypeEvaluator;

/**
 * Linear interpolation of a Point; fraction 1 gives the end point itself
 */
public class PointEvaluator implements TypeEvaluator<Point> {

	@Override
	public Point evaluate(float fraction, Point startValue, Point endValue) {
		// A fraction above 1 also stops at the end point. A fraction below 0 is extrapolated:
		// start (0, 0), end (10, 20) and fraction -0.5 give (-5, -10).
		if (fraction >= 1f) {
			return endValue;
		}
		float x = startValue.getX() + fraction * (endValue.getX() - startValue.getX());
		float y = startValue.getY() + fraction * (endValue.getY() - startValue.getY());
		return new Point(x, y);
	}
}
