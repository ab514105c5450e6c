package com.syvaria.push.util;

import android.content.Context;

/** Prepares what the push client's helpers read without a check: its preferences. */
public class PrepareTool {
    public static void prepare(Context context) {
        SharepreferenceHelper.prepare(context);
    }
}
