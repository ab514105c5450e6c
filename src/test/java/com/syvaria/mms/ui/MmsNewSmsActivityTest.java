/*
 * Opens the new-message screen the way another app would. Each test resolves the intent through
 * the package manager, checks that it lands on MmsNewSmsActivity, and builds that activity with
 * the same intent. Recipients come from the smsto: or sms: data, and the text comes from an extra.
 * The tests cover sending to several numbers, picking a contact by typing, removing a recipient
 * from the selected list, adding spoken words, and refusing to send when there is no recipient.
 */
package com.syvaria.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.iflytek.cloud.SpeechUnderstander;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.family.R;
import com.syvaria.phone.ui.PhoneListActivityTest;
import com.syvaria.testing.Await;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The new-message screen as another app opens it, with recipients in the data and the text as an extra. */
@RunWith(RobolectricTestRunner.class)
public class MmsNewSmsActivityTest {

    /**
     * JUnit makes a new test instance for each test method, so this initializer gives every test
     * its own empty SMS table.
     */
    private final MmsListActivityTest.SmsProvider mStore =
            Robolectric.setupContentProvider(MmsListActivityTest.SmsProvider.class, "sms");

    private MmsNewSmsActivity open(Intent intent) {
        // Resolving the intent checks that the manifest maps this action and data to the screen,
        // not only that the class exists.
        ResolveInfo screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(MmsNewSmsActivity.class.getName(), screen.activityInfo.name);
        // The explicit class name makes the built activity receive the same intent that resolved.
        intent.setClassName(RuntimeEnvironment.getApplication(), screen.activityInfo.name);
        return Robolectric.buildActivity(MmsNewSmsActivity.class, intent).setup().get();
    }

    @Test
    public void aMessageToTwoNumbersIsSentAndStoredForBoth() throws InterruptedException {
        // Two numbers separated by a comma, with the body in the "sms_body" extra.
        MmsNewSmsActivity activity = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:10086,10010"))
                .putExtra("sms_body", "see you at six"));
        activity.findViewById(R.id.btn_send_sms).performClick();

        // Type 2 rows are stored sent messages, and one is expected for each recipient.
        Await.onMainLooper(() -> mStore.query(Uri.parse("content://sms"), null, "type = 2", null, null).getCount() == 2);
        // Ordering by address as text puts 10010 before 10086.
        Cursor rows = mStore.query(Uri.parse("content://sms"), new String[] {"address", "body"}, null, null, "address");
        rows.moveToFirst();
        assertEquals("10010", rows.getString(0));
        assertEquals("see you at six", rows.getString(1));
        rows.moveToNext();
        assertEquals("10086", rows.getString(0));
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        // The radio's last text goes to 10010, the second of the two numbers in the data.
        Await.onMainLooper(() -> radio.getLastSentTextMessageParams() != null
                && "10010".equals(radio.getLastSentTextMessageParams().getDestinationAddress()));
        // Several recipients: the message list opens.
        assertEquals(MmsListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aContactFoundByTypingBecomesTheRecipient() throws InterruptedException {
        // Contact 7 is loaded into ContactBiz before the screen opens, so the match list can find
        // it.
        PhoneListActivityTest.contact(7, "Mum", "13800138000");
        PhoneListActivityTest.storesLoad(() -> ContactBiz.getInstance().findContactByContactId(7) != null);
        // An sms: uri with no number opens the screen with no recipient.
        MmsNewSmsActivity activity = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:")));
        ListView matches = (ListView) activity.findViewById(R.id.list_match_contacts).findViewById(R.id.listview);
        Await.onMainLooper(() -> matches.getAdapter().getCount() == 1);

        ((EditText) activity.findViewById(R.id.edittext)).setText("138");
        // Typing 138 adds one row: a "Found" header at position 0, then Mum, whose number starts
        // with 138.
        Await.onMainLooper(() -> matches.getAdapter().getCount() == 2);
        assertEquals("Found", ((TextView) matches.getAdapter().getView(0, null, matches)).getText().toString());
        View mumRow = matches.getAdapter().getView(1, null, matches);
        assertEquals("Mum", ((TextView) mumRow.findViewById(R.id.text_contact_name)).getText().toString());
        mumRow.performClick();

        // The capsule joins recipients with commas, and the first one is Mum.
        assertEquals("Mum", ((TextView) activity.findViewById(R.id.text_contact_capsule)).getText().toString()
                .split(",")[0].trim());
    }

    @Test
    public void theSelectedListRemovesARecipient() {
        MmsNewSmsActivity activity = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:10086,10010")));
        // Tapping the recipients view opens the selected list, which holds both numbers in the
        // order of the data.
        activity.findViewById(R.id.select_contact_view).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_selected_contact_list).getVisibility());
        ListView selected = (ListView) activity.findViewById(R.id.listview_selected).findViewById(R.id.listview);
        assertEquals(2, selected.getAdapter().getCount());
        View first = selected.getAdapter().getView(0, null, selected);
        assertEquals("10086", ((TextView) first.findViewById(R.id.text_contact_name)).getText().toString());

        first.findViewById(R.id.image_contact_delete).performClick();
        assertEquals(1, selected.getAdapter().getCount());
        // The button bar closes the list, and the adapter still holds the one remaining number,
        // 10010.
        activity.findViewById(R.id.layout_btn_bar).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_selected_contact_list).getVisibility());
        assertEquals("10010", ((TextView) selected.getAdapter().getView(0, null, selected)
                .findViewById(R.id.text_contact_name)).getText().toString());
    }

    @Test
    public void spokenWordsAreAddedToTheMessage() {
        MmsNewSmsActivity activity = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:10086")));
        // The words are given to SpeechUnderstander before the speech button is pressed. The main
        // looper is then idled so the result reaches the text field.
        SpeechUnderstander.say("call me later");
        activity.findViewById(R.id.btn_asr).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("call me later", ((EditText) activity.findViewById(R.id.edittext_sms)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.asr_panel).getVisibility());
    }

    @Test
    public void aMessageWithoutRecipientIsNotSent() {
        // EXTRA_TEXT carries text, but the sms: uri names no recipient.
        MmsNewSmsActivity activity = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"))
                .putExtra(Intent.EXTRA_TEXT, "hello"));
        activity.findViewById(R.id.btn_send_sms).performClick();

        assertEquals("Choose a recipient first", ShadowToast.getTextOfLatestToast());
        // When the send is refused, nothing is stored and no other screen is opened.
        assertEquals(0, mStore.query(Uri.parse("content://sms"), null, null, null, null).getCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
