/*
 * Checks MiuiUtil.canSpeakContact against the quiet-mode and repeated-call system settings.
 * MiuiUtil keeps a count of rings for each number, changed by updateRepeatedCall and cleared by
 * resetRepeatedCall, and the answer depends on that count.
 */
package com.syvaria.home.foundation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MiuiUtilTest {
    private static final String NUMBER = "13900139000";

    @Test
    public void inQuietModeOnlyARepeatedCallIsSpokenWhenRepeatedCallsMayRing() {
        Application app = RuntimeEnvironment.getApplication();
        // With neither setting written, a contact's number may be spoken.
        assertTrue(MiuiUtil.canSpeakContact(app, NUMBER));

        // Quiet mode with repeated calls let through; the container service (zen rules) is not there.
        Settings.System.putInt(app.getContentResolver(), "quiet_mode_enable", 1);
        Settings.System.putInt(app.getContentResolver(), "call_act_of_repeated", 1);
        MiuiUtil.updateRepeatedCall(NUMBER);
        assertFalse(MiuiUtil.canSpeakContact(app, NUMBER));

        // A second ring of the same number counts as repeated, so it is spoken even in quiet mode.
        MiuiUtil.updateRepeatedCall(NUMBER);
        assertTrue(MiuiUtil.canSpeakContact(app, NUMBER));

        // Taken: the next ring is a first one again.
        MiuiUtil.resetRepeatedCall(NUMBER);
        MiuiUtil.updateRepeatedCall(NUMBER);
        assertFalse(MiuiUtil.canSpeakContact(app, NUMBER));

        // Once repeated calls may no longer ring, a ring stays silent in quiet mode. The final
        // reset clears the count kept for the number.
        Settings.System.putInt(app.getContentResolver(), "call_act_of_repeated", 0);
        MiuiUtil.updateRepeatedCall(NUMBER);
        assertFalse(MiuiUtil.canSpeakContact(app, NUMBER));
        MiuiUtil.resetRepeatedCall(NUMBER);
    }
}
