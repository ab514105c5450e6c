/*
 * Tests the switch settings screen under Robolectric. Each test opens the screen for one setting
 * type by asking a bare host activity to start it, then builds the screen from the captured
 * intent. Taps on the row or the switch are checked against the switch's shown state and against
 * the value in the "launcher_config" preferences. The ringtone test first registers an in-memory
 * media store and brings a speech engine up. The home-lock test must press the dialog's OK button
 * and idle the main looper before the value is stored.
 */
package com.syvaria.home.launcher.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import com.syvaria.family.R;
import com.syvaria.home.launcher.receiver.PhoneStatusReceiverTest;
import com.syvaria.home.launcher.widget.SyvariaCheckBox;
import com.syvaria.testing.TableProvider;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SwitchSettingsActivityTest {

    /**
     * Goes through the public starter, so the screen reads exactly the extras that
     * startSwitchSettingsAct writes. The host is a plain Activity, so the next started activity is
     * that intent and nothing else.
     */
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
        // Before any tap the dial-voice switch shows on, so one tap must turn it off.
        assertTrue(box.isChecked());

        // The click goes to the whole row, not to the checkbox, so this checks that the row
        // forwards the toggle.
        activity.findViewById(R.id.layout_setting).performClick();

        assertFalse(box.isChecked());
        // Boolean.FALSE rather than null proves the tap wrote the value instead of only changing
        // the view.
        assertEquals(Boolean.FALSE, stored("PREF_DIAL_VOICE"));
    }

    /** The platform's media store ("content://media"): the audio rows that ringtones are chosen from. */
    public static class MediaProvider extends TableProvider {
        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) makes an in-memory database, so every registration of
            // the provider starts with an empty audio table.
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("create table audio (_id integer primary key, _data text, title text, is_ringtone integer,"
                    + " is_notification integer, is_alarm integer, is_music integer)");
            return true;
        }

        @Override
        protected String table(Uri uri) {
            // Every URI maps to the single audio table, whatever its path.
            return "audio";
        }
    }

    // With a phone's storage and a speech engine up, turning the spoken caller on makes the shipped tone the
    // phone's ringtone: it is copied to the storage, added to the media store and chosen.
    @Test
    public void turningTheSpokenCallerOnSetsTheAngelRingtone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mounted external storage is one of the conditions the test's comment names for the tone
        // to be copied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        PhoneStatusReceiverTest.speechEngineUp(app);
        SwitchSettingsActivity activity = open(SwitchSettingsActivity.SettingType.SPEAK_INCOME);

        activity.findViewById(R.id.layout_setting).performClick();

        assertTrue(((SyvariaCheckBox) activity.findViewById(R.id.checkbox_setting)).isChecked());
        // No toast at all may appear, so any failure message the screen shows breaks the test.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The default ringtone URI must resolve to a row of the in-memory audio table, and its
        // _data column holds the copied file's path.
        try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app,
                RingtoneManager.TYPE_RINGTONE), new String[] {"_data"}, null, null, null);
                InputStream shipped = app.getAssets().open("Angel.mp3")) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertTrue(copy.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
            assertEquals("Angel.mp3", copy.getName());
            // The copy's size is compared with the asset's byte count as reported by available()
            // on the opened asset stream.
            assertEquals(shipped.available(), copy.length());
        }
    }

    @Test
    public void homeLockIsStoredOnlyAfterTheConfirmation() {
        SwitchSettingsActivity activity = open(SwitchSettingsActivity.SettingType.HOME_LOCK);
        SyvariaCheckBox box = (SyvariaCheckBox) activity.findViewById(R.id.checkbox_setting);

        // This clicks the checkbox itself, unlike the dial-voice test, which clicks the row.
        box.performClick();
        // While the question is open the switch shows the stored state again.
        assertFalse(box.isChecked());
        // Nothing may be stored before the user confirms; null means the key was never written.
        assertEquals(null, stored("PREF_ENABLE_LOCK_LAUNCHER"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_ok).performClick();
        // Work posted when OK is pressed only runs once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(box.isChecked());
        assertEquals(Boolean.TRUE, stored("PREF_ENABLE_LOCK_LAUNCHER"));
    }

    @Test
    public void anUnknownTypeClosesTheScreen() {
        SwitchSettingsActivity activity = open(SwitchSettingsActivity.SettingType.UNKNOWN);
        // An UNKNOWN type makes the screen finish during setup.
        assertTrue(activity.isFinishing());
    }
}
