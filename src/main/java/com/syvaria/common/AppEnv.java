package com.syvaria.common;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/** The app-wide environment, filled by SyvariaApplication.init before anything reads it. */
public class AppEnv {
    public static Context context;
    public static Handler mainHandler;
    public static ScheduledThreadPoolExecutor coreExecutor;
}
