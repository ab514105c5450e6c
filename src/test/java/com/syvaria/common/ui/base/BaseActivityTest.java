/*
 * Checks that an activity first set to full screen and then given the in-screen window flags ends
 * with FLAG_FULLSCREEN cleared.
 */
package com.syvaria.common.ui.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.WindowManager;

import com.syvaria.home.BuildInfo;
import com.syvaria.home.launcher.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    // The theme sets the window's top flag bit, so its flags are negative.
    @Test
    public void theInScreenFlagsLeaveFullScreen() {
        BuildInfo.initForSyvaria();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // The first call must set the full-screen bit, or the later clearing would prove nothing.
        about.setFullScreenInWindow();
        // Only the full-screen bit is masked out, so other flags the theme puts on the window,
        // including the sign bit, do not affect the check.
        assertNotEquals(0, about.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        about.setInScreenWindowFlags();

        // After setInScreenWindowFlags, that same bit must be cleared.
        assertEquals(0, about.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
