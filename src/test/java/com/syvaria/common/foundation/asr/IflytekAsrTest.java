/*
 * Runs the platform manager's speech recognizer against a SpeechUnderstander that returns whatever
 * phrase SpeechUnderstander.say queued, and fails with NO_SPEECH when none was queued. Every
 * callback is recorded as a short string in call order. The main looper is idled after begin so
 * that all posted callbacks run before the checks.
 */
package com.syvaria.common.foundation.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.syvaria.common.platform.Plaforms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IflytekAsrTest {

    /** Records each callback as a word, in order. */
    private static IAsrCallback recorder(final List<String> events) {
        // Each callback appends one entry, so the list order is the order in which the callbacks
        // were called.
        return new IAsrCallback() {
            public void onVolumeChanged(int volume) {
                events.add("volume " + volume);
            }

            public void onSucceed(String text) {
                events.add("text " + text);
            }

            public void onFailed(int code) {
                events.add("failed " + code);
            }

            public void onEnd() {
                events.add("end");
            }

            public void onBegin() {
                events.add("begin");
            }

            public void onExit() {
                events.add("exit");
            }
        };
    }

    @Test
    public void spokenWordsComeBackAsText() {
        IAsr asr = Plaforms.getPlaformManager().createAsr(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<String>();
        SpeechUnderstander.say("ok call home");

        asr.begin(recorder(events));
        // Callbacks are delivered through the main looper, so it must be idled before the events
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("begin", events.get(0));
        assertEquals("volume 2", events.get(1));
        // Only the first two and the last two events are fixed, so any number of other events may
        // come between them.
        assertEquals("end", events.get(events.size() - 2));
        assertEquals("text ok call home", events.get(events.size() - 1));
    }

    @Test
    public void silenceFailsWithTheEngineCode() {
        IAsr asr = Plaforms.getPlaformManager().createAsr(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<String>();

        asr.begin(recorder(events));
        shadowOf(Looper.getMainLooper()).idle();

        // contains is used instead of a fixed index because the failure may sit among other
        // events; the whole list is the assertion message.
        assertTrue(events.toString(), events.contains("failed " + SpeechError.NO_SPEECH));
    }
}
