// Stand-in for the iFlytek cloud speech SDK (com.iflytek.cloud), which no registry serves.
package com.iflytek.cloud;

/** An error of a speech session, by the SDK's numeric code. */
public class SpeechError extends Exception {
    /** Nothing was said before the session timed out. */
    public static final int NO_SPEECH = 10118;

    private final int mCode;

    public SpeechError(int code) {
        super("speech error " + code);
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }
}
