/*
 * Formats times with the default locale and time zone, and finds midnight at the start of this
 * week or this month from the current Calendar, with getToday clearing the time of day.
 */
package com.bradavan.romantoothbrush.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * A new SimpleDateFormat is made on each call, since SimpleDateFormat is not thread-safe.
     */
    public static String getFormatdate(String pattern, long millis) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String getAMorPM(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
    }

    /**
     * 当前时间 yyyyMMddHHmmss
     */
    public static String getTime() {
        return getFormatdate("yyyyMMddHHmmss", System.currentTimeMillis());
    }

    /**
     * 今天 yyyyMMdd
     */
    public static String getCurrentDate() {
        return getFormatdate("yyyyMMdd", System.currentTimeMillis());
    }

    public static int getCurrentMonthDayCount() {
        // The number of days in the current month, e.g. 29 for February of a leap year.
        return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 本周一 00:00 的毫秒数
     */
    public static long getCurrentWeekMonday() {
        Calendar calendar = getToday();
        // 周一为 0 ... 周日为 6
        calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        return calendar.getTimeInMillis();
    }

    /**
     * 本月 1 号 00:00 的毫秒数
     */
    public static long getCurrentMonthOneDay() {
        Calendar calendar = getToday();
        // Keeps the midnight set by getToday, so the result is the 1st at 00:00.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * 周视图中一天的短标签 MM/dd
     */
    public static String getDayString(long millis) {
        return getFormatdate("MM/dd", millis);
    }

    private static Calendar getToday() {
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY rather than HOUR, so the AM/PM field has no effect on the result.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
