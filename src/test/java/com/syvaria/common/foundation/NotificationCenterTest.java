/*
 * Checks that NotificationCenter posts an SMS notification under an id equal to its
 * NotificationType's ordinal, and that cancel removes it, by reading the shadow
 * NotificationManager.
 */
package com.syvaria.common.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    @Test
    public void smsNotificationIsPostedUnderItsTypeAndCancelled() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCenter sms = NotificationCenter.getInstance(NotificationCenter.NotificationType.SmsNotification);
        // The test expects the posted notification's id to be the type's ordinal, which is also
        // the id cancel must clear.
        int id = NotificationCenter.NotificationType.SmsNotification.ordinal();

        sms.notify("10086", android.R.drawable.sym_action_chat, null, "Your bill", new Intent(Intent.ACTION_VIEW),
                Notification.DEFAULT_SOUND, 1000L);

        Notification posted = shadowOf(nm).getNotification(id);
        // The ticker is expected to be the sender and the message joined by ": ".
        assertEquals("10086: Your bill", posted.tickerText.toString());
        // Masking with FLAG_AUTO_CANCEL tests just that bit, whatever other flags are set, such as
        // the default sound.
        assertEquals(Notification.FLAG_AUTO_CANCEL, posted.flags & Notification.FLAG_AUTO_CANCEL);

        sms.cancel();
        assertNull(shadowOf(nm).getNotification(id));
    }
}
