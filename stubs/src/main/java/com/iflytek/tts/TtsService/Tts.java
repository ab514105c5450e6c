// Stand-in for iFlytek's offline AiSound speech engine (a vendor JNI library that no registry serves).
// It makes no sound: it takes the engine's resource and walks through each text, reporting the
// progress as the engine would.
package com.iflytek.tts.TtsService;

import java.io.File;

public class Tts {
    private static final int OK = 0;
    private static final int ERROR_NOT_CREATED = -1;

    private static boolean sCreated;
    private static volatile boolean sStopped;

    /** Creates the engine from its resource file; 0 on success. */
    public static synchronized int JniCreate(String resPath) {
        sCreated = new File(resPath).isFile();
        return sCreated ? OK : ERROR_NOT_CREATED;
    }

    /** Language and voice settings; the stand-in speaks no audio, so it only checks the engine. */
    public static synchronized int JniSetParam(int key, int value) {
        return sCreated ? OK : ERROR_NOT_CREATED;
    }

    /** Non-zero while an engine is created and able to play; 0 when there is none. */
    public static synchronized int JniIsPlaying() {
        return sCreated ? 1 : 0;
    }

    /** Speaks the text to its end or until JniStop; 0 when it was spoken through. */
    public static int JniSpeak(String text) {
        synchronized (Tts.class) {
            if (!sCreated) {
                return ERROR_NOT_CREATED;
            }
            sStopped = false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (sStopped) {
                return 1;
            }
            AudioData.watch(i);
        }
        return OK;
    }

    public static int JniStop() {
        sStopped = true;
        return OK;
    }

    public static synchronized int JniDestory() {
        if (!sCreated) {
            return ERROR_NOT_CREATED;
        }
        sCreated = false;
        return OK;
    }
}
