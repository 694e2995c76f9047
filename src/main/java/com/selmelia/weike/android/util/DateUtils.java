/*
 * Formats dates, shifts them by minutes, compares calendar days and builds a dated directory path,
 * all in the device's default locale and time zone.
 */
package com.selmelia.weike.android.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtils {

    /** 上传目录按日期分级的格式，以"/"结尾 */
    private static final String INDEX_NAME_PATTERN = "yyyy/MM/dd/";

    /**
     * 日期按格式转为字符串，date为null时返回""
     */
    public static String date2String(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new SimpleDateFormat is made on each call because that class is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * 在日期上增加分钟数（可为负数）
     */
    public static Date addMinute(Date date, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar carries overflow into hours and days, so 23:50 plus 20 minutes gives 00:10 on
        // the next day.
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTime();
    }

    /**
     * 两个时间是否在同一天
     */
    public static boolean isInOneDay(long t1, long t2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(t1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(t2);
        // Compares year and day-of-year in the local zone, so two times a millisecond apart across
        // midnight give false.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 按当天日期生成的文件目录，如"2024/05/17/"，文件名直接拼在后面
     */
    public static String getIndexName() {
        return date2String(new Date(), INDEX_NAME_PATTERN);
    }
}
