/*
 * Checks JLogger's in-memory buffer without any initialisation. Info and error lines are kept, the
 * exception's message is included, and debug lines are dropped until debugAllowDumpAllToFile(true,
 * true) is called. After the call, readRecentLogs(1) holds the later debug line but not "first
 * line", while readRecentLogs(0) holds that line.
 */
package com.syvaria.library.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JLoggerTest {
    @Test
    public void keepsRecentLinesWithoutInitializeAndDebugLinesOnlyWhenAllowed() {
        JLogger logger = JLogger.getLogger("JLoggerTest");
        logger.info("first line");
        logger.debug("hidden debug");
        logger.error("failed", new IllegalStateException("boom"));

        String all = JLogger.readRecentLogs(0);
        assertTrue(all.contains("I/JLoggerTest: first line"));
        assertTrue(all.contains("E/JLoggerTest: failed") && all.contains("boom"));
        assertFalse(all.contains("hidden debug"));
        assertFalse(JLogger.readRecentLogs(1).contains("first line"));

        JLogger.debugAllowDumpAllToFile(true, true);
        logger.debug("kept debug");
        // Switches the flag back off after the debug line has been logged.
        JLogger.debugAllowDumpAllToFile(false, false);
        assertTrue(JLogger.readRecentLogs(1).contains("D/JLoggerTest: kept debug"));
    }
}
