package com.syvaria.common.foundation.tts;

/** Called on the main thread when a TTSTask is done. */
public interface ITTSCallback {
    void onCompleted();
}
