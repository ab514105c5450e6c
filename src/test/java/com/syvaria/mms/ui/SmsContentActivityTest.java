/*
 * Tests the screen that shows one stored SMS, opened by its id. open seeds the three-message table
 * through MmsListActivityTest.seed, opens message 2, and checks that the number and text are
 * shown. It also sets mStore, which the delete test queries. The tests cover forwarding, copying
 * from the More menu, deleting after a confirm dialog, and when the message is read aloud.
 */
package com.syvaria.mms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.syvaria.family.R;
import com.syvaria.home.biz.SettingBiz;
import com.syvaria.home.launcher.receiver.PhoneStatusReceiverTest;
import com.syvaria.testing.Await;
import com.syvaria.testing.WorkLoopers;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The SMS detail of the reply "ok" to 10086 (id 2). */
@RunWith(RobolectricTestRunner.class)
public class SmsContentActivityTest {

    private MmsListActivityTest.SmsProvider mStore;

    private SmsContentActivity open() throws InterruptedException {
        mStore = MmsListActivityTest.seed();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SmsContentActivity.class)
                .putExtra("extra_sms_id", 2L);
        SmsContentActivity activity = Robolectric.buildActivity(SmsContentActivity.class, open).setup().get();
        assertEquals("10086", ((TextView) activity.findViewById(R.id.text_contact_name)).getText().toString());
        assertEquals("ok", ((TextView) activity.findViewById(R.id.text_sms_content)).getText().toString());
        return activity;
    }

    @Test
    public void forwardOpensANewMessageWithTheText() throws InterruptedException {
        SmsContentActivity activity = open();
        activity.findViewById(R.id.btn_forward).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MmsNewSmsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ok", started.getStringExtra("extra_sms_body"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void copyFromTheMoreMenuPutsTheTextOnTheClipboard() throws InterruptedException {
        SmsContentActivity activity = open();
        activity.findViewById(R.id.btn_more).performClick();
        ListView entries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview_menu);
        // Position 1 of the More menu is its second entry, the copy action.
        entries.getAdapter().getView(1, null, entries).performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ok", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAfterConfirmingRemovesTheMessage() throws InterruptedException {
        SmsContentActivity activity = open();
        activity.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        assertTrue(activity.isFinishing());
        // The screen finishes at once, but the row goes away later, so the test waits until two of
        // the three rows remain.
        Await.onMainLooper(() -> {
            Cursor left = mStore.query(Uri.parse("content://sms"), new String[] {"body"}, null, null, null);
            return left.getCount() == 2;
        });
        Cursor gone = mStore.query(Uri.parse("content://sms"), null, "_id = 2", null, null);
        assertEquals(0, gone.getCount());
    }

    @Test
    public void backFromTurningOnReadingTheMessageIsReadOnlyWhileTheScreenIsShown() throws InterruptedException {
        // The shadow engine from PhoneStatusReceiverTest records the last text spoken, which the
        // checks below read.
        ShadowTextToSpeech tts = PhoneStatusReceiverTest.speechEngineUp(RuntimeEnvironment.getApplication());
        mStore = MmsListActivityTest.seed();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SmsContentActivity.class)
                .putExtra("extra_sms_id", 2L);
        // Reading starts off, so the first tap on the text shows a dialog instead of speaking.
        SettingBiz.getInstance().enableSmsVoice(false);
        ActivityController<SmsContentActivity> screen = Robolectric.buildActivity(SmsContentActivity.class, open).setup();
        // Reading is off, so a tap offers the setting; the user goes there and turns it on.
        screen.get().findViewById(R.id.text_sms_content).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The pause stands for leaving for the settings screen; the setting is turned on while the
        // screen is away.
        screen.pause();
        SettingBiz.getInstance().enableSmsVoice(true);

        // Back on the message, the user leaves it again at once.
        screen.resume().pause();
        // 600 ms of main-looper time and an idle tts-thread give any scheduled reading the chance
        // to run. Nothing may be spoken, because the screen paused right after resuming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        WorkLoopers.idle("tts-thread");
        assertNull(tts.getLastSpokenText());

        // Staying resumed through the same wait lets "ok" be spoken.
        screen.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        WorkLoopers.idle("tts-thread");
        assertEquals("ok", tts.getLastSpokenText());
    }
}
