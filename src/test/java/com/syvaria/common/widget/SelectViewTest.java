/*
 * Checks that SelectView switches its label between "Select all" and "Select none" on each click
 * and reports each state to its listener.
 */
package com.syvaria.common.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// A plain Application hosts the view, which needs nothing of the program's start.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelectViewTest {
    @Test
    public void clicksToggleBetweenSelectAllAndSelectNone() {
        Context context = RuntimeEnvironment.getApplication();
        SelectView view = new SelectView(context, null);
        // onFinishInflate is called by hand because the view is built in code, not inflated.
        view.onFinishInflate();
        List<Boolean> changes = new ArrayList<>();
        // Each state the view reports is added to changes in order.
        view.setListener(changes::add);

        view.show();
        assertEquals("Select all", view.getText().toString());
        view.performClick();
        assertEquals("Select none", view.getText().toString());
        view.performClick();
        assertEquals("Select all", view.getText().toString());
        // There are three entries from two clicks. show reports false first, and each click then
        // flips the value: false, true, false.
        assertEquals(List.of(false, true, false), changes);
    }
}
