package com.syvaria.common.foundation.tts;

/** One text for TTSManager to speak, told through callback when it is done. */
public class TTSTask {
    public String content;
    public ITTSCallback callback;
    public int beforeSourceResId;
    public int afterSourceResId;
}
