/*
 * Horizontal scroll view whose interception of its children's touch events can be switched off.
 * mIsEnabled starts false, so until setTouchEnabled(true) is called, onInterceptTouchEvent never
 * takes a gesture away from a child, and drags a child handles never become a scroll.
 */
package com.brilerel.ztune.tools.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ZTuneHorizontalScrollView extends HorizontalScrollView {

    private boolean mIsEnabled;

    public ZTuneHorizontalScrollView(Context context) {
        super(context);
         
    }

    public ZTuneHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
       
    }

    public ZTuneHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
       
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (isTouchEnabled() ? super.onInterceptTouchEvent(ev) : false);
    }

    private boolean isTouchEnabled() {
        
        return mIsEnabled;
    }
    
    public void setTouchEnabled(boolean enabled) {
        this.mIsEnabled = enabled;
    }

}
