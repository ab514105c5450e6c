/*
 * Sends debug messages to android.util.Log under the tag fixed at construction.
 */
package com.syvaria.message.center.util;

import android.util.Log;

public class CombinedLog {
    private String mTag;
    private static final boolean USE_JLOGGER = true;

    public CombinedLog(String tag) {
        mTag = tag;
    }

    public void debug(String msg){
        Log.d(mTag, msg);
    }
}
