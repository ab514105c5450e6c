/*
 * Robolectric tests that drive the screen locker only through system broadcasts and a click on its
 * own view. setUp turns on launcher mode and the lock setting in the shared LauncherConfig, then
 * enables the ScreenLocker singleton. Each broadcast helper drains the main looper so the
 * receivers have run before any assertion. The tests check that screen-off shows the lock, that OK
 * hides it and announces the unlock, and that a PIN-locked SIM holds the lock back until the SIM
 * is ready.
 */
package com.syvaria.home.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.syvaria.family.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both config flags are set before enable() is called, so the locker is enabled with them
        // already on.
        LauncherConfig.getInstance().setRunLauncherMode(true);
        LauncherConfig.getInstance().enableLockScreen(true);
        // The application's start prepared the locker; with the setting on it takes over the lock.
        ScreenLocker.getInstance().enable();
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Robolectric hands broadcasts to registered receivers on the main looper, so without this
        // idle isShowing() would be read before the locker had reacted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setSimState(int state) {
        // The shadow's SIM state is changed first and then announced, so a receiver that reads the
        // state sees the new value.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(state);
        send("android.intent.action.SIM_STATE_CHANGED");
    }

    @Test
    public void screenOffShowsTheLockViewAndUnlockRemovesItAndTellsTheLauncher() throws Exception {
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(ScreenLocker.getInstance().isShowing());

        // The lock view is held only in a private field, so reflection reaches it and its OK
        // button can be clicked as a user would.
        Field view = ScreenLocker.class.getDeclaredField("mLockScreenView");
        view.setAccessible(true);
        ((View) view.get(ScreenLocker.getInstance())).findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ScreenLocker.getInstance().isShowing());
        boolean told = false;
        // The shadow records every broadcast sent through the application, including this test's
        // own screen-off. OR-ing over the list passes if any one of them carries the unlock
        // action.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            told |= "com.syvaria.screen.unlock".equals(sent.getAction());
        }
        assertTrue(told);
    }

    @Test
    public void lockScreenComesBackOnceTheLockedSimIsUnlocked() {
        // With a PIN required, screen-off must not show the lock.
        setSimState(TelephonyManager.SIM_STATE_PIN_REQUIRED);
        send(Intent.ACTION_SCREEN_OFF);
        assertFalse(ScreenLocker.getInstance().isShowing());

        // Once the SIM is ready, a full screen-on then screen-off cycle shows the lock again.
        setSimState(TelephonyManager.SIM_STATE_READY);
        send(Intent.ACTION_SCREEN_ON);
        send(Intent.ACTION_SCREEN_OFF);
        assertTrue(ScreenLocker.getInstance().isShowing());
    }
}
