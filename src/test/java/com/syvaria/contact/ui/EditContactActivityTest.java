/*
 * Robolectric tests for EditContactActivity: a contact created in the editor can be found by its
 * number, and a second editor opened on it deletes it; saving with no name shows a toast and keeps
 * the editor open; and the conversation screen for an unknown number starts the editor with that
 * number filled in.
 */
package com.syvaria.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.biz.model.ContactInfo;
import com.syvaria.contact.biz.model.PhoneNumberEx;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;
import com.syvaria.mms.ui.MmsConversationActivity;
import com.syvaria.phone.ui.PhoneListActivityTest;
import com.syvaria.testing.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditContactActivityTest {

    /**
     * Id 0 opens the editor for a new contact, as the create cases use it; the phone extra is
     * given empty.
     */
    private static EditContactActivity edit(long contactId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditContactActivity.class)
                .putExtra("extra_contact_id", contactId).putExtra("extra_phone_number", "");
        return Robolectric.buildActivity(EditContactActivity.class, intent).setup().get();
    }

    @Test
    public void aSavedContactIsFoundByItsNumberAndADeleteRemovesIt() throws InterruptedException {
        // Registered under ContactsContract.AUTHORITY so the editor's save and delete reach the
        // in-memory tables.
        Robolectric.setupContentProvider(AttachPhotoActivityTest.ContactsProvider.class, ContactsContract.AUTHORITY);
        EditContactActivity create = edit(0);
        ((EditText) create.findViewById(R.id.edittext_contact_name)).setText("Grandpa");
        ((EditText) create.findViewById(R.id.edittext_contact_phone_1)).setText("13700137000");
        create.findViewById(R.id.layout_btn_ok).performClick();

        // Finishing is awaited rather than asserted at once; the result then carries code 1 and
        // the new contact id.
        Await.onMainLooper(create::isFinishing);
        assertEquals(1, shadowOf(create).getResultCode());
        long id = shadowOf(create).getResultIntent().getLongExtra("extra_contact_id", 0);
        // The wait holds until ContactBiz finds the saved contact through this PhoneNumberEx.
        PhoneNumberEx number = PhoneNumberEx.valueOf("13700137000");
        PhoneListActivityTest.storesLoad(() -> ContactBiz.getInstance().findOneContactByPhoneNumber(number) != null);
        ContactInfo saved = ContactBiz.getInstance().findOneContactByPhoneNumber(number);
        assertEquals("Grandpa", saved.contactName);
        assertEquals(id, saved.contactId);

        // Opening the editor on the saved id fills the first number field from the stored contact.
        EditContactActivity change = edit(id);
        assertEquals("13700137000", ((EditText) change.findViewById(R.id.edittext_contact_phone_1)).getText().toString());
        change.findViewById(R.id.layout_delete_contact).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        assertTrue(change.isFinishing());
        // A delete ends with result code 3, against 1 for a save, and ContactBiz no longer finds
        // the id.
        assertEquals(3, shadowOf(change).getResultCode());
        assertNull(ContactBiz.getInstance().findContactByContactId(id));
    }

    @Test
    public void savingWithNoNameAsksForOneAndStays() {
        EditContactActivity create = edit(0);
        create.findViewById(R.id.layout_btn_ok).performClick();

        assertEquals(create.getString(R.string.contact_edit_contact_error_empty_name), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
    }

    @Test
    public void aConversationWithAStrangerOffersToSaveTheNumber() throws InterruptedException {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MmsConversationActivity.class)
                .putExtra("extra_contact_phone_number", "10086");
        MmsConversationActivity conversation = Robolectric.buildActivity(MmsConversationActivity.class, open).setup().get();
        ListView list = ((SyvariaListView) conversation.findViewById(R.id.listview_mms_conversation_list)).getListView();
        // The conversation list for 10086 is expected to hold exactly one row, whose
        // insert-contact button is clicked.
        Await.onMainLooper(() -> list.getAdapter().getCount() == 1);

        list.getAdapter().getView(0, null, list).findViewById(R.id.layout_insert_contact).performClick();

        Intent save = shadowOf(conversation).getNextStartedActivity();
        // The intent the conversation started is passed unchanged to buildActivity, so its extras
        // are what prefill the number.
        EditContactActivity edit = Robolectric.buildActivity(EditContactActivity.class, save).setup().get();
        assertEquals("10086", ((EditText) edit.findViewById(R.id.edittext_contact_phone_1)).getText().toString());
    }
}
