package com.syvaria.common.foundation.asr;

/** Events of one voice-input session, delivered on the main thread. */
public interface IAsrCallback {
    /** Input volume from 0 to 5. */
    void onVolumeChanged(int volume);

    /** The recognised text. */
    void onSucceed(String text);

    /** The engine's error code; 2 means no network. */
    void onFailed(int code);

    void onEnd();

    void onBegin();

    void onExit();
}
