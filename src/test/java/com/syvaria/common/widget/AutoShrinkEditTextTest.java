/*
 * Checks that AutoShrinkEditText lowers its text size until the text fits its width, stops at half
 * its starting size, and returns to full size for short text. The view is measured and laid out at
 * a fixed 200 by 100 before any text is set, so it has a known width to fit against.
 */
package com.syvaria.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoShrinkEditTextTest {
    // The dial screen's number field: a long number shrinks to fit, not below half size, and a
    // short one gets the full size back.
    @Test
    public void numberShrinksToFitDownToHalfAndGrowsBack() {
        AutoShrinkEditText edit = new AutoShrinkEditText(RuntimeEnvironment.getApplication(), null);
        // The size before any text is set is the full size that both bounds are taken from.
        float full = edit.getTextSize();
        edit.setLayoutParams(new ViewGroup.LayoutParams(200, 100));
        edit.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        edit.layout(0, 0, 200, 100);
        // The room for text is the width minus the compound padding on each side.
        int room = 200 - edit.getCompoundPaddingLeft() - edit.getCompoundPaddingRight();

        String number = "1380013800138001380013800";
        edit.setText(number);
        float size = edit.getTextSize();
        assertTrue("size " + size, size < full && size > full / 2);
        // Half a pixel of slack allows for rounding in the fitted size.
        assertTrue(edit.getPaint().measureText(number) <= room + 0.5f);

        edit.setText(number + number + number + number);
        // Four copies of the number cannot fit even at half size, so the size stays clamped at
        // full / 2.
        assertEquals(full / 2, edit.getTextSize(), 0.01f);

        edit.setText("10086");
        // Short text fits at full size, so the shrink is undone.
        assertEquals(full, edit.getTextSize(), 0.01f);
    }
}
