/*
 * Immutable pair of float coordinates, set once in the constructor.
 */
package com.brilerel.ztune.tools.util;

/**
 * A point for TrapezoidView's edge animation
 */
public class Point {
	private float x;
	private float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
