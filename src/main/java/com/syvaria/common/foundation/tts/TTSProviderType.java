package com.syvaria.common.foundation.tts;

/** The engine behind TTSManager. The ordinal crosses the binder in TTSGlobalService. */
public enum TTSProviderType {
    UnKnown, OEM_TTS, TingTing, AISOUND
}
