/* Stand-in for the maker's Android framework (bigapple, not served by any registry): null/empty checks. */
package com.selmelia.andframe.bigapple.utils;

import java.util.Collection;

/**
 * 空值校验。
 */
public class Validators {

    /**
     * @return 字符串为 null 或 ""
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return 集合为 null 或没有元素
     */
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    /**
     * @return 数组为 null 或长度为 0
     */
    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }
}
