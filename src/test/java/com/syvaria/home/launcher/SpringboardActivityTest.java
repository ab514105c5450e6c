/*
 * Robolectric tests of the two springboard entry screens, each started as another program would
 * start it, through OtherPrograms.intentFor. Each test resets launcher mode to off in the shared
 * LauncherConfig singleton first. It then expects the screen to switch the mode on, start Launcher
 * and finish itself.
 */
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
        // LauncherConfig is a singleton, so the mode is forced off first. The later assertion then
        // proves that the screen set it.
        LauncherConfig.getInstance().setRunLauncherMode(false);

        SpringboardActivity springboard = Robolectric.buildActivity(SpringboardActivity.class,
                OtherPrograms.intentFor(SpringboardActivity.class)).setup().get();

        assertTrue(LauncherConfig.getInstance().isRunLauncherMode());
        Intent started = shadowOf(springboard).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), started.getComponent().getClassName());
        // Only this entry is also checked for FLAG_ACTIVITY_NEW_TASK on the Launcher intent.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(springboard.isFinishing());
    }

    @Test
    public void theHomeEntryEntersHomeModeAndStartsTheLauncher() {
        LauncherConfig.getInstance().setRunLauncherMode(false);

        SpringboardHomeActivity entry = Robolectric.buildActivity(SpringboardHomeActivity.class,
                OtherPrograms.intentFor(SpringboardHomeActivity.class)).setup().get();

        assertTrue(LauncherConfig.getInstance().isRunLauncherMode());
        assertEquals(Launcher.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }
}
