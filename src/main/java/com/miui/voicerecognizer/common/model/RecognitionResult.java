package com.miui.voicerecognizer.common.model;

import java.io.Serializable;

/** What the MIUI speech recognizer heard, as it puts it in its results Bundle. */
public class RecognitionResult implements Serializable {
    private static final long serialVersionUID = 1L;

    public String mRawText;
}
