package com.syvaria.common.foundation.asr;

/** A voice-input engine: begin listens and reports to the callback, end stops listening. */
public interface IAsr {
    boolean isInited();

    void begin(IAsrCallback callback);

    void end();

    void destroy();

    boolean isSupport();
}
