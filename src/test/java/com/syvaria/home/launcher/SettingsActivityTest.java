/*
 * Robolectric tests of the settings screens, each built with buildActivity().setup() and driven by
 * row clicks. A helper registers a second home app with the package manager. The tests check that
 * the exit row appears only when such an app exists, and that the lock row starts the switch
 * screen with the HOME_LOCK type. SettingsActivity4 is started through OtherPrograms.intentFor,
 * which asserts that the screen is exported and targets it by component name. That test checks
 * that its inline switches store their values and that locking the launcher disables the other
 * rows.
 */
package com.syvaria.home.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.syvaria.family.R;
import com.syvaria.home.launcher.settings.SwitchSettingsActivity;
import com.syvaria.home.launcher.widget.SyvariaCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Adds an activity in another package with a MAIN, HOME and DEFAULT filter, so package-manager
     * queries for home screens find it alongside this app.
     */
    private static void installOtherHomeApp() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ComponentName home = new ComponentName("com.example.otherhome", "com.example.otherhome.Home");
        shadowOf(pm).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(home, filter);
    }

    @Test
    public void exitIsOfferedOnlyWhenAnotherHomeAppIsThere() {
        // This activity is built before the other home app is installed, so it must hide the exit
        // row.
        SettingsActivity alone = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, alone.findViewById(R.id.layout_exit).getVisibility());

        installOtherHomeApp();
        // A second activity is built after the install, because the first one has already made its
        // choice.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View exit = settings.findViewById(R.id.layout_exit);
        assertEquals(View.VISIBLE, exit.getVisibility());

        // The exit row is expected to start ExitActivity rather than leave directly.
        exit.performClick();
        assertEquals(ExitActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lockRowOpensTheHomeLockSwitch() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.layout_lock_launcher).performClick();

        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(SwitchSettingsActivity.class.getName(), started.getComponent().getClassName());
        // The setting type travels as an int under "extra_setting_type", and
        // SettingType.valueOf(int) maps it back for the comparison.
        assertEquals(SwitchSettingsActivity.SettingType.HOME_LOCK,
                SwitchSettingsActivity.SettingType.valueOf(started.getIntExtra("extra_setting_type", -1)));
    }

    @Test
    public void inlineSwitchesStoreAndLockingTheLauncherDisablesTheOtherRows() {
        SettingsActivity4 settings = Robolectric.buildActivity(SettingsActivity4.class,
                OtherPrograms.intentFor(SettingsActivity4.class)).setup().get();

        SyvariaCheckBox dialVoice = (SyvariaCheckBox) settings.findViewById(R.id.checkbox_dial_voice);
        // Dial voice starts checked.
        assertTrue(dialVoice.isChecked());
        // The click goes to the row, not the box, and still toggles the box.
        settings.findViewById(R.id.layout_dial_voice).performClick();
        assertFalse(dialVoice.isChecked());
        // getBoolean defaults to true here, so only an explicitly stored false under
        // PREF_DIAL_VOICE in "launcher_config" passes.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("launcher_config", Context.MODE_PRIVATE)
                .getBoolean("PREF_DIAL_VOICE", true));

        // Locking asks for confirmation in a dialog. Its OK is clicked, and then the main looper
        // is drained so any work posted by the click finishes.
        settings.findViewById(R.id.layout_lock_launcher).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(LauncherConfig.getInstance().isEnableLockLauncher());
        // With the launcher locked, the dial-voice row and its checkbox are disabled, while the
        // lock checkbox itself stays enabled.
        assertFalse(settings.findViewById(R.id.layout_dial_voice).isEnabled());
        assertFalse(settings.findViewById(R.id.checkbox_dial_voice).isEnabled());
        assertTrue(settings.findViewById(R.id.checkbox_lock_launcher).isEnabled());
    }
}
