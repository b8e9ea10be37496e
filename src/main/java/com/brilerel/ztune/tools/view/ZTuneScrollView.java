/*
 * Vertical scroll view whose interception of its children's touch events can be switched off.
 * mIsEnabled starts false, so until setTouchEnabled(true) is called, onInterceptTouchEvent always
 * returns false and gestures a child handles stay with that child.
 */
package com.brilerel.ztune.tools.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ZTuneScrollView extends ScrollView {

    private boolean mIsEnabled;

    public ZTuneScrollView(Context context) {
        super(context);
         
    }

    public ZTuneScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
       
    }

    public ZTuneScrollView(Context context, AttributeSet attrs, int defStyle) {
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
