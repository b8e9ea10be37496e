/*
 * TextView subclass with the three standard constructors, so layouts can inflate it. All drawing
 * and text handling come from TextView unchanged.
 */
package com.brilerel.ztune.tools.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView used in layouts for the title-bar and drop-down labels
 */
public class ColorTextView extends TextView {

	public ColorTextView(Context context) {
		super(context);
	}

	public ColorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
