// Stand-in for the iFlytek cloud speech SDK (com.iflytek.cloud), which no registry serves.
package com.iflytek.cloud;

import android.content.Context;

/** The SDK's login: holds the "appid=...,lib_name=..." parameters of the process. */
public class SpeechUtility {
    private static SpeechUtility sUtility;
    private final String mParams;

    private SpeechUtility(String params) {
        mParams = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        sUtility = new SpeechUtility(params);
        return sUtility;
    }

    @Override
    public String toString() {
        return "SpeechUtility[" + mParams + "]";
    }
}
