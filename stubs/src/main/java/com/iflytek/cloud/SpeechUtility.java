// Stand-in for the iFlytek cloud speech SDK (com.iflytek.cloud), which no registry serves.
package com.iflytek.cloud;

import android.content.Context;

/** The SDK's login with the "appid=...,lib_name=..." parameters of the process; the stand-in needs none. */
public class SpeechUtility {
    private SpeechUtility() {
    }

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
