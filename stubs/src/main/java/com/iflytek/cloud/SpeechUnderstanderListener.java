// Stand-in for the iFlytek cloud speech SDK (com.iflytek.cloud), which no registry serves.
package com.iflytek.cloud;

import android.os.Bundle;

/** Events of one understanding session, delivered on the main thread. */
public interface SpeechUnderstanderListener {
    void onVolumeChanged(int volume, byte[] data);

    void onError(SpeechError error);

    void onEndOfSpeech();

    void onBeginOfSpeech();

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);

    void onResult(UnderstanderResult result);
}
