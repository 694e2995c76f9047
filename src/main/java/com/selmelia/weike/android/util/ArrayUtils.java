/*
 * Converts arrays into lists that callers may grow or shrink.
 */
package com.selmelia.weike.android.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 数组工具类
 */
public class ArrayUtils {

    /**
     * 数组转为可修改的List，数组为null时返回空List
     */
    public static <T> List<T> toListT(T[] array) {
        if (array == null) {
            return new ArrayList<T>();
        }
        // The copy into an ArrayList matters because Arrays.asList alone is fixed-size, so add or
        // remove on it would throw.
        return new ArrayList<T>(Arrays.asList(array));
    }
}
