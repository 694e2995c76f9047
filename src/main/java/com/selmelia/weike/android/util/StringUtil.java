/*
 * Measures the display width of strings and detects Chinese characters in them.
 */
package com.selmelia.weike.android.util;

import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtil {

    /** 简体中文汉字 */
    private static final Pattern CHINESE_PATTERN = Pattern.compile("[\u4e00-\u9fa5]");

    /**
     * 字符串长度：中文等双字节字符算2，其它算1；null为0
     */
    public static int getRealLength(String s) {
        if (s == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < s.length(); i++) {
            // Any char above 0xff counts as 2, not just Chinese: "ab中" gives 1 + 1 + 2 = 4, and
            // each half of a surrogate pair also counts 2.
            length += s.charAt(i) > 0xff ? 2 : 1;
        }
        return length;
    }

    /**
     * 是否包含中文汉字
     */
    public static boolean isSimpleChinese(String s) {
        // find() succeeds on any single character in the range, so "abc中" returns true.
        return s != null && CHINESE_PATTERN.matcher(s).find();
    }
}
