package com.syvaria.home.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpringboardActivityTest {

    @Test
    public void entersHomeModeAndStartsTheLauncher() {
        LauncherConfig.getInstance().setRunLauncherMode(false);

        SpringboardActivity springboard = Robolectric.buildActivity(SpringboardActivity.class).setup().get();

        assertTrue(LauncherConfig.getInstance().isRunLauncherMode());
        Intent started = shadowOf(springboard).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(springboard.isFinishing());
    }
}
