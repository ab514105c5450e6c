/*
 * Turns epoch-millisecond timestamps into display text. List labels pick a year form, time of day,
 * "yesterday" or a month form by comparing calendar fields with the current time in the default
 * time zone. Resource patterns go through formatDate, simpleFormat uses DateUtils flags, and
 * formatSmallDate renders durations as clock text.
 */
package com.syvaria.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.syvaria.family.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtil {
    public static long getCurTimeInMillis() {
        Calendar c = Calendar.getInstance();
        return c.getTimeInMillis();
    }

    /**
     * The yesterday branch requires the same month. So on 1 March a timestamp from 28 February
     * gets the month format, and so does any future date in the current year that is not today.
     */
    public static String getListFormatTime(Context context, long createTime) {
        Calendar curC = Calendar.getInstance();
        Calendar otherC = Calendar.getInstance();
        otherC.setTimeInMillis(createTime);
        String strTime;

        if (curC.get(Calendar.YEAR) != otherC.get(Calendar.YEAR)) {
            strTime = formatDate(createTime, context.getString(R.string.time_list_year_format));
        } else if (curC.get(Calendar.MONTH) == otherC.get(Calendar.MONTH) &&
                curC.get(Calendar.DAY_OF_MONTH) == otherC.get(Calendar.DAY_OF_MONTH)) {
            String format;
            // Today's entries follow the device 12/24-hour setting by choosing between two
            // resource patterns.
            if (isTimeWith24Hour(context)) {
                format = context.getString(R.string.time_list_24hour_format);
            } else {
                format = context.getString(R.string.time_list_12hour_format);
            }
            strTime = formatDate(createTime, format);
        } else if (curC.get(Calendar.MONTH) == otherC.get(Calendar.MONTH) &&
                curC.get(Calendar.DAY_OF_MONTH) == otherC.get(Calendar.DAY_OF_MONTH) + 1) {
            strTime = UiUtil.getString(context, R.string.time_foramt_yesterday);
        } else {
            strTime = formatDate(createTime, context.getString(R.string.time_list_month_format));
        }
        return strTime;
    }

    /**
     * Same branch order as getListFormatTime, but today shows only the time, and yesterday shows
     * the resource text, a space, then the time.
     */
    public static String simpleFormat(Context context, long createTime) {
        Calendar curC = Calendar.getInstance();
        Calendar otherC = Calendar.getInstance();
        otherC.setTimeInMillis(createTime);

        String strTime = "";

        if (curC.get(Calendar.YEAR) != otherC.get(Calendar.YEAR)) {
            int flag = DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_ALL;
            strTime = DateUtils.formatDateTime(context, createTime, flag);
        } else if (curC.get(Calendar.MONTH) == otherC.get(Calendar.MONTH)
                && curC.get(Calendar.DAY_OF_MONTH) == otherC
                .get(Calendar.DAY_OF_MONTH)) {
            int flag = DateUtils.FORMAT_SHOW_TIME;
            strTime = DateUtils.formatDateTime(context, createTime, flag);
        } else if (curC.get(Calendar.MONTH) == otherC.get(Calendar.MONTH)
                && curC.get(Calendar.DAY_OF_MONTH) == otherC
                .get(Calendar.DAY_OF_MONTH) + 1) {
            strTime = UiUtil.getString(context, R.string.time_foramt_yesterday) + " ";
            int flag = DateUtils.FORMAT_SHOW_TIME;
            strTime = strTime + DateUtils.formatDateTime(context, createTime, flag);
        } else {
            int flag = DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_ALL;
            strTime = strTime + DateUtils.formatDateTime(context, createTime, flag);
        }
        return strTime;
    }

    /**
     * Builds a new SimpleDateFormat in the default locale on each call. An invalid or null pattern
     * throws inside the try, and null is returned.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDate(long millisecond, String format) {
        String date = null;
        try {
            Date dat = new Date(millisecond);
            SimpleDateFormat standardformat = new SimpleDateFormat(format);
            date = standardformat.format(dat);
        } catch (Exception e) {
        }
        return date;
    }

    /**
     * Falls back to 12-hour (false) if reading the user setting throws.
     */
    private static boolean isTimeWith24Hour(Context context) {
        boolean is24Hour = false;
        try {
            is24Hour = DateFormat.is24HourFormat(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is24Hour;
    }

    /**
     * Sub-second remainders are dropped, and hours appear only when non-zero. For example, 3725000
     * ms is 3725 s and gives "01:02:05"; 65000 ms gives "01:05".
     */
    public static String formatSmallDate(long millisecond) {
        long curSecond = millisecond / 1000;
        long hour = curSecond / 3600;
        long minute = (curSecond % 3600) / 60;
        long second = (curSecond % 60);

        StringBuilder sb = new StringBuilder();
        if (hour > 0) {
            if (hour < 10) {
                sb.append("0");
            }
            sb.append(hour).append(":");
        }

        if (minute < 10) {
            sb.append("0");
        }
        sb.append(minute).append(":");

        if (second < 10) {
            sb.append("0");
        }
        sb.append(second);
        return sb.toString();
    }
}
