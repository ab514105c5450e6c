package com.syvaria.library.statistics;

import android.util.Log;

/** Reports crashes as "crash" events through EventReporter. */
public class CrashReporter {
    private static final CrashReporter sInstance = new CrashReporter();

    public static CrashReporter getInstance() {
        return sInstance;
    }

    /** Reports a made-up crash at once, to try the report path. */
    public void _testReportNow() {
        EventReporter reporter = EventReporter.getInstance();
        reporter.writeEvent("crash", Log.getStackTraceString(new RuntimeException("test crash report")), null);
        reporter.tryReportNow();
    }
}
