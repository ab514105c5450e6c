package com.syvaria.home.launcher.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.syvaria.family.R;
import com.syvaria.home.launcher.widget.SyvariaCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SwitchSettingsActivityTest {

    private static SwitchSettingsActivity open(SwitchSettingsActivity.SettingType type) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SwitchSettingsActivity.startSwitchSettingsAct(host, type);
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(SwitchSettingsActivity.class, started).setup().get();
    }

    /** The value saved in the launcher settings, or null when none is saved. */
    private static Boolean stored(String key) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("launcher_config", Context.MODE_PRIVATE);
        return prefs.contains(key) ? prefs.getBoolean(key, false) : null;
    }

    @Test
    public void tappingTheRowTurnsDialVoiceOffAndStoresIt() {
        SwitchSettingsActivity activity = open(SwitchSettingsActivity.SettingType.DIAL_VOICE);
        assertEquals(activity.getString(R.string.settings_dial_voice_title),
                ((TextView) activity.findViewById(R.id.text_topbar)).getText().toString());
        SyvariaCheckBox box = (SyvariaCheckBox) activity.findViewById(R.id.checkbox_setting);
        assertTrue(box.isChecked());

        activity.findViewById(R.id.layout_setting).performClick();

        assertFalse(box.isChecked());
        assertEquals(Boolean.FALSE, stored("PREF_DIAL_VOICE"));
    }

    @Test
    public void homeLockIsStoredOnlyAfterTheConfirmation() {
        SwitchSettingsActivity activity = open(SwitchSettingsActivity.SettingType.HOME_LOCK);
        SyvariaCheckBox box = (SyvariaCheckBox) activity.findViewById(R.id.checkbox_setting);

        box.performClick();
        // While the question is open the switch shows the stored state again.
        assertFalse(box.isChecked());
        assertEquals(null, stored("PREF_ENABLE_LOCK_LAUNCHER"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(box.isChecked());
        assertEquals(Boolean.TRUE, stored("PREF_ENABLE_LOCK_LAUNCHER"));
    }

    @Test
    public void anUnknownTypeClosesTheScreen() {
        SwitchSettingsActivity activity = open(SwitchSettingsActivity.SettingType.UNKNOWN);
        assertTrue(activity.isFinishing());
    }
}
