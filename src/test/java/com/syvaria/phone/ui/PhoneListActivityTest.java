/*
 * Tests the call log screen and CallBiz's call records against in-memory providers, and holds
 * fixtures that other tests reuse. CallLogProvider stands in for the platform call log with one
 * calls table. contact writes a raw contact and its phone row into the contacts provider from
 * AttachPhotoActivityTest. storesLoad signals a call-log change and runs the app's call and
 * contact loader threads until a given condition holds. Tests seed the providers, call storesLoad,
 * and only then build screens.
 */
package com.syvaria.phone.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvaria.common.AppEnv;
import com.syvaria.contact.biz.CallBiz;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.CallInfo;
import com.syvaria.contact.biz.model.FreeCallInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.ui.AttachPhotoActivityTest.ContactsProvider;
import com.syvaria.contact.ui.ContactActivity;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;
import com.syvaria.home.launcher.BoxActivity;
import com.syvaria.testing.Await;
import com.syvaria.testing.TableProvider;
import com.syvaria.testing.WorkLoopers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhoneListActivityTest {

    /** The platform's call log ("content://call_log/calls"), one table. */
    public static class CallLogProvider extends TableProvider {
        @Override
        public boolean onCreate() {
            // An in-memory database, so each provider that is set up starts with an empty calls
            // table.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("create table calls (_id integer primary key, number text, type integer, date integer,"
                    + " duration integer, new integer)");
            return true;
        }

        /**
         * Every call lasts 30 s. A seen call is stored with new = 0 and an unseen one with new =
         * 1, the platform's flag for a call not yet looked at.
         */
        public void call(String number, int type, long date, boolean seen) {
            ContentValues v = new ContentValues();
            v.put("number", number);
            v.put("type", type);
            v.put("date", date);
            v.put("duration", 30);
            v.put("new", seen ? 0 : 1);
            insert(CallLog.Calls.CONTENT_URI, v);
        }

        /**
         * Counts directly on the database, with no provider query. A null where counts every row,
         * and try-with-resources closes the cursor.
         */
        public int count(String where) {
            try (Cursor c = mDb.query("calls", new String[] {"_id"}, where, null, null, null, null)) {
                return c.getCount();
            }
        }
    }

    /** The platform's contacts store, holding one contact with the given number. */
    public static ContactsProvider contact(long id, String name, String number) {
        // Sets up a new contacts provider and adds the contact to it. The two-argument form adds a
        // contact to a provider that is already set up.
        return contact(Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY), id, name, number);
    }

    /** Adds a contact with the given number to the contacts store. */
    public static ContactsProvider contact(ContactsProvider contacts, long id, String name, String number) {
        ContentValues row = new ContentValues();
        // _id and contact_id share the id, so tests can look the contact up by that id through
        // findContactByContactId.
        row.put("_id", id);
        row.put("contact_id", id);
        row.put("display_name", name);
        row.put("display_name_source", 40);
        // The raw contact goes straight into the database, while the phone row goes through the
        // provider's insert on the Data uri.
        contacts.mDb.insert("raw_contacts", null, row);
        ContentValues phone = new ContentValues();
        phone.put("raw_contact_id", id);
        // The number is stored in data1 under the phone mimetype, as in the platform's data table.
        phone.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        phone.put("data1", number);
        contacts.insert(ContactsContract.Data.CONTENT_URI, phone);
        return contacts;
    }

    /** Lets the stores read the providers again on their own threads: they wait 600 ms of the clock for more changes. */
    public static void storesLoad(java.util.function.BooleanSupplier loaded) throws InterruptedException {
        // Only the call-log uri is notified. The wait then runs both the call and the contact
        // loader threads until loaded returns true.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        WorkLoopers.until(loaded, "call db 2 thread", "contact db 2 thread");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theBoxOpensTheCallLogWhichShowsCallersAndDeletesAGroup() throws InterruptedException {
        contact(7, "Mum", "13800138000");
        CallLogProvider calls = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // Mum's missed call is the newer one (2000) and is not yet seen; the incoming call from
        // 10086 is older and already seen.
        calls.call("13800138000", CallLog.Calls.MISSED_TYPE, 2000L, false);
        calls.call("10086", CallLog.Calls.INCOMING_TYPE, 1000L, true);
        // Waits for both calls in CallBiz and for the contact in ContactBiz, so rows can show the
        // caller's name.
        storesLoad(() -> CallBiz.getInstance().getAllCallInfo() != null && CallBiz.getInstance().getAllCallInfo().size() == 2
                && ContactBiz.getInstance().findContactByContactId(7) != null);

        BoxActivity box = Robolectric.buildActivity(BoxActivity.class).setup().get();
        ListView apps = ((SyvariaListView) box.findViewById(R.id.listview_app_list)).getListView();
        Await.onMainLooper(() -> apps.getAdapter().getCount() > 0);
        // Finds the box entry titled Calls and clicks it, skipping rows that have no app-name
        // view.
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            View row = apps.getAdapter().getView(i, null, apps);
            TextView name = (TextView) row.findViewById(R.id.text_app_name);
            if (name != null && "Calls".equals(name.getText().toString())) {
                row.performClick();
            }
        }
        Intent open = shadowOf(box).getNextStartedActivity();
        assertEquals(PhoneListActivity.class.getName(), open.getComponent().getClassName());

        PhoneListActivity activity = Robolectric.buildActivity(PhoneListActivity.class, open).setup().get();
        ListView list = ((SyvariaListView) activity.findViewById(R.id.listview_contact_call_record)).getListView();
        // One row per number: Mum comes first with the newer call and one unseen call, and the
        // stranger is shown by number.
        Await.onMainLooper(() -> list.getAdapter().getCount() == 2);
        View mum = list.getAdapter().getView(0, null, list);
        View stranger = list.getAdapter().getView(1, null, list);
        assertEquals("Mum", text(mum, R.id.text_record_name));
        assertEquals(View.VISIBLE, mum.findViewById(R.id.layout_unread).getVisibility());
        assertEquals("1", text(mum, R.id.text_unread_count));
        assertEquals("10086", text(stranger, R.id.text_record_name));
        assertEquals(View.GONE, stranger.findViewById(R.id.layout_unread).getVisibility());
        // Opening the log marks the missed call as seen.
        Await.onMainLooper(() -> calls.count("new = 1") == 0);

        activity.findViewById(R.id.image_topbar_menu).performClick();
        ListView entries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_menu);
        // The first menu entry brings up the delete bar and hides the bottom bar.
        entries.getAdapter().getView(0, null, entries).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_delete_conv).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_phone_list_bottombar).getVisibility());
        // Selects row 1, the 10086 group, then confirms the delete.
        list.getAdapter().getView(1, null, list).performClick();
        activity.findViewById(R.id.layout_delete_conv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        // Deleting the group leaves only Mum's call in the table.
        Await.onMainLooper(() -> calls.count(null) == 1);
        assertEquals(1, calls.count("number = '13800138000'"));
        WorkLoopers.drain(AppEnv.coreExecutor);
        // Draining the core executor and then 1100 ms of main-looper time let the delete bar close
        // and the success toast show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_delete_conv).getVisibility());
        assertEquals(activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
    }

    // A free call reads with one duration, in seconds, in the whole call list and in its caller's calls.
    @Test
    public void aFreeCallHasOneDurationInBothCallLists() {
        // The duration is given in milliseconds, and 65000 ms is read back as 65 s from both
        // lists.
        FreeCallInfo free = new FreeCallInfo();
        free.phoneNumberEx = PhoneNumberEx.valueOf("13800138000");
        free.duration = 65000;
        CallBiz.getInstance().insertFreeCall(free);

        for (List<CallInfo> calls : Arrays.asList(CallBiz.getInstance().getAllCallInfo(),
                CallBiz.getInstance().getCallInfoByNumber(free.phoneNumberEx))) {
            // The new free call is expected as the last entry in each list.
            CallInfo read = calls.get(calls.size() - 1);
            assertEquals(CallInfo.CallType.FreeCall, read.callType);
            assertEquals(65, read.duration);
        }
    }

    @Test
    public void aRowOpensTheCallersContactWithItsCalls() throws InterruptedException {
        contact(7, "Mum", "13800138000");
        CallLogProvider calls = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // Two calls from the same number, both seen, so the log groups them under Mum.
        calls.call("13800138000", CallLog.Calls.MISSED_TYPE, 2000L, true);
        calls.call("13800138000", CallLog.Calls.OUTGOING_TYPE, 1000L, true);
        storesLoad(() -> CallBiz.getInstance().getAllCallInfo() != null && CallBiz.getInstance().getAllCallInfo().size() == 2
                && ContactBiz.getInstance().findContactByContactId(7) != null);
        PhoneListActivity log = Robolectric.buildActivity(PhoneListActivity.class).setup().get();
        ListView list = ((SyvariaListView) log.findViewById(R.id.listview_contact_call_record)).getListView();
        Await.onMainLooper(() -> list.getAdapter().getCount() > 0);

        list.getAdapter().getView(0, null, list).performClick();
        Intent open = shadowOf(log).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), open.getComponent().getClassName());
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, open).setup().get();

        assertEquals("Mum", text(contact.getWindow().getDecorView(), R.id.text_top_contact));
        // The call list sits in a page of the view pager, so it is looked up from the root view.
        ListView records = (ListView) contact.findViewById(R.id.viewpager).getRootView()
                .findViewById(R.id.listview_contact_call_record);
        // The title row, then both calls, newest first.
        Await.onMainLooper(() -> records.getAdapter().getCount() == 3);
        // Row 1 is the newest call, the missed one, and its time text is the
        // contact_call_miss_duration string.
        assertEquals(contact.getString(R.string.contact_call_miss_duration),
                text(records.getAdapter().getView(1, null, records), R.id.text_call_time));
    }
}
