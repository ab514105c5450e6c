package com.syvaria.common.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * Shrinks its text size, down to half the size from the layout, so that a long entry still fits on
 * one line; it grows back as the text gets shorter.
 */
public class AutoShrinkEditText extends EditText {
    private final float mMaxTextSize;

    public AutoShrinkEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText(w);
    }

    private void fitText(int width) {
        // Called from the super constructor before mMaxTextSize is set.
        if (mMaxTextSize == 0) {
            return;
        }
        int room = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (room <= 0) {
            return;
        }
        Paint paint = new Paint(getPaint());
        paint.setTextSize(mMaxTextSize);
        float textWidth = paint.measureText(getText().toString());
        float size = textWidth > room ? Math.max(mMaxTextSize / 2, mMaxTextSize * room / textWidth) : mMaxTextSize;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
