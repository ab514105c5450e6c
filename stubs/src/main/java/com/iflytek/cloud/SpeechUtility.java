// Stand-in for the iFlytek cloud speech SDK (com.iflytek.cloud), which no registry serves.
package com.iflytek.cloud;

import android.content.Context;

/** The SDK's login with the "appid=...,lib_name=..." parameters of the process. */
public class SpeechUtility {
    private final String mParams;

    private SpeechUtility(String params) {
        mParams = params;
    }

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility(params);
    }

    @Override
    public String toString() {
        return "SpeechUtility[" + mParams + "]";
    }
}
