/*
 * Getters over org.json objects that return defaults instead of throwing for null input or absent
 * fields.
 */
package com.selmelia.weike.android.util;

import org.json.JSONObject;

/**
 * org.json取值工具，不抛异常
 */
public class JsonUtils {

    /**
     * 取字符串，没有该字段或为null时返回""
     */
    public static String getString(JSONObject json, String key) {
        // isNull covers both a missing key and an explicit JSON null, so neither comes back as the
        // text "null".
        if (json == null || key == null || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }

    /**
     * 取长整型，没有该字段或不是数字时返回0
     */
    public static long getLong(JSONObject json, String key) {
        if (json == null || key == null || json.isNull(key)) {
            return 0;
        }
        return json.optLong(key, 0);
    }
}
