package com.syvaria.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvaria.common.AppEnv;
import com.syvaria.contact.biz.XmsBiz;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;
import com.syvaria.testing.Await;
import com.syvaria.testing.TableProvider;
import com.syvaria.testing.WorkLoopers;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MmsListActivityTest {

    /** The platform's SMS store ("content://sms"), one table. */
    public static class SmsProvider extends TableProvider {
        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) gives an in-memory database, so each provider that is
            // set up starts with an empty table.
            mDb = SQLiteDatabase.create(null);
            // sms below fills only type, address, date, read, status, locked, error_code and body;
            // seen, subject, block_type and thread_id stay null.
            mDb.execSQL("create table sms (_id integer primary key, type integer, address text, date integer,"
                    + " read integer, status integer, locked integer, error_code integer, body text, seen integer,"
                    + " subject text, block_type integer, thread_id integer)");
            return true;
        }

        @Override
        protected String table(Uri uri) {
            // Every uri this provider is asked about resolves to the one sms table.
            return "sms";
        }
    }

    /**
     * Adds one message that is unlocked, has error_code 0 and has status -1. The conversation test
     * later waits for status 0 as its mark of a sent message.
     */
    public static void sms(SmsProvider store, int type, String address, long date, boolean read, String body) {
        ContentValues v = new ContentValues();
        v.put("type", type);
        v.put("address", address);
        v.put("date", date);
        v.put("read", read ? 1 : 0);
        v.put("status", -1);
        v.put("locked", 0);
        v.put("error_code", 0);
        v.put("body", body);
        store.insert(Uri.parse("content://sms"), v);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Two messages with 10086 (the older one unread) and a newer one from 10010, loaded by the store. */
    static SmsProvider seed() throws InterruptedException {
        SmsProvider store = Robolectric.setupContentProvider(SmsProvider.class, "sms");
        // Dates of 1000, 2000 and 3000 ms order the rows: 10010's message is the newest, and of
        // 10086's two messages only the received one at 1000 is unread.
        sms(store, 1, "10086", 1000L, false, "your bill");
        sms(store, 2, "10086", 2000L, true, "ok");
        sms(store, 1, "10010", 3000L, true, "hello");
        // The store reads the provider again on its own thread when told of a change; it waits 600 ms
        // of the clock for more changes first.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://mms-sms"), null);
        WorkLoopers.settle(2, Duration.ofMillis(600), "sms db 2 thread");
        // Three rows went in, so XmsBiz must hold three messages before any screen is built.
        assertEquals(3, XmsBiz.getInstance().getAllXms().size());
        return store;
    }

    private static ListView loaded(MmsListActivity activity, int rows) throws InterruptedException {
        // The adapter is read from the plain ListView inside the SyvariaListView.
        ListView list = ((SyvariaListView) activity.findViewById(R.id.listview_mms_list)).getListView();
        Await.onMainLooper(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    @Test
    public void listsOneRowPerConversationNewestFirstAndOpensIt() throws InterruptedException {
        seed();
        MmsListActivity activity = Robolectric.buildActivity(MmsListActivity.class).setup().get();
        // Three messages from two numbers give two conversation rows.
        ListView list = loaded(activity, 2);

        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        // 10010 comes first because its message (date 3000) is newer than both of 10086's. Its
        // only message was read, so its unread badge is gone.
        assertEquals("10010", text(first, R.id.text_contact_name));
        assertEquals(View.GONE, first.findViewById(R.id.layout_unread).getVisibility());
        assertEquals("10086", text(second, R.id.text_contact_name));
        // The 10086 row shows its newest message, "ok" at 2000, and counts one unread message, the
        // one at 1000.
        assertEquals("ok", text(second, R.id.text_sms_content));
        assertEquals("1", text(second, R.id.text_unread_count));
        assertEquals(View.VISIBLE, second.findViewById(R.id.layout_unread).getVisibility());

        // Clears the activities started during setup, so the next started activity is the one this
        // click opens.
        shadowOf(activity).clearNextStartedActivities();
        second.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MmsConversationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("10086", started.getStringExtra("extra_contact_phone_number"));
    }

    @Test
    public void deletingASelectedConversationDeletesAllItsMessages() throws InterruptedException {
        SmsProvider store = seed();
        MmsListActivity activity = Robolectric.buildActivity(MmsListActivity.class).setup().get();
        ListView list = loaded(activity, 2);

        // The first entry of the top-bar menu puts the list into selection. The second row, 10086,
        // is then selected and the delete is confirmed in the dialog.
        activity.findViewById(R.id.image_topbar_menu).performClick();
        ListView entries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_menu);
        entries.getAdapter().getView(0, null, entries).performClick();
        list.getAdapter().getView(1, null, list).performClick();
        activity.findViewById(R.id.layout_delete_conv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // A count of one row shows that the list reloaded after the delete.
        loaded(activity, 1);

        // Both 10086 messages are gone from the table, not only the one the row showed.
        Cursor left = store.query(Uri.parse("content://sms"), new String[] {"address"}, null, null, null);
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("10010", left.getString(0));
        // A second after the delete, which the work threads end, the screen leaves edit mode.
        WorkLoopers.drain(AppEnv.coreExecutor);
        // 1100 ms of main-looper time covers the one second after the delete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_delete_conv).getVisibility());
    }

    @Test
    public void theConversationShowsTheNumbersMessagesOldestFirstAndMarksThemRead() throws InterruptedException {
        SmsProvider store = seed();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MmsConversationActivity.class)
                .putExtra("extra_contact_phone_number", "10086");
        MmsConversationActivity activity = Robolectric.buildActivity(MmsConversationActivity.class, open).setup().get();
        ListView list = ((SyvariaListView) activity.findViewById(R.id.listview_mms_conversation_list)).getListView();
        // The two messages and the row that offers to save the number as a contact.
        Await.onMainLooper(() -> list.getAdapter().getCount() == 3);

        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        // The received message (type 1) uses the other side's layout and the sent one (type 2)
        // uses the own side's. The first is at 1000, so the oldest message comes first.
        assertEquals(View.VISIBLE, first.findViewById(R.id.layout_other).getVisibility());
        assertEquals("your bill", text(first, R.id.text_other_sms_content));
        assertEquals(View.VISIBLE, second.findViewById(R.id.layout_self).getVisibility());
        assertEquals("ok", text(second, R.id.text_self_sms_content));
        // Marking 10086's unread message read may land after the list appears, so the test polls
        // the table until no unread row is left.
        Await.onMainLooper(() -> {
            Cursor unread = store.query(Uri.parse("content://sms"), new String[] {"_id"}, "read = 0", null, null);
            return unread.getCount() == 0;
        });
    }
}
