package com.syvaria.pushcenter;

import android.content.Context;

/** The push center's process-wide context, set by PushCenterApplication. */
public class AppEnv {
    public static Context context;
}
