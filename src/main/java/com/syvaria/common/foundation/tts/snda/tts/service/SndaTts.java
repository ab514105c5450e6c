package com.syvaria.common.foundation.tts.snda.tts.service;

/**
 * What the Snda TingTing TTS app broadcasts: its init result as actions, and the state of a caller's
 * speech as the "type" extra of the caller's own action.
 */
public class SndaTts {
    public static final String STATUS_INIT_SUCCEEDED = "com.snda.tts.service.INIT_SUCCEEDED";
    public static final String STATUS_INIT_FAILED = "com.snda.tts.service.INIT_FAILED";
    public static final String STATUS_SPEAK_BEGIN = "speak_begin";
    public static final String STATUS_SPEAK_FINISH = "speak_finish";
    public static final String STATUS_STOPPED_MANUALLY = "stopped_manually";
    public static final String STATUS_STOPPED_BY_PHONE = "stopped_by_phone";
}
