/*
 * Sends the app-notification broadcasts that LauncherNotificationReceiver handles and watches the
 * unread count it reports for one app's tile through RecordingCallbacks. The app is installed and
 * the model loaded before the notification feature is switched on. Each broadcast's event is
 * awaited before the next is sent, so the counts arrive in the order 1, 2, 1.
 */
package com.syvaria.home.foundation;

import android.content.Context;
import android.content.Intent;

import com.syvaria.home.biz.LauncherModel;
import com.syvaria.home.biz.RecordingCallbacks;
import com.syvaria.home.launcher.LauncherConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherNotificationReceiverTest {
    private static final String CLOCK = "com.google.android.deskclock";

    // The ROM tells of each notification an app shows or cancels; its tile counts them.
    @Test
    public void notificationsAreCountedOnTheAppTile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RecordingCallbacks home = new RecordingCallbacks();
        RecordingCallbacks.installApp(context, CLOCK, CLOCK + ".DeskClock");
        home.load(LauncherModel.getInstance());
        LauncherConfig.getInstance().enableLauncherNotification(true);

        // Two "has" broadcasts raise the count from 0 to 2 and one "cancel" lowers it to 1, so the
        // tile shows shows minus cancels and not a plain on or off flag.
        context.sendBroadcast(notification(LauncherNotificationReceiver.ACTION_APP_HAS_NOTIFICATION));
        home.awaitEvent("unread:" + CLOCK + "=1");
        context.sendBroadcast(notification(LauncherNotificationReceiver.ACTION_APP_HAS_NOTIFICATION));
        home.awaitEvent("unread:" + CLOCK + "=2");
        context.sendBroadcast(notification(LauncherNotificationReceiver.ACTION_APP_CANCEL_NOTIFICATION));
        home.awaitEvent("unread:" + CLOCK + "=1");
    }

    /**
     * Builds a broadcast of the given action that names the clock package in the extra, which is
     * how the receiver picks the tile to update.
     */
    private static Intent notification(String action) {
        return new Intent(action).putExtra(LauncherNotificationReceiver.EXTRA_APP_PACKAGE_NAME, CLOCK);
    }
}
