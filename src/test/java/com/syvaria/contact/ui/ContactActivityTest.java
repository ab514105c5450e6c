/*
 * Robolectric tests for ContactActivity, each opened with the extras one of its callers sends: the
 * home screen's contact tile or a call-log row. They check the shown name and numbers, that a
 * message to a contact with two numbers goes to the one picked in the chooser dialog, and that
 * call records are labelled Today and Yesterday by the phone's own day. The last test changes the
 * default time zone, so restoreZone puts back the zone captured when the test instance was made.
 */
package com.syvaria.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import com.syvaria.common.util.TimeUtil;
import com.syvaria.contact.biz.CallBiz;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.ui.AttachPhotoActivityTest.ContactsProvider;
import com.syvaria.family.R;
import com.syvaria.mms.ui.MmsConversationActivity;
import com.syvaria.phone.ui.PhoneListActivityTest;
import com.syvaria.phone.ui.PhoneListActivityTest.CallLogProvider;
import com.syvaria.testing.Await;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {
    /**
     * One hour in milliseconds, 3,600,000; the long literal makes the product a long.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    /**
     * JUnit makes a new instance for each test, so this holds the default zone as it was before
     * that test ran.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /** What the home screen's contact tile sends (ScreenContactIco). */
    private static ContactActivity openFromTile(long id, String number) {
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class)
                .putExtra("extra_contact_id", id).putExtra("extra_phone_number", number)
                .putExtra("extra_from_home", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(ContactActivity.class, tile).setup().get();
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theContactTileShowsTheContactsNameAndNumber() throws InterruptedException {
        PhoneListActivityTest.contact(7, "Mum", "13800138000");
        PhoneListActivityTest.storesLoad(() -> ContactBiz.getInstance().findContactByContactId(7) != null);

        ContactActivity activity = openFromTile(7, "13800138000");

        assertEquals("Mum", ((TextView) activity.findViewById(R.id.text_top_contact)).getText().toString());
        ListView numbers = (ListView) activity.findViewById(R.id.listview_top_contact_phone);
        // The contact has one number, so the numbers list has exactly one row.
        assertEquals(1, numbers.getAdapter().getCount());
        assertEquals("13800138000", text(numbers.getAdapter().getView(0, null, numbers), R.id.text_contact_phone));
    }

    @Test
    public void aMessageToAContactWithTwoNumbersGoesToTheChosenOne() throws InterruptedException {
        ContactsProvider contacts = PhoneListActivityTest.contact(8, "Dad", "13900139000");
        // A second Phone row for raw contact 8 goes straight into the provider; its insert fires
        // the contacts change, and the wait below holds until the contact shows both numbers.
        ContentValues second = new ContentValues();
        second.put("raw_contact_id", 8);
        second.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        second.put("data1", "02088886666");
        contacts.insert(ContactsContract.Data.CONTENT_URI, second);
        PhoneListActivityTest.storesLoad(() -> ContactBiz.getInstance().findContactByContactId(8) != null
                && ContactBiz.getInstance().findContactByContactId(8).phoneList.size() == 2);

        ContactActivity activity = openFromTile(8, "13900139000");
        // With two numbers the send-SMS button opens a chooser dialog with one row for each
        // number.
        activity.findViewById(R.id.layout_send_sms).performClick();

        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_menu);
        assertEquals(2, choices.getAdapter().getCount());
        // Row 1 is the number added second; clicking it starts the conversation with that number
        // and contact id 8.
        android.view.View row = choices.getAdapter().getView(1, null, choices);
        assertEquals("02088886666", text(row, R.id.text_contact_phone));
        row.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MmsConversationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("02088886666", started.getStringExtra("extra_contact_phone_number"));
        assertEquals(8L, started.getLongExtra("extra_contact_id", 0));
    }

    // The zone puts the phone's clock at noon or one, so its day and the UTC day differ for a call at 00:30 today
    // (east of UTC) or at 23:30 yesterday (west of it).
    @Test
    public void callRecordsAreLabelledByThePhonesDay() throws InterruptedException {
        // Epoch milliseconds count UTC time, so the division and modulo give the current UTC hour
        // and hours is the offset that makes local time 12:xx. Example: at 15:10 UTC, hours is -3,
        // the zone is UTC-3 and local time 12:10. At 12:xx UTC the offset would be 0 and the days
        // would match, so 1 is used and local time is 13:xx. Offsets run from -11 to +12 hours,
        // never 0.
        int hours = 12 - (int) (TimeUtil.getCurTimeInMillis() / HOUR % 24);
        TimeZone.setDefault(new SimpleTimeZone((hours == 0 ? 1 : hours) * (int) HOUR, "Test"));
        // Calendar.getInstance reads the zone just set, so this is 00:30 of the phone's today;
        // seconds and milliseconds keep their current values.
        Calendar halfPastMidnight = Calendar.getInstance();
        halfPastMidnight.set(Calendar.HOUR_OF_DAY, 0);
        halfPastMidnight.set(Calendar.MINUTE, 30);
        PhoneListActivityTest.contact(7, "Mum", "13800138000");
        // Registers the call-log provider under CallLog.AUTHORITY so the app's call queries reach
        // it.
        CallLogProvider calls = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        calls.call("13800138000", CallLog.Calls.INCOMING_TYPE, halfPastMidnight.getTimeInMillis(), true);
        // One hour earlier is 23:30 of the phone's yesterday.
        calls.call("13800138000", CallLog.Calls.INCOMING_TYPE, halfPastMidnight.getTimeInMillis() - HOUR, true);
        PhoneListActivityTest.storesLoad(() -> CallBiz.getInstance().getAllCallInfo() != null
                && CallBiz.getInstance().getAllCallInfo().size() == 2 && ContactBiz.getInstance().findContactByContactId(7) != null);

        // What a row of the call log sends (PhoneListAdapter).
        Intent fromLog = new Intent(RuntimeEnvironment.getApplication(), ContactActivity.class)
                .putExtra("extra_contact_id", 7L).putExtra("extra_phone_number", "13800138000")
                .putExtra("extra_mutual_number", "13800138000").putExtra("extra_call_id", 1L);
        ContactActivity activity = Robolectric.buildActivity(ContactActivity.class, fromLog).setup().get();

        // Searching from the root view covers the whole window, including the pages of the view
        // pager.
        ListView records = (ListView) activity.findViewById(R.id.viewpager).getRootView()
                .findViewById(R.id.listview_contact_call_record);
        // The title row, then both calls, newest first.
        Await.onMainLooper(() -> records.getAdapter().getCount() == 3);
        String today = text(records.getAdapter().getView(1, null, records), R.id.text_call_record_data);
        String yesterday = text(records.getAdapter().getView(2, null, records), R.id.text_call_record_data);
        // Each assertion passes the row's text as its message, so a failure shows the label
        // actually produced.
        assertTrue(today, today.startsWith("Today "));
        assertTrue(yesterday, yesterday.startsWith("Yesterday "));
    }
}
