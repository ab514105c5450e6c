/*
 * Robolectric tests for the contact pickers. twoContacts seeds Mum and Dad and waits until
 * ContactBiz sees them, and tap clicks a list row once the list shows that name. The tests cover a
 * multi-pick returning a name-to-number map, the SMS recipient picker merging the numbers it was
 * given with those picked and asking which number when a contact has two, and a single pick
 * answering with the contact's lookup URI.
 */
package com.syvaria.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.ui.AttachPhotoActivityTest.ContactsProvider;
import com.syvaria.family.R;
import com.syvaria.phone.ui.PhoneListActivityTest;
import com.syvaria.testing.Await;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactSelectionActivityTest {

    /** Mum and Dad; Dad with a second number when asked. */
    private static void twoContacts(boolean dadsOffice) throws InterruptedException {
        // The inner call makes a provider holding Mum; the outer call adds Dad to that same
        // provider.
        AttachPhotoActivityTest.ContactsProvider contacts =
                PhoneListActivityTest.contact(PhoneListActivityTest.contact(7, "Mum", "13800138000"), 8, "Dad", "13900139000");
        if (dadsOffice) {
            // Called again for contact 8 with another number; the wait below then expects Dad to
            // have two numbers.
            PhoneListActivityTest.contact(contacts, 8, "Dad", "02088886666");
        }
        PhoneListActivityTest.storesLoad(() -> ContactBiz.getInstance().findContactByContactId(7) != null
                && ContactBiz.getInstance().findContactByContactId(8) != null
                && ContactBiz.getInstance().findContactByContactId(8).phoneList.size() == (dadsOffice ? 2 : 1));
    }

    /** Taps the list row that shows the name, once the list has loaded it. */
    static void tap(Activity activity, String name) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(R.id.contact_list_view).findViewById(R.id.listview);
        // A one-element array lets the lambda hand the found row out, since a captured local must
        // be effectively final.
        View[] row = new View[1];
        // Each check rebuilds every row with getView and scans for the name; rows without a name
        // view, such as headers, are skipped by the null test.
        Await.onMainLooper(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View view = list.getAdapter().getView(i, null, list);
                TextView text = (TextView) view.findViewById(R.id.text_contact_name);
                if (text != null && name.equals(text.getText().toString())) {
                    row[0] = view;
                    return true;
                }
            }
            return false;
        });
        row[0].performClick();
    }

    @Test
    public void aMultiPickReturnsTheChosenContactsNumbers() throws InterruptedException {
        twoContacts(false);
        Intent pick = new Intent("com.android.contacts.action.MULTI_PICK");
        // Resolving the action through the package manager checks that the manifest routes
        // MULTI_PICK to ContactSelectionActivity; the intent is then pointed at the resolved
        // class.
        ResolveInfo picker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, 0);
        assertEquals(ContactSelectionActivity.class.getName(), picker.activityInfo.name);
        pick.setClassName(picker.activityInfo.packageName, picker.activityInfo.name);
        ContactSelectionActivity activity = Robolectric.buildActivity(ContactSelectionActivity.class, pick).setup().get();

        tap(activity, "Mum");
        tap(activity, "Dad");
        activity.findViewById(R.id.layout_btn_ok).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is a HashMap keyed by contact name, each value the picked number.
        HashMap<?, ?> result = (HashMap<?, ?>) shadowOf(activity).getResultIntent().getSerializableExtra("result");
        assertEquals("13800138000", result.get("Mum"));
        assertEquals("13900139000", result.get("Dad"));
    }

    @Test
    public void theSmsRecipientPickerReturnsTheChosenNumbersWithTheGivenOnes() throws InterruptedException {
        twoContacts(true);
        // 10086 is already a recipient when the picker opens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MmsContactSelectionActivity.class)
                .putExtra("extra_selected_phone_list", new String[] {"10086"});
        MmsContactSelectionActivity activity = Robolectric.buildActivity(MmsContactSelectionActivity.class, intent).setup().get();

        tap(activity, "Dad");
        // Dad has two numbers: the chooser lists them and the office one is picked.
        ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_menu);
        assertEquals(2, numbers.getAdapter().getCount());
        // Row 1 is Dad's office number.
        View office = numbers.getAdapter().getView(1, null, numbers);
        assertEquals("02088886666", ((TextView) office.findViewById(R.id.text_contact_phone)).getText().toString());
        office.performClick();
        activity.findViewById(R.id.layout_btn_sel_ok).performClick();

        assertTrue(activity.isFinishing());
        // Compared as sets, since order is not checked: the given number plus the office one,
        // without Dad's mobile.
        assertEquals(new HashSet<>(Arrays.asList("10086", "02088886666")),
                new HashSet<>(shadowOf(activity).getResultIntent().getStringArrayListExtra("extra_selected_phone_number")));
    }

    @Test
    public void aPickedContactComesBackAsItsContactsOwnUri() throws InterruptedException {
        // Mum is raw contact 2 of contact 102.
        ContactsProvider contacts = PhoneListActivityTest.contact(2, "Mum", "13800138000");
        // Overrides the contact_id the trigger set to the raw id; only Mum is in the table, so the
        // unfiltered update touches just her row.
        contacts.mDb.execSQL("update raw_contacts set contact_id = 102");
        // This row supplies the lookup key mum that the expected URI is built from.
        contacts.mDb.execSQL("insert into contacts (_id, lookup) values (102, 'mum')");
        PhoneListActivityTest.storesLoad(() -> ContactBiz.getInstance().findContactByContactId(2) != null);
        Intent pick = new Intent(Intent.ACTION_PICK).setType(ContactsContract.Contacts.CONTENT_TYPE);
        ResolveInfo picker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, 0);
        pick.setClassName(picker.activityInfo.packageName, picker.activityInfo.name);
        ContactSelectionActivity activity = Robolectric.buildActivity(ContactSelectionActivity.class, pick).setup().get();

        tap(activity, "Mum");

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The URI carries contact 102 and key mum, not raw contact 2.
        assertEquals(ContactsContract.Contacts.getLookupUri(102, "mum"), shadowOf(activity).getResultIntent().getData());
    }
}
