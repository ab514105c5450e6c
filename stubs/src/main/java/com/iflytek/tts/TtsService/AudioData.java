// Stand-in for the audio side of iFlytek's offline AiSound engine (a vendor JNI library that no
// registry serves): it passes the engine's progress to the registered callback.
package com.iflytek.tts.TtsService;

public class AudioData {
    public interface IAudioCallback {
        /** The position in the text that is being spoken. */
        void onJniWatchCB(int procBegin);
    }

    private static IAudioCallback sCallback;

    public static synchronized void setAudioCallback(IAudioCallback callback) {
        sCallback = callback;
    }

    /** Closes the audio output; the stand-in plays no audio, so there is none open. */
    public static void close() {
    }

    static synchronized void watch(int procBegin) {
        if (sCallback != null) {
            sCallback.onJniWatchCB(procBegin);
        }
    }
}
