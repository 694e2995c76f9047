/*
 * Keeps a generated device identifier in weike/.system/device.id on external storage. getDeviceId
 * makes a random one and saves it through saveDeviceID. readDeviceID reads back the first line, or
 * returns an empty string when the file is missing or unreadable.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 设备唯一串号，保存在SD卡文件中（卸载重装后仍可读取）
 */
public class DeviceUtil {

    private static final String TAG = DeviceUtil.class.getSimpleName();

    /** 串号文件名 */
    private static final String DEVICE_ID_FILE = "device.id";

    private static File getDeviceIdFile() {
        // The path is rebuilt on each call from the current external storage directory.
        return new File(Environment.getExternalStorageDirectory().getPath() + "/weike/.system/", DEVICE_ID_FILE);
    }

    /**
     * 读取SD卡中保存的串号，没有时返回""
     */
    public static String readDeviceID(Context context) {
        File file = getDeviceIdFile();
        if (!file.exists()) {
            return "";
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line = reader.readLine();
            // Only the first line is used, and it is trimmed, so a trailing newline or space never
            // becomes part of the id.
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            LogUtils.error(TAG, "读取串号失败", e);
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 串号写入SD卡文件
     */
    public static void saveDeviceID(String deviceId, Context context) {
        if (deviceId == null) {
            return;
        }
        File file = getDeviceIdFile();
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        OutputStream out = null;
        try {
            // With append set to false, an existing id is replaced. No newline is written, and
            // write errors are only logged.
            out = new FileOutputStream(file, false);
            out.write(deviceId.getBytes("UTF-8"));
            out.flush();
        } catch (IOException e) {
            LogUtils.error(TAG, "保存串号失败", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 生成新的串号并写入SD卡文件
     */
    public static String getDeviceId(Context context) {
        // Each call creates a new 32-hex-character UUID and overwrites the saved one. To keep an
        // existing id, read it with readDeviceID first.
        String deviceId = UUID.randomUUID().toString().replace("-", "");
        saveDeviceID(deviceId, context);
        return deviceId;
    }
}
