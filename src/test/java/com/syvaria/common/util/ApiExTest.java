/*
 * Checks ApiEx.adjustServerTimestamp. A server time within a few minutes of now, or off by the
 * default zone's offset, becomes the client's now, and any other time is returned unchanged. The
 * default zone and locale are changed inside the test and restored afterwards.
 */
package com.syvaria.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiExTest {
    /**
     * Time units are in milliseconds, to match currentTimeMillis.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;

    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    /**
     * TimeZone and Locale defaults are global to the JVM, so leaving them changed would leak into
     * later tests.
     */
    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    // A server time near the client's, or off by the zone's offset (or by China's on a Telecom
    // network in Chinese), becomes the client's time; any other stays.
    @Test
    public void serverTimestampIsTakenToClientTimeOnlyWhenItIsNowOrOffByAZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        long now = System.currentTimeMillis();
        // Zero is passed through as zero.
        assertEquals(0, ApiEx.adjustServerTimestamp(0));
        // Three minutes off counts as now, while six minutes off (checked below) does not, so the
        // tolerance lies between the two.
        assertNow(ApiEx.adjustServerTimestamp(now - 3 * MINUTE));
        // Tokyo is UTC+9 with no daylight time, so a server nine hours and two minutes ahead is
        // taken to be now.
        assertNow(ApiEx.adjustServerTimestamp(now + 9 * HOUR + 2 * MINUTE));
        assertEquals(now - 6 * MINUTE, ApiEx.adjustServerTimestamp(now - 6 * MINUTE));
        // A full day off matches neither rule and is returned as it was.
        assertEquals(now - 24 * HOUR, ApiEx.adjustServerTimestamp(now - 24 * HOUR));

        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.CHINA);
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // In UTC the zone offset is zero, so only the network-operator rule can account for an
        // eight-hour gap.
        long server = System.currentTimeMillis() + 8 * HOUR;
        shadowOf(tm).setNetworkOperatorName("中国电信");
        shadowOf(tm).setNetworkOperator("46003");
        // With the first operator name and code and a Chinese locale, eight hours are taken off.
        assertEquals(server - 8 * HOUR, ApiEx.adjustServerTimestamp(server));
        shadowOf(tm).setNetworkOperatorName("中国移动");
        shadowOf(tm).setNetworkOperator("46000");
        // With the other operator, the same value is returned unchanged.
        assertEquals(server, ApiEx.adjustServerTimestamp(server));
    }

    private static void assertNow(long actual) {
        assertTrue(actual + " is not now", Math.abs(System.currentTimeMillis() - actual) < MINUTE);
    }
}
