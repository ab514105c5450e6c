package com.syvaria.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListView;
import android.widget.TextView;

import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.ui.AttachPhotoActivityTest.ContactsProvider;
import com.syvaria.family.R;
import com.syvaria.mms.ui.MmsConversationActivity;
import com.syvaria.phone.ui.PhoneListActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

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
        assertEquals(1, numbers.getAdapter().getCount());
        assertEquals("13800138000", text(numbers.getAdapter().getView(0, null, numbers), R.id.text_contact_phone));
    }

    @Test
    public void aMessageToAContactWithTwoNumbersGoesToTheChosenOne() throws InterruptedException {
        ContactsProvider contacts = PhoneListActivityTest.contact(8, "Dad", "13900139000");
        ContentValues second = new ContentValues();
        second.put("raw_contact_id", 8);
        second.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        second.put("data1", "02088886666");
        contacts.insert(ContactsContract.Data.CONTENT_URI, second);
        PhoneListActivityTest.storesLoad(() -> ContactBiz.getInstance().findContactByContactId(8) != null
                && ContactBiz.getInstance().findContactByContactId(8).phoneList.size() == 2);

        ContactActivity activity = openFromTile(8, "13900139000");
        activity.findViewById(R.id.layout_send_sms).performClick();

        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_menu);
        assertEquals(2, choices.getAdapter().getCount());
        android.view.View row = choices.getAdapter().getView(1, null, choices);
        assertEquals("02088886666", text(row, R.id.text_contact_phone));
        row.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MmsConversationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("02088886666", started.getStringExtra("extra_contact_phone_number"));
        assertEquals(8L, started.getLongExtra("extra_contact_id", 0));
    }
}
