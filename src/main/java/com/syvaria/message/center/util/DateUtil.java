package com.syvaria.message.center.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;

import com.syvaria.message.center.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    /**
     * Converts milliseconds to a "MM/dd HH:mm" formatted string.
     */
    @SuppressLint("SimpleDateFormat")
    public static String convertDate(long msecond) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. It uses
        // the default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd HH:mm");
        return simpleDateFormat.format(new Date(msecond));
    }

    /**
     * Picks a format by how far millis is from now. A different year uses the year format. The
     * same month and day uses clock time in 12- or 24-hour style. The day before today gives the
     * yesterday string. Anything else uses the month format. Example: now is Mar 1, so Feb 28 (or
     * 29) gives yesterday and Feb 27 gives the month format.
     */
    public static String getListFormatTime(Context context, long millis) {
        Calendar curC = Calendar.getInstance();
        Calendar otherC = Calendar.getInstance();
        otherC.setTimeInMillis(millis);

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        String strTime = null;
        if (curC.get(Calendar.YEAR) != otherC.get(Calendar.YEAR)) {
            strTime = formatDate(millis, context.getString(R.string.time_list_year_format));
        } else if (curC.get(Calendar.MONTH) == otherC.get(Calendar.MONTH)
                && curC.get(Calendar.DAY_OF_MONTH) == otherC.get(Calendar.DAY_OF_MONTH)) {
            String format;
            if (isTimeWith24Hour(context)) {
                format = context.getString(R.string.time_list_24hour_format);
            } else {
                format = context.getString(R.string.time_list_12hour_format);
            }
            strTime = formatDate(millis, format);
        } else if (yesterday.get(Calendar.YEAR) == otherC.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == otherC.get(Calendar.DAY_OF_YEAR)) {
            strTime = context.getString(R.string.time_foramt_yesterday);
        } else {
            strTime = formatDate(millis, context.getString(R.string.time_list_month_format));
        }

        return strTime;
    }

    /**
     * Converts milliseconds into a string of the given pattern,
     * for example "MM/dd HH:mm".
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDate(long millisecond, String format) {
        Date date = new Date(millisecond);
        SimpleDateFormat standardformat = new SimpleDateFormat(format);
        String formatted = null;
        // If format throws, the result is null, so callers must accept null.
        try {
            formatted = standardformat.format(date);
        } catch (Exception e) {
            // DO NOTHING
        }
        return formatted;
    }

    /**
     * If the setting lookup throws, 12-hour style is used.
     */
    private static boolean isTimeWith24Hour(Context context) {
        boolean is24HourFormat = false;
        try {
            is24HourFormat = DateFormat.is24HourFormat(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is24HourFormat;
    }
}
