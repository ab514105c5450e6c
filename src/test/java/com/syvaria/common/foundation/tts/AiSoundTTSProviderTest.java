/*
 * Checks that a task spoken with no setup beforehand completes, and that the manager then reports
 * the AISOUND provider.
 */
package com.syvaria.common.foundation.tts;

import static org.junit.Assert.assertEquals;

import com.syvaria.testing.Await;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiSoundTTSProviderTest {

    // Every preset speaks through the AiSound engine, whose resource ships in the assets.
    @Test
    public void taskSpokenFromTheStartCompletesThroughAiSound() throws InterruptedException {
        BlockingQueue<String> done = new LinkedBlockingQueue<String>();
        TTSTask task = new TTSTask();
        task.content = "张三来电";
        // The callback only queues a marker, which Await picks up from the main looper.
        task.callback = () -> done.add("done");

        TTSManager.getInstance().speak(task);

        assertEquals("done", Await.onMainLooper(done));
        // The provider is read only after the task completes, once the manager has spoken through
        // it.
        assertEquals(TTSProviderType.AISOUND, TTSManager.getInstance().getProviderType());
    }
}
