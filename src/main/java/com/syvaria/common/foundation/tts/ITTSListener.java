package com.syvaria.common.foundation.tts;

/** How a provider reports to TTSManager. */
public interface ITTSListener {
    /** 600001: the engine failed to start; 600002: speaking was stopped by hand. */
    void onFailed(int cause);

    void onCompleted();

    void onInited();
}
