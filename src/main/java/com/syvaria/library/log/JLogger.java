/*
 * Logs messages to android.util.Log under a tag and keeps an in-memory history of info, warning
 * and error lines, plus debug lines when enabled, that readRecentLogs hands back. Each instance
 * holds its own tag, while the static app tag set by initialize prefixes every instance's tag from
 * then on, including instances made earlier. All loggers on all threads append to one shared
 * deque, locked on the deque itself.
 */
package com.syvaria.library.log;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Tagged logger over android.util.Log. Works without initialize(); keeps the most recent lines for
 * readRecentLogs.
 */
public class JLogger {
    /**
     * Once 500 lines are kept, each new line drops the oldest, so the history stays bounded.
     */
    private static final int RECENT_CAPACITY = 500;
    private static final ArrayDeque<String> sRecent = new ArrayDeque<String>();
    private static String sAppTag = null;
    private static boolean sKeepDebug = false;

    private final String mTag;

    private JLogger(String tag) {
        mTag = tag;
    }

    public static JLogger getLogger(String tag) {
        return new JLogger(tag);
    }

    public static void initialize(Context context, String appTag) {
        sAppTag = appTag;
    }

    /** With keepDebug, debug lines are kept among the recent lines too (others always are). */
    public static void debugAllowDumpAllToFile(boolean allow, boolean keepDebug) {
        // Debug lines are kept only when both flags are true; any other pair turns keeping them
        // off.
        sKeepDebug = allow && keepDebug;
    }

    /** The recent lines, oldest first; maxLines 0 or less gives all that are kept. */
    public static String readRecentLogs(int maxLines) {
        StringBuilder sb = new StringBuilder();
        synchronized (sRecent) {
            // Skips the oldest lines beyond maxLines: with 500 kept and maxLines 20, skip is 480
            // and only the newest 20 are appended.
            int skip = maxLines > 0 ? Math.max(0, sRecent.size() - maxLines) : 0;
            for (String line : sRecent) {
                if (skip-- > 0) continue;
                sb.append(line).append('\n');
            }
        }
        return sb.toString();
    }

    public void debug(String msg) {
        Log.d(tag(), msg);
        if (sKeepDebug) keep("D", msg, null);
    }

    public void info(String msg) {
        Log.i(tag(), msg);
        keep("I", msg, null);
    }

    public void warn(String msg) {
        warn(msg, null);
    }

    public void warn(String msg, Throwable tr) {
        Log.w(tag(), msg, tr);
        keep("W", msg, tr);
    }

    public void error(String msg) {
        error(msg, null);
    }

    public void error(String msg, Throwable tr) {
        Log.e(tag(), msg, tr);
        keep("E", msg, tr);
    }

    private String tag() {
        // With app tag "App" and tag "Net" the log tag is "App.Net"; before initialize it is just
        // "Net".
        return sAppTag == null ? mTag : sAppTag + "." + mTag;
    }

    private void keep(String level, String msg, Throwable tr) {
        // A new SimpleDateFormat per line, because that class is not thread-safe and keep runs on
        // callers' threads.
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = time + " " + level + "/" + tag() + ": " + msg + (tr == null ? "" : " " + Log.getStackTraceString(tr));
        synchronized (sRecent) {
            // Dropping the oldest before adding keeps the size at 500 or below.
            if (sRecent.size() >= RECENT_CAPACITY) sRecent.removeFirst();
            sRecent.addLast(line);
        }
    }
}
