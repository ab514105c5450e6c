/*
 * ViewPager that catches IllegalArgumentException from its base touch handling, prints the stack
 * trace and reports the event as not handled, so the exception does not leave the touch dispatch.
 */
package com.syvaria.home.launcher.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SyvariaViewPager extends ViewPager{

    public SyvariaViewPager(Context context) {
        super(context);
    }

    public SyvariaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When the exception is caught, this returns false, so the pager does not consume the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean onTouchEvent = false;
        try
        {
            onTouchEvent = super.onTouchEvent(ev);
        }
        catch (IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }

        return onTouchEvent;
    }

    /**
     * When the exception is caught, this returns false, so the pager does not take the gesture
     * from its children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean onInterceptTouchEvent = false;
        try
        {
            onInterceptTouchEvent = super.onInterceptTouchEvent(ev);
        }
        catch (IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }

        return onInterceptTouchEvent;
    }
}
