/*
 * Robolectric tests of the phone-state receiver: speaking the caller and the incoming-call cover.
 * callState sets the shadow telephony call state and sends PHONE_STATE_CHANGED, then drains the
 * main looper, the receiver's named work looper and the main looper again. ring uses callState for
 * a ringing call and then waits out the speech delay. speechEngineUp installs a fake engine,
 * re-prepares TTSManager and marks the new TextToSpeech ready, so the spoken text can be read from
 * its shadow. cover finds the IncomePhoneView among the window manager's views. Static BuildInfo
 * flags and LauncherConfig settings are switched on inside each test that needs them.
 */
package com.syvaria.home.launcher.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syvaria.common.foundation.tts.TTSManager;
import com.syvaria.family.R;
import com.syvaria.home.BuildInfo;
import com.syvaria.home.foundation.SyvariaYellowPageManager;
import com.syvaria.home.launcher.LauncherConfig;
import com.syvaria.home.launcher.util.PrefOperater;
import com.syvaria.home.launcher.widget.IncomePhoneView;
import com.syvaria.testing.WorkLoopers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PhoneStatusReceiverTest {
    /**
     * The same number goes into the shadow call state and into the "incoming_number" extra. The
     * expected speech in the digit test is these eleven digits.
     */
    private static final String NUMBER = "13800138000";

    /**
     * The system's call state, then its PHONE_STATE broadcast to the manifest's receiver, which works on its own
     * thread and hands the call cover on to the main thread.
     */
    private static void callState(Application app, int callState, String state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState, NUMBER);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra("incoming_number", NUMBER));
        // The first idle delivers the broadcast. The work looper then runs the receiver's
        // handling, and the last idle runs what that work posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        WorkLoopers.idle("phone_status_receiver_work_handler");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone rings; the receiver has the speech thread speak 2 s (3.5 s for an unknown number) later. */
    private static void ring(Application app) {
        callState(app, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
        // Four seconds of main-looper time passes both the 2 s and the 3.5 s delay. The speech
        // thread is then drained so the spoken text is final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        WorkLoopers.idle("tts-thread");
    }

    private static IncomePhoneView cover(Application app) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        IncomePhoneView cover = null;
        // Keeps the last IncomePhoneView among the added windows, and returns null if there is
        // none, which the tests use to see the cover gone.
        for (View view : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (view instanceof IncomePhoneView) {
                cover = (IncomePhoneView) view;
            }
        }
        return cover;
    }

    /** Speaking the caller is on, with the platform's speech engine installed and up. */
    private static ShadowTextToSpeech speechOn(Application app) {
        LauncherConfig.getInstance().enableSpeakIncomePhone(true);
        return speechEngineUp(app);
    }

    /** The platform's speech engine is installed, and the program's speech manager has it up. */
    public static ShadowTextToSpeech speechEngineUp(Application app) {
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "org.example.tts";
        engine.serviceInfo.name = "org.example.tts.Service";
        // Registers a resolvable TTS_SERVICE so an engine appears to be installed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.TTS_SERVICE"), engine);
        // The AISOUND helper flag is switched off before TTSManager is prepared again.
        BuildInfo.ENABLE_AISOUND_VOICE_HELPER = false;
        // Unpreparing first forces a new TextToSpeech, so getLastTextToSpeechInstance returns the
        // one the manager now holds.
        TTSManager.unprepare();
        TTSManager.prepare();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow does not report init by itself, so SUCCESS is delivered by hand.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void aRingingUnknownNumberIsSpokenDigitByDigit() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTextToSpeech tts = speechOn(app);

        ring(app);

        // Each of the 11 digits is separated by a space, and then " , " and the calling hint
        // follow. For example, the number begins "1 3 8 ...".
        assertEquals("1 3 8 0 0 1 3 8 0 0 0 , " + app.getString(R.string.income_calling_hint), tts.getLastSpokenText());
    }

    @Test
    public void aNumberTheYellowPageKnowsIsSpokenByItsName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back when the preference URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/yellowpage", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Only the query for NUMBER gets a name, City Bank. Any other query gets an empty
            // object.
            byte[] body = (("number=" + NUMBER).equals(query) ? "{\"name\":\"City Bank\",\"level\":10}" : "{}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Points the yellow-page lookup at the local server through its preference file.
            new PrefOperater(app, SyvariaYellowPageManager.PREF_FILE).putString(SyvariaYellowPageManager.PREF_YELLOW_PAGE_URL,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/yellowpage");
            // Spam-phone recognition is switched on before the call.
            BuildInfo.ENABLE_RECOGNITION_SPAM_PHONE = true;
            ShadowTextToSpeech tts = speechOn(app);

            ring(app);

            assertEquals("City Bank, " + app.getString(R.string.income_calling_hint), tts.getLastSpokenText());
            // The looked-up name is also expected to be held in the yellow-page cache.
            assertEquals("City Bank", SyvariaYellowPageManager.getInstance().getYellowPageInCache(NUMBER).name);
        } finally {
            // Stopped with no grace period in finally, so a failed assertion does not leave the
            // server running.
            server.stop(0);
        }
    }

    @Test
    public void theCallCoverShowsTheCallerWhileItRingsAndGoesAfterTheHangUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The cover needs both the build flag and the user setting on.
        BuildInfo.ENABLE_INCOME_PHONE = true;
        LauncherConfig.getInstance().enableIncomeCover(true);

        ring(app);

        IncomePhoneView cover = cover(app);
        assertTrue(cover != null);
        // With no contact match, the cover shows the raw number as the contact name, with the
        // answer controls visible.
        assertEquals(NUMBER, ((TextView) cover.findViewById(R.id.text_contact_name)).getText().toString());
        assertEquals(View.VISIBLE, cover.findViewById(R.id.layout_income_answer).getVisibility());
        assertEquals(app.getString(R.string.phone_income_phone_ringing_state),
                ((TextView) cover.findViewById(R.id.text_phone_state)).getText().toString());

        // Going idle switches the state text to hang-up while the cover is still present.
        callState(app, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(app.getString(R.string.phone_income_phone_hangup_state),
                ((TextView) cover.findViewById(R.id.text_phone_state)).getText().toString());
        // The hang-up stays up for 2 s, then the cover goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After the two seconds the cover is gone from the window manager.
        assertNull(cover(app));
    }

    @Test
    public void theCallCoverHiddenByBackComesBackWhenTheCallIsAnswered() {
        Application app = RuntimeEnvironment.getApplication();
        BuildInfo.ENABLE_INCOME_PHONE = true;
        LauncherConfig.getInstance().enableIncomeCover(true);
        ring(app);

        // A BACK key-down on the cover removes it from the window manager.
        cover(app).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(cover(app));

        // Answering the call, OFFHOOK, is expected to add the cover again.
        callState(app, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(cover(app) != null);
    }
}
