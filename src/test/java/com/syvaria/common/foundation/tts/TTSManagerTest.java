/*
 * Switches TTSManager to the platform TextToSpeech and checks that a task reaches that engine and
 * that its callback runs. The engine's initialisation is reported by hand through the shadow's
 * OnInitListener. Only after that is the queued task expected to be spoken and completed.
 */
package com.syvaria.common.foundation.tts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.syvaria.home.BuildInfo;
import com.syvaria.testing.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class TTSManagerTest {

    @Test
    public void speaksTaskThroughPlatformTextToSpeechAndReportsCompletion() throws InterruptedException {
        final BlockingQueue<String> done = new LinkedBlockingQueue<String>();
        TTSTask task = new TTSTask();
        task.content = "张三来电";
        task.callback = new ITTSCallback() {
            @Override
            public void onCompleted() {
                done.add("done");
            }
        };

        // The platform's TextToSpeech as the preset's engine, taken up as on a configuration change.
        BuildInfo.ENABLE_AISOUND_VOICE_HELPER = false;
        // The manager is torn down and prepared again so that the cleared flag takes effect before
        // speak is called.
        TTSManager.unprepare();
        TTSManager.prepare();
        TTSManager.getInstance().speak(task);
        // The engine comes up asynchronously; the queued task is spoken once it reports in.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The last TextToSpeech instance is the one the manager created during speak, so it is
        // read only after that call.
        ShadowTextToSpeech engine = shadowOf(tts);
        // Reporting SUCCESS releases the queued task to the engine; Await then waits for the
        // completion callback on the main looper.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals("done", Await.onMainLooper(done));

        assertEquals(TTSProviderType.OEM_TTS, TTSManager.getInstance().getProviderType());
        // The shadow records the text passed to speak, which shows the task content reached the
        // engine unchanged.
        assertEquals("张三来电", engine.getLastSpokenText());
    }
}
