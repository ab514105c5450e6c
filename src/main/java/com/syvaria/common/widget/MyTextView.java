package com.syvaria.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that carries one object of the caller's, e.g. the number whose lookup it waits for.
 */
public class MyTextView extends TextView {
    private Object mAttach;

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAttach(Object attach) {
        mAttach = attach;
    }

    public Object getAttach() {
        return mAttach;
    }
}
