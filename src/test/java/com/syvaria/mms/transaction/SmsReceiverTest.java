/*
 * Feeds incoming SMS and MMS broadcasts through the app's receivers and checks what they store,
 * notify and pass on. Before each test, an in-memory SMS store takes the "sms" authority. receive
 * builds an SMS-DELIVER PDU, sends it as the radio would and waits until the app counts one unread
 * message. The notification for both SMS and MMS is looked up by the SmsNotification type's
 * ordinal, which serves as its id.
 */
package com.syvaria.mms.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.EncodeException;
import com.android.internal.telephony.GsmAlphabet;
import com.syvaria.common.foundation.NotificationCenter;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;
import com.syvaria.mms.ui.MmsListActivity;
import com.syvaria.mms.ui.MmsListActivityTest;
import com.syvaria.testing.Await;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Messages that reach the phone: SMS stored and notified, MMS pushes notified and handed on, read marks. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    /**
     * The MIME type of an MMS WAP push, used both to send the push and to recognise it when it is
     * handed on.
     */
    private static final String MMS_TYPE = "application/vnd.wap.mms-message";

    private final Application mApp = RuntimeEnvironment.getApplication();

    private MmsListActivityTest.SmsProvider mStore;

    @Before
    public void store() {
        // A fresh store for each test, so each starts with no rows.
        mStore = Robolectric.setupContentProvider(MmsListActivityTest.SmsProvider.class, "sms");
    }

    /** An SMS-DELIVER PDU as the radio hands it on: no service centre, a national number, 7-bit text, a 2024 timestamp. */
    private static byte[] deliverPdu(String from, String body) throws EncodeException {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);
        pdu.write(0x04);
        // The address length is the count of digits, not of bytes: 5 for "10086".
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are packed two to a byte, so an odd count is padded with F.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each byte holds the second digit of a pair in its high nibble and the first in its
            // low one. "10086" becomes "10086F" and then the bytes 0x01, 0x80, 0xF6.
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0);
        pdu.write(0);
        pdu.writeBytes(new byte[] {0x42, 0x50, 0x10, 0x01, 0, 0, 0});
        // The body is packed in the GSM 7-bit alphabet.
        pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(body));
        return pdu.toByteArray();
    }

    private void receive(String from, String body) throws Exception {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {deliverPdu(from, body)});
        // Sent ordered, as the platform sends SMS_RECEIVED; the wait below lets the receiver's
        // work finish before the checks.
        mApp.sendOrderedBroadcast(sms, null);
        // The wait is for exactly one unread message, so receive suits a single message per test.
        Await.onMainLooper(() -> XmsBiz.getInstance().getUnreadXmsCount() == 1);
    }

    private Notification smsNotification() {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(NotificationCenter.NotificationType.SmsNotification.ordinal());
    }

    @Test
    public void aReceivedSmsIsStoredUnreadAndNotified() throws Exception {
        receive("10086", "your bill is due");

        Cursor row = mStore.query(Uri.parse("content://sms"), new String[] {"type", "address", "body", "read"},
                null, null, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        // In the SMS store, type 1 marks a received message, and read 0 leaves it unread.
        assertEquals(1, row.getInt(0));
        assertEquals("10086", row.getString(1));
        assertEquals("your bill is due", row.getString(2));
        assertEquals(0, row.getInt(3));
        Notification posted = smsNotification();
        // The ticker joins sender and text as "from: body".
        assertEquals("10086: your bill is due", posted.tickerText.toString());
        assertEquals(MmsListActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

        // The list shows the sender's conversation.
        ListView list = ((SyvariaListView) Robolectric.buildActivity(MmsListActivity.class).setup().get()
                .findViewById(R.id.listview_mms_list)).getListView();
        // The list loads its conversations asynchronously, so the test waits for the one row.
        Await.onMainLooper(() -> list.getAdapter().getCount() == 1);
        View conversation = list.getAdapter().getView(0, null, list);
        // The conversation row shows the sender's number.
        assertEquals("10086", ((TextView) conversation.findViewById(R.id.text_contact_name)).getText().toString());
    }

    @Test
    public void dismissingTheMessageCardMarksTheNumbersSmsRead() throws Exception {
        receive("10086", "your bill is due");

        // PopupActivity sends this broadcast when an SMS card is closed; the number and text pick
        // the message.
        mApp.sendBroadcast(new Intent("com.syvaria.mms.action.ACTION_READED_SMS")
                .putExtra("extra_phone_number", "10086").putExtra("extra_sms_body", "your bill is due"));
        // Idling the main looper delivers the broadcast before the store is polled.
        shadowOf(Looper.getMainLooper()).idle();

        Await.onMainLooper(() -> mStore.query(Uri.parse("content://sms"), null, "read = 1", null, null).getCount() == 1);
        // Marking the number's SMS read also removes its notification.
        assertNull(smsNotification());
    }

    @Test
    public void anMmsPushIsNotifiedAndHandedToTheSystemMmsApp() {
        // The test sends as the system does, which holds the permission that guards the push.
        shadowOf(mApp).grantPermissions("android.permission.BROADCAST_WAP_PUSH");
        mApp.sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED").setType(MMS_TYPE));
        // The system delivers the push to the receiver that the manifest resolves for it.
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setType(MMS_TYPE);
        // Resolving through the package manager checks the manifest entry, not just the receiver
        // class.
        ResolveInfo receiver = mApp.getPackageManager().queryBroadcastReceivers(push, 0).get(0);
        assertEquals(PushReceiver.class.getName(), receiver.activityInfo.name);
        // Addressed to the resolved class, so the push reaches PushReceiver as the system would
        // deliver it.
        mApp.sendBroadcast(push.setClassName(mApp, receiver.activityInfo.name));
        shadowOf(Looper.getMainLooper()).idle();

        // The MMS push is notified under the same notification id as an SMS.
        assertEquals("New MMS: New MMS", smsNotification().tickerText.toString());
        boolean handedOn = false;
        for (Intent sent : shadowOf(mApp).getBroadcastIntents()) {
            // Any broadcast to the com.android.mms package with the MMS type counts, and |= keeps
            // the result true once one matches.
            handedOn |= "com.android.mms".equals(sent.getPackage()) && MMS_TYPE.equals(sent.getType());
        }
        assertTrue(handedOn);
    }
}
