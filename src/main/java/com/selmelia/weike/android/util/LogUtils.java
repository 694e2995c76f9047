/*
 * Thin static wrappers over android.util.Log that replace a null message with the literal text
 * "null" before logging, so callers can pass nullable strings without checking them first.
 */
package com.selmelia.weike.android.util;

import android.util.Log;

/**
 * 日志输出（android.util.Log），message可为null
 */
public class LogUtils {

    private static String text(String msg) {
        return msg == null ? "null" : msg;
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, text(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, text(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, text(msg));
    }

    public static void error(String tag, Throwable t) {
        // A null throwable logs "null" as its message. Otherwise its getMessage(), which may
        // itself be null, goes through text(), and the throwable is attached so its stack trace is
        // logged.
        Log.e(tag, t == null ? "null" : text(t.getMessage()), t);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, text(msg), t);
    }
}
