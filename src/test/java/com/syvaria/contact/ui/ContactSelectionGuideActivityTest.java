/*
 * Robolectric test that the contact guide, opened from the home screen's empty tile, puts a newly
 * made contact on the home screen. The new-contact button starts EditContactActivity for result;
 * the test seeds contact 9 itself, answers with result code 1 and that id, confirms the dialog,
 * then checks that the contact is on the launcher, the launcher is started and the guide finishes.
 */
package com.syvaria.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syvaria.common.util.LauncherUtil;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.family.R;
import com.syvaria.home.launcher.Launcher;
import com.syvaria.phone.ui.PhoneListActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactSelectionGuideActivityTest {

    @Test
    public void aNewContactFromTheEmptyTileGoesOnTheHomeScreen() throws InterruptedException {
        // What the home screen's empty contact tile sends (ScreenContactEmptyIco).
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), ContactSelectionGuideActivity.class)
                .putExtra("extra_from_home", true);
        ContactSelectionGuideActivity guide = Robolectric.buildActivity(ContactSelectionGuideActivity.class, tile).setup().get();

        guide.findViewById(R.id.image_btn_new_contact).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(EditContactActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The editor does not run here, so contact 9 is seeded directly and loaded before its id
        // is returned.
        PhoneListActivityTest.contact(9, "Grandma", "13600136000");
        PhoneListActivityTest.storesLoad(() -> ContactBiz.getInstance().findContactByContactId(9) != null);
        // Result code 1 with the id is the answer the guide gets; the confirm dialog clicked next
        // follows it.
        shadowOf(guide).receiveResult(edit.intent, 1, new Intent().putExtra("extra_contact_id", 9L));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        assertTrue(LauncherUtil.isContactInLauncher(guide, 9));
        assertEquals(Launcher.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
