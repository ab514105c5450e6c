package com.syvaria.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The frame layout that screens look up by this type to watch its layout changes: its listener
 * hears of each layout pass that moved or resized it. (View's own listener also hears the passes
 * that change nothing, and the title fitting of MmsConversationActivity then lays out without end.)
 */
public class SyvariaFrameLayout extends FrameLayout {

    public interface OnLayoutChangeListener {
        void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom);
    }

    private OnLayoutChangeListener mLayoutChangeListener;
    private int mOldLeft, mOldTop, mOldRight, mOldBottom;

    public SyvariaFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Only one listener is kept; each call replaces the previous one. */
    public void addOnLayoutChangeListener(OnLayoutChangeListener listener) {
        mLayoutChangeListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && mLayoutChangeListener != null) {
            mLayoutChangeListener.onLayoutChange(this, left, top, right, bottom,
                    mOldLeft, mOldTop, mOldRight, mOldBottom);
        }
        mOldLeft = left;
        mOldTop = top;
        mOldRight = right;
        mOldBottom = bottom;
    }
}
