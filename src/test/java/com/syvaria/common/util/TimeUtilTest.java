/*
 * Checks TimeUtil.getListFormatTime for three kinds of time: today shows a 24-hour clock,
 * yesterday shows a word, and an older day shows its full date.
 */
package com.syvaria.common.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeUtilTest {
    @Test
    public void listTimeShowsClockYesterdayOrDate() {
        Context context = RuntimeEnvironment.getApplication();
        // Forcing the 24-hour setting fixes the clock style, so five past midnight reads "00:05"
        // and not a 12-hour form.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        Calendar c = Calendar.getInstance();
        // 00:05 of today's date stays on today whatever time the test runs.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 5);
        long today = c.getTimeInMillis();
        assertEquals("00:05", TimeUtil.getListFormatTime(context, today));

        // "Yesterday" only within the same month; on the 1st the day before shows its date.
        boolean firstOfMonth = c.get(Calendar.DAY_OF_MONTH) == 1;
        c.add(Calendar.DAY_OF_MONTH, -1);
        // On the 1st, the expected text is the date as MM-dd, or as yyyy-MM-dd if the day before
        // falls in another year, as it does on January 1st.
        String expected = firstOfMonth ? (c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
                ? TimeUtil.formatDate(c.getTimeInMillis(), "MM-dd")
                : TimeUtil.formatDate(c.getTimeInMillis(), "yyyy-MM-dd")) : "Yesterday";
        assertEquals(expected, TimeUtil.getListFormatTime(context, c.getTimeInMillis()));

        // A day in another year shows year, month and day.
        c.set(2001, Calendar.MARCH, 4);
        assertEquals("2001-03-04", TimeUtil.getListFormatTime(context, c.getTimeInMillis()));
    }
}
