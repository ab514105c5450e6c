package com.syvaria.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame layout that screens look up by this type to watch its layout changes.
 */
public class SyvariaFrameLayout extends FrameLayout {
    public SyvariaFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
