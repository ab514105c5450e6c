/*
 * Checks the platform layer on the plain Robolectric device. It covers the platform and vendor
 * types detected there, the manager chosen for them, and the call, emergency and secret-code
 * intents that ApiEx and that manager send. Each test builds its own activity and reads back what
 * was started or broadcast through Robolectric shadows, so no real telephony is involved.
 */
package com.syvaria.common.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.common.sdk.oem.OemType;
import com.syvaria.common.util.ApiEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaformsTest {

    @Test
    public void plainDeviceGetsGeneralPlatformAndDefaultManagerAtStart() {
        // On the default Robolectric device both detections fall back to their general type, and
        // that pairing yields DefaultOemManager as the platform manager.
        assertSame(PlatformType.GENERAL, Plaforms.getCurPlatformType());
        assertSame(OemType.GENERAL, OemManager.getInstance().getOemType());
        assertEquals(DefaultOemManager.class, Plaforms.getPlaformManager().getClass());
    }

    @Test
    public void callOnSimSlotStartsCallIntentWithSlotExtras() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The call returns true once the intent is started, and slot index 1 must appear under
        // each of the three extra keys checked below.
        assertTrue(ApiEx.sysMakeCallToForSlot(activity, "13800138000", 1));

        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800138000", call.getDataString());
        assertEquals(1, call.getIntExtra("subscription", -1));
        assertEquals(1, call.getIntExtra("com.android.phone.extra.slot", -1));
        assertEquals(1, call.getIntExtra("sim_id", -1));
    }

    @Test
    public void callWithoutSlotOnSingleSimCarriesNoSlotAndEmergencyNumberOpensEmergencyDialer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // With no slot given on a single-SIM device, the call intent must carry no slot extras at
        // all.
        assertTrue(ApiEx.sysMakeCallTo(activity, "10086"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertFalse(call.hasExtra("subscription"));

        // 112 is not called directly: it opens the emergency dialer with ACTION_DIAL, naming that
        // dialer's component explicitly, and the method still returns true.
        assertTrue(ApiEx.sysMakeCallTo(activity, "112"));
        Intent emergency = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, emergency.getAction());
        assertEquals("com.android.phone.EmergencyDialer", emergency.getComponent().getClassName());
    }

    @Test
    public void dialPadHandlesSecretCodeAndLeavesPlainDigits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IPlatformManager manager = Plaforms.getPlaformManager();
        EditText digits = new EditText(activity);

        // Bare digits are not a secret code, so the manager returns false; only the full
        // *#*#...#*#* form is handled and broadcast.
        assertFalse(manager.handleSpecialCharSequence(activity, "4636", digits));
        assertTrue(manager.handleSpecialCharSequence(activity, "*#*#4636#*#*", digits));

        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .get(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals("android.provider.Telephony.SECRET_CODE", broadcast.getAction());
        assertEquals("android_secret_code://4636", broadcast.getDataString());
    }
}
