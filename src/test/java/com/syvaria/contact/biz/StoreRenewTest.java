/*
 * Checks that the contact, call, SMS and MMS stores drop rows that are deleted directly in a fake
 * provider once a change notice arrives, including rows beyond their first window. Each test fills
 * a provider with 150 rows and sends a change notice on the store's URI. It then waits, advancing
 * the store's named worker threads, until the store holds every id. After that it deletes rows in
 * the provider, sends a second notice, and waits for the smaller set. The fake providers and their
 * row helpers come from other test classes.
 */
package com.syvaria.contact.biz;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.syvaria.contact.biz.model.BaseXmsInfo;
import com.syvaria.contact.biz.model.CallInfo;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.ui.AttachPhotoActivityTest.ContactsProvider;
import com.syvaria.mms.ui.MmsContentActivityTest.MmsProvider;
import com.syvaria.mms.ui.MmsListActivityTest;
import com.syvaria.mms.ui.MmsListActivityTest.SmsProvider;
import com.syvaria.phone.ui.PhoneListActivityTest;
import com.syvaria.phone.ui.PhoneListActivityTest.CallLogProvider;
import com.syvaria.testing.WorkLoopers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongConsumer;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The contact, call, SMS and MMS stores follow rows that another app deletes, past the first window of 100 they renew. */
@RunWith(RobolectricTestRunner.class)
public class StoreRenewTest {

    /**
     * There are more rows than the first window of 100, so some rows are reached only after that
     * window.
     */
    private static final int ROWS = 150;
    /**
     * Change notices for both the SMS and the MMS stores go to this combined URI.
     */
    private static final Uri XMS_CHANGED = Uri.parse("content://mms-sms");

    /** The ids that the store holds. */
    private static <T> Set<Long> ids(List<T> items, ToLongFunction<T> id) {
        // Collecting ids into a set makes the comparison ignore order; a duplicated id counts only
        // once.
        Set<Long> ids = new HashSet<Long>();
        // A null list, as before the store first loads, gives an empty set, so the wait simply
        // keeps checking.
        if (items != null) {
            for (T item : items) {
                ids.add(id.applyAsLong(item));
            }
        }
        return ids;
    }

    /**
     * The store loads rows 1 to ROWS; another app then deletes the newest row and row 10 and tells of it. The store
     * ends with every other row.
     */
    private static void dropsRowsDeletedOutside(Uri changed, LongConsumer delete, Supplier<Set<Long>> held,
            String... threads) {
        Set<Long> expected = new HashSet<Long>();
        for (long id = 1; id <= ROWS; id++) {
            expected.add(id);
        }
        // The first notice makes the store load all rows; before that, the wait would see an empty
        // or partial set.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(changed, null);
        // The condition is rechecked while the named store threads are advanced, until the store
        // holds all 150 ids.
        WorkLoopers.until(() -> expected.equals(held.get()), threads);

        // Deleting the newest row and row 10 removes one row at each end of the range.
        delete.accept(ROWS);
        delete.accept(10);
        expected.remove((long) ROWS);
        expected.remove(10L);
        // The deletes touched only the provider, and this second notice is what lets the store see
        // them.
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(changed, null);
        WorkLoopers.until(() -> expected.equals(held.get()), threads);
    }

    @Test
    public void theContactStoreDropsContactsDeletedPastItsFirstWindow() {
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        for (int id = 1; id <= ROWS; id++) {
            // Each contact gets the given id and a distinct number, 13800000000 + id; for example,
            // id 10 gets 13800000010.
            PhoneListActivityTest.contact(contacts, id, "Contact " + id, String.valueOf(13800000000L + id));
        }
        // Contacts are deleted through RawContacts, while the change notice is sent on
        // Contacts.CONTENT_URI.
        dropsRowsDeletedOutside(ContactsContract.Contacts.CONTENT_URI,
                id -> contacts.delete(ContactsContract.RawContacts.CONTENT_URI, "_id = " + id, null),
                () -> ids(ContactBiz.getInstance().getAllContactInfos(), (ContactInfo c) -> c.contactId), "contact db 2 thread");
    }

    @Test
    public void theCallStoreDropsCallsDeletedPastItsFirstWindow() {
        CallLogProvider calls = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        for (int i = 1; i <= ROWS; i++) {
            // Call i gets the time i seconds, so id order matches time order and row 150 is the
            // newest.
            calls.call("10086", CallLog.Calls.INCOMING_TYPE, i * 1000L, true);
        }
        dropsRowsDeletedOutside(CallLog.Calls.CONTENT_URI, id -> calls.delete(CallLog.Calls.CONTENT_URI, "_id = " + id, null),
                () -> ids(CallBiz.getInstance().getAllCallInfo(), (CallInfo c) -> c.callId), "call db 2 thread");
    }

    @Test
    public void theCallStoreDropsTheOldestCallDeletedOutside() {
        // Unlike the helper, this test deletes only row 1, the oldest call.
        CallLogProvider calls = Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Set<Long> expected = new HashSet<Long>();
        for (long id = 1; id <= ROWS; id++) {
            calls.call("10086", CallLog.Calls.INCOMING_TYPE, id * 1000L, true);
            expected.add(id);
        }
        Supplier<Set<Long>> held = () -> ids(CallBiz.getInstance().getAllCallInfo(), (CallInfo c) -> c.callId);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        WorkLoopers.until(() -> expected.equals(held.get()), "call db 2 thread");

        calls.delete(CallLog.Calls.CONTENT_URI, "_id = 1", null);
        expected.remove(1L);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        WorkLoopers.until(() -> expected.equals(held.get()), "call db 2 thread");
    }

    @Test
    public void theSmsStoreDropsMessagesDeletedPastItsFirstWindow() {
        SmsProvider sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");
        for (int i = 1; i <= ROWS; i++) {
            // Message i gets the time i seconds, so row 150 is the newest and row 10 one of the
            // oldest.
            MmsListActivityTest.sms(sms, 1, "10086", i * 1000L, true, "text " + i);
        }
        dropsRowsDeletedOutside(XMS_CHANGED, id -> sms.delete(Uri.parse("content://sms"), "_id = " + id, null),
                () -> ids(XmsBiz.getInstance().getAllXms(), (BaseXmsInfo x) -> x.xmsId), "sms db 2 thread");
    }

    @Test
    public void theMmsStoreDropsMessagesDeletedPastItsFirstWindow() {
        // The SMS authority is registered too but left empty, so the message store finds both
        // providers.
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        MmsProvider mms = Robolectric.setupContentProvider(MmsProvider.class, "mms");
        for (int i = 1; i <= ROWS; i++) {
            ContentValues pdu = new ContentValues();
            pdu.put("msg_box", 1);
            // Each MMS date rises with i, so row 150 is the newest.
            pdu.put("date", 1700000000L + i);
            mms.insert(Uri.parse("content://mms"), pdu);
        }
        // Both the SMS and the MMS store threads are named so that the wait advances both of them.
        dropsRowsDeletedOutside(XMS_CHANGED, id -> mms.delete(Uri.parse("content://mms"), "_id = " + id, null),
                () -> ids(XmsBiz.getInstance().getAllXms(), (BaseXmsInfo x) -> x.xmsId), "sms db 2 thread", "mms db 2 thread");
    }
}
