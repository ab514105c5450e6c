/*
 * Drives the conversation screen's send bar under Robolectric and checks what reaches the shadow
 * SmsManager and the SMS table. send sets up a new SmsProvider under the "sms" authority, opens
 * the screen for a number, types the body and clicks send. sent then waits until the shadow radio
 * holds the send's parameters. reportSent fires the captured sent PendingIntent as the radio would
 * and checks the stored row. A test must call send before reportSent, because reportSent queries
 * the mStore that send assigns.
 */
package com.syvaria.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.syvaria.family.R;
import com.syvaria.testing.Await;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The conversation's send bar: the text is stored, handed to the radio, and marked sent when the radio says so. */
@RunWith(RobolectricTestRunner.class)
public class MmsConversationActivityTest {

    /**
     * Robolectric's shadow of the default SmsManager keeps the last single and multipart send, so
     * the tests can read the address, the text and the PendingIntents the screen attached.
     */
    private final ShadowSmsManager mRadio = shadowOf(SmsManager.getDefault());

    /**
     * Stays null until send assigns it; reportSent reads it.
     */
    private MmsListActivityTest.SmsProvider mStore;

    private void send(String number, String body) {
        // The provider's onCreate makes a new in-memory table, so each send starts with no stored
        // messages.
        mStore = Robolectric.setupContentProvider(MmsListActivityTest.SmsProvider.class, "sms");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MmsConversationActivity.class)
                .putExtra("extra_contact_phone_number", number);
        MmsConversationActivity activity = Robolectric.buildActivity(MmsConversationActivity.class, open).setup().get();
        ((EditText) activity.findViewById(R.id.edittext_sms)).setText(body);
        activity.findViewById(R.id.btn_send_sms).performClick();
    }

    /**
     * Reads the supplier twice, once inside the wait condition and once for the result. This works
     * because the shadow keeps the last parameters instead of handing them out once.
     */
    private static <T> T sent(Supplier<T> params) throws InterruptedException {
        Await.onMainLooper(() -> params.get() != null);
        return params.get();
    }

    /** Plays the radio: reports the send done through the message's "sent" intent, then reads the stored row. */
    private Cursor reportSent(PendingIntent sentIntent) throws Exception {
        // Sends the captured intent with RESULT_OK and no fill-in intent, in place of the radio's
        // report.
        sentIntent.send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, null);
        // The row counts as sent once its status is 0. Waiting for exactly one such row also shows
        // that no second row was added.
        Await.onMainLooper(() -> mStore.query(Uri.parse("content://sms"), null, "status = 0", null, null).getCount() == 1);
        Cursor row = mStore.query(Uri.parse("content://sms"), new String[] {"type", "address", "body"}, null, null, null);
        row.moveToFirst();
        assertEquals(1, row.getCount());
        // Type 2 is the sent type in the platform's SMS table, as opposed to 1 for received.
        assertEquals(2, row.getInt(0));
        return row;
    }

    @Test
    public void aShortMessageGoesOutAsOneText() throws Exception {
        send("10086", "hello");

        ShadowSmsManager.TextSmsParams text = sent(mRadio::getLastSentTextMessageParams);
        assertEquals("10086", text.getDestinationAddress());
        assertEquals("hello", text.getText());
        Cursor row = reportSent(text.getSentIntent());
        assertEquals("10086", row.getString(1));
        assertEquals("hello", row.getString(2));
    }

    @Test
    public void aDeliveryReportIsToasted() throws Exception {
        send("10086", "hello");
        ShadowSmsManager.TextSmsParams text = sent(mRadio::getLastSentTextMessageParams);

        // The network's status report for 10086: SMS-STATUS-REPORT, delivered (status 0).
        byte[] report = {0, 0x06, 0, 5, (byte) 0x81, 0x01, (byte) 0x80, (byte) 0xF6, 0x42, 0x50, 0x10, 0x01, 0, 0, 0,
                0x42, 0x50, 0x10, 0x01, 0, 0, 0, 0};
        // The report travels in the "pdu" extra of the delivery intent. The wait below ends only
        // when the latest toast names the number 10086 the screen sent to.
        text.getDeliveryIntent().send(RuntimeEnvironment.getApplication(), Activity.RESULT_OK,
                new Intent().putExtra("pdu", report));
        Await.onMainLooper(() -> "Delivered to 10086".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aLongMessageGoesOutInParts() throws Exception {
        StringBuilder body = new StringBuilder();
        // Twenty copies of a 20-character phrase give a 400-character body. That is more than one
        // text holds, so the screen sends a multipart message, and the test expects three parts.
        for (int i = 0; i < 20; i++) {
            body.append("part of a long text ");
        }
        send("10010", body.toString());

        ShadowSmsManager.TextMultipartParams parts = sent(mRadio::getLastSentMultipartTextMessageParams);
        assertEquals("10010", parts.getDestinationAddress());
        assertEquals(3, parts.getParts().size());
        // Joining the parts must give back the whole body, so no character is lost or repeated at
        // a split.
        assertEquals(body.toString(), String.join("", parts.getParts()));
        // One "sent" report for the whole message, on its last part.
        Cursor row = reportSent(parts.getSentIntents().get(2));
        assertEquals(body.toString(), row.getString(2));
    }
}
