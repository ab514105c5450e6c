/*
 * Checks that the conversation screen's call button lets the user pick a SIM and then calls on the
 * picked one. The shadow telephony manager is set up with two modems whose SIMs are both ready,
 * and the platform manager's static field is cleared by reflection. The activity is opened with a
 * contact number, the top-bar call button is clicked, and the list in the dialog that opens is
 * read. Clicking its second row must start a call intent for that number on slot 1 and close the
 * dialog.
 */
package com.syvaria.phone.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.syvaria.common.platform.Plaforms;
import com.syvaria.family.R;
import com.syvaria.mms.ui.MmsConversationActivity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class ChooseSimCardForCallDialogTest {

    /** A phone with two ready SIM cards; the platform manager, which keeps what it found, is made anew. */
    public void twoReadySims() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setPhoneCount(2);
        phone.setActiveModemCount(2);
        phone.setSimState(0, TelephonyManager.SIM_STATE_READY);
        phone.setSimState(1, TelephonyManager.SIM_STATE_READY);
        // Clearing the field after the shadow is set means the next lookup builds the platform
        // manager from the two-SIM state.
        forgetSims();
    }

    /** Later tests start with a plain phone again. */
    @After
    public void forgetSims() throws Exception {
        Field manager = Plaforms.class.getDeclaredField("sDefaultPlatformManager");
        manager.setAccessible(true);
        // The null receiver works because the field is static.
        manager.set(null, null);
    }

    @Test
    public void theConversationsCallButtonCallsOnTheChosenSim() throws Exception {
        twoReadySims();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MmsConversationActivity.class)
                .putExtra("extra_contact_phone_number", "10086");
        MmsConversationActivity activity = Robolectric.buildActivity(MmsConversationActivity.class, open).setup().get();
        // Anything launched during setup is dropped, so the intent read after the click is the
        // call.
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.image_topbar_call).performClick();
        // The latest dialog is the one that the call button's click opened.
        ListView sims = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_menu);
        assertEquals(2, sims.getAdapter().getCount());
        assertEquals(activity.getString(R.string.text_call), ((android.widget.TextView) sims.getAdapter()
                .getView(1, null, sims).findViewById(R.id.text_call)).getText().toString());
        // A freshly built row for position 1 is clicked directly, so the pick goes through a
        // listener set on the row itself and not through the list's item click.
        sims.getAdapter().getView(1, null, sims).performClick();

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        // Slot 1 matches row position 1, counted from zero; the default of -1 makes a missing
        // extra fail.
        assertEquals(1, call.getIntExtra("com.android.phone.extra.slot", -1));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
