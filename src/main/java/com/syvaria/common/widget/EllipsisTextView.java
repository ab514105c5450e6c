package com.syvaria.common.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text that does not fit ends in an ellipsis, unless the layout asks for another truncation.
 */
public class EllipsisTextView extends TextView {
    public EllipsisTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getEllipsize() == null) {
            setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
