package com.syvaria.contact.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that tells its maximum line count (android:maxLines).
 */
public class SyvariaEditText extends EditText {

    public SyvariaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMaxLine() {
        return getMaxLines();
    }
}
