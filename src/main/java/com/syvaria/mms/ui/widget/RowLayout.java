package com.syvaria.mms.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.syvaria.common.widget.SyvariaGridLayout;

/**
 * The rows of recipient buttons in the old recipient view: SyvariaGridLayout's flow of children
 * that wrap into rows.
 */
public class RowLayout extends SyvariaGridLayout {

    public RowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
