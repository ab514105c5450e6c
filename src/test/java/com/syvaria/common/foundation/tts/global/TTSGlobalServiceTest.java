/*
 * Checks that TTSGlobalService speaks a task sent from another process. The service is built with
 * Robolectric, and its binder is wrapped in a plain Binder whose onTransact forwards to it.
 * asInterface therefore returns a proxy, and the task and callback cross as parcels. As in
 * TTSManagerTest, the manager is switched to the platform TextToSpeech and the engine's
 * initialisation is reported by hand before the test waits for the callback.
 */
package com.syvaria.common.foundation.tts.global;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;

import com.syvaria.common.foundation.tts.TTSManager;
import com.syvaria.home.BuildInfo;
import com.syvaria.testing.Await;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class TTSGlobalServiceTest {

    @Test
    public void otherProcessSpeaksThroughTheBinder() throws Exception {
        // onBind returns the service's own stub; calling it directly would skip marshalling, which
        // is why it is wrapped below.
        final IBinder service = Robolectric.buildService(TTSGlobalService.class).create().get()
                .onBind(new Intent());
        // A binder of another process: calls reach the service only as parcels.
        IGlobalTTS tts = IGlobalTTS.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        });
        final BlockingQueue<String> done = new LinkedBlockingQueue<String>();
        TTSTask task = new TTSTask();
        task.content = "新消息";

        // The platform's TextToSpeech as the preset's engine, taken up as on a configuration change.
        BuildInfo.ENABLE_AISOUND_VOICE_HELPER = false;
        TTSManager.unprepare();
        TTSManager.prepare();
        // The callback is itself an ITTSCallback stub, so the completion also comes back across a
        // binder.
        tts.speak(task, new ITTSCallback.Stub() {
            @Override
            public void onCompleted() {
                done.add("done");
            }
        });
        // Read after speak, once the manager has created its engine.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals("done", Await.onMainLooper(done));

        // The content is checked after the round trip, showing it survived parceling all the way
        // to the engine.
        assertEquals("新消息", engine.getLastSpokenText());
    }
}
