/*
 * Robolectric tests for ContactListActivity. The first puts the list into delete mode through the
 * top-bar menu, selects the one contact and confirms, then checks that ContactBiz no longer has
 * it, the success toast shows and the new-contact bar is back. The second opens the list from the
 * home screen with a contact already placed there and checks that confirming the removal prompt
 * takes it off the launcher.
 */
package com.syvaria.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.syvaria.common.AppEnv;
import com.syvaria.common.util.LauncherUtil;
import com.syvaria.contact.biz.ContactBiz;
import com.syvaria.contact.ui.widget.SyvariaListView;
import com.syvaria.family.R;
import com.syvaria.phone.ui.PhoneListActivityTest;
import com.syvaria.testing.Await;
import com.syvaria.testing.WorkLoopers;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

    @Test
    public void deletingAChosenContactSaysDeleted() throws InterruptedException {
        PhoneListActivityTest.contact(7, "Mum", "13800138000");
        PhoneListActivityTest.storesLoad(() -> ContactBiz.getInstance().findContactByContactId(7) != null);
        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        // The ListView sits inside SyvariaListView and is reached through getListView.
        ListView list = ((SyvariaListView) activity.findViewById(R.id.listview_contact_list)).getListView();
        // The list's header row, then the contact.
        Await.onMainLooper(() -> list.getAdapter().getCount() == 2);

        activity.findViewById(R.id.image_topbar_menu).performClick();
        ListView entries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_menu);
        // The first menu entry switches to delete mode, hiding the new-contact bar and showing the
        // delete bar.
        entries.getAdapter().getView(0, null, entries).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_new_contact).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_delete_conv).getVisibility());
        // Row 1 is the contact, row 0 the header; clicking it selects the contact for deletion.
        list.getAdapter().getView(1, null, list).performClick();
        activity.findViewById(R.id.layout_delete_conv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        // The test waits for ContactBiz to drop contact 7, runs work queued on
        // AppEnv.coreExecutor, then moves the main looper clock on by 1100 ms so delayed
        // main-thread work due in that time runs before the toast and bar are checked.
        Await.onMainLooper(() -> ContactBiz.getInstance().findContactByContactId(7) == null);
        WorkLoopers.drain(AppEnv.coreExecutor);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_new_contact).getVisibility());
    }

    // Opened from the home screen, a contact that is already on it comes off when the prompt is confirmed.
    @Test
    public void confirmingTheRemovePromptTakesTheContactOffTheHomeScreen() throws InterruptedException {
        PhoneListActivityTest.contact(7, "Mum", "13800138000");
        PhoneListActivityTest.storesLoad(() -> ContactBiz.getInstance().findContactByContactId(7) != null);
        Context app = RuntimeEnvironment.getApplication();
        // Placing the contact on the launcher first, and asserting that it worked, gives the
        // removal something to remove.
        assertEquals(LauncherUtil.RESULT_SUCCEED,
                LauncherUtil.insertContactToLauncher(app, ContactBiz.getInstance().findContactByContactId(7)));
        Intent fromHome = new Intent(app, ContactListActivity.class).putExtra("extra_from_home", true);
        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class, fromHome).setup().get();

        // The result goes straight to onActivityResult, request and result code both 1, naming
        // contact 7, the one already on the home screen; the confirm dialog clicked next comes
        // from this.
        activity.onActivityResult(1, 1, new Intent().putExtra("extra_contact_id", 7L));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(LauncherUtil.isContactInLauncher(app, 7));
        assertEquals(activity.getString(R.string.contact_remove_from_screen_succeed), ShadowToast.getTextOfLatestToast());
    }
}
