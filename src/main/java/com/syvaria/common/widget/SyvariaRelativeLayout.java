package com.syvaria.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The relative layout that screens look up by this type to watch its layout changes.
 */
public class SyvariaRelativeLayout extends RelativeLayout {
    public SyvariaRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
