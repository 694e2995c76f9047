/*
 * Wraps one private SharedPreferences file per user or name, prefixed with notice_. Every setter
 * writes with commit, which blocks until the write finishes, so the next read sees the change.
 * Boolean entries act as switches: deleteAllCache removes every non-boolean entry, while
 * deleteStartWith and removeKey remove by key name whatever the type. setStartDate and setPhotoUrl
 * are fixed-key shortcuts over the generic long and string setters.
 */
package com.selmelia.weike.android.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 按用户（或名字，如 "upYun"）分开的键值存储，底层是名为 "notice_" + 名字 的 SharedPreferences。
 * 开关状态（getNoticeState/setNoticeState，如 "enable" = 开通云存储）是布尔值；
 * 字符串和长整数值是缓存，deleteAllCache 清除它们而保留开关状态。
 */
public class NoticeDB {
    private static final String PREFS_PREFIX = "notice_";
    private static final String KEY_PHOTO_URL = "photo_url";
    private static final String KEY_START_DATE_PREFIX = "start_date_";

    private final SharedPreferences preferences;

    public NoticeDB(Context context, String userIdOrName) {
        // Each distinct name maps to its own file, so two NoticeDB objects made with the same name
        // read and write the same data.
        preferences = context.getSharedPreferences(PREFS_PREFIX + userIdOrName, Context.MODE_PRIVATE);
    }

    /** 没有时为 null。 */
    public String getStringValue(String key) {
        return preferences.getString(key, null);
    }

    public void setStringValue(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /** 没有时为 0。 */
    public long getLongValue(String key) {
        return preferences.getLong(key, 0L);
    }

    public void setLongValue(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    public void removeKey(String key) {
        preferences.edit().remove(key).commit();
    }

    /** 删除所有以 prefix 开头的键。 */
    public void deleteStartWith(String prefix) {
        List<String> keys = new ArrayList<String>();
        // Keys are collected first so that all removals go through one editor and one commit; for
        // example, the prefix start_date_ removes the start date of every user.
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }

    /** 清除全部缓存值（非布尔的项），开关状态保留。 */
    public void deleteAllCache() {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // The value's type, not its key, decides what counts as cache: a switch stored as a
            // Boolean survives, while a Long start date is removed.
            if (!(entry.getValue() instanceof Boolean)) {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
    }

    /** 记录该用户的开始时间（毫秒）。 */
    public void setStartDate(String userId, long time) {
        // The key is start_date_ plus the user id, so deleteStartWith("start_date_") clears all
        // users' start dates at once.
        setLongValue(KEY_START_DATE_PREFIX + userId, time);
    }

    /** 开关状态；没有设置时为 false。 */
    public boolean getNoticeState(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setNoticeState(String key, boolean state) {
        preferences.edit().putBoolean(key, state).commit();
    }

    /** 相机输出图片的地址。 */
    public void setPhotoUrl(String url) {
        setStringValue(KEY_PHOTO_URL, url);
    }

    /** 相机输出图片的地址；没有时为 ""。 */
    public String getPhotoUrl() {
        // Returns "" when unset, unlike getStringValue's null, although it reads the same key that
        // setPhotoUrl writes.
        return preferences.getString(KEY_PHOTO_URL, "");
    }
}
