/* Stand-in for the maker's Android framework (bigapple, not served by any registry): SharedPreferences wrapper. */
package com.selmelia.andframe.bigapple.utils.sharepreference;

import android.content.Context;
import android.content.SharedPreferences;

import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;

/**
 * 应用级 SharedPreferences 封装（单例，基于 application context）。
 * 普通键值和“系统属性”存放在同一个偏好文件中。
 */
public class PreferenceModel {

    private static final String PREFERENCE_NAME = "bigapple_preference";

    private static PreferenceModel instance;

    private final Context context;
    private final SharedPreferences preferences;

    private PreferenceModel(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceModel instance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        // 应用实例变化（如进程内重建 Application）时重新绑定
        if (instance == null || instance.context != appContext) {
            instance = new PreferenceModel(appContext);
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * 保存系统属性：STRING 按字符串保存，INTEGER 按整数保存。
     */
    public void saveSystemProperties(String key, Object value, Types type) {
        SharedPreferences.Editor editor = preferences.edit();
        switch (type) {
            case INTEGER:
                editor.putInt(key, ((Number) value).intValue());
                break;
            case STRING:
            default:
                editor.putString(key, value == null ? null : String.valueOf(value));
                break;
        }
        editor.apply();
    }

    /**
     * 读取系统属性：STRING 返回 String，INTEGER 返回 Integer。
     */
    public Object getSystemProperties(String key, Object defValue, Types type) {
        switch (type) {
            case INTEGER:
                return Integer.valueOf(preferences.getInt(key, ((Number) defValue).intValue()));
            case STRING:
            default:
                return preferences.getString(key, defValue == null ? null : String.valueOf(defValue));
        }
    }
}
