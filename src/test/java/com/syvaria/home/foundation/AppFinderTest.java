/*
 * Checks how AppFinder maps the launcher's own gallery entry to a real installed app. The entry
 * counts as a sub app whether or not a target exists, and getTruthApp gives null until an
 * installed activity can do the job.
 */
package com.syvaria.home.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;

import com.syvaria.home.biz.RecordingCallbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppFinderTest {

    // The desktop's gallery tile is a sub app: it finds the installed app that does the job.
    @Test
    public void subAppFindsItsTrueApp() {
        Context context = RuntimeEnvironment.getApplication();
        String self = context.getPackageName();
        String gallery = "com.syvaria.home.launcher.GalleryActivity";
        assertTrue(AppFinder.getInstance().isSubApp(self, gallery));
        assertNull(AppFinder.getInstance().getTruthApp(self, gallery));

        // The component returned by installApp is the one getTruthApp must now give for the same
        // package and class pair that gave null above.
        ComponentName photos = RecordingCallbacks.installApp(context, "com.android.gallery3d",
                "com.android.gallery3d.app.GalleryActivity");
        assertEquals(photos, AppFinder.getInstance().getTruthApp(self, gallery));
    }
}
