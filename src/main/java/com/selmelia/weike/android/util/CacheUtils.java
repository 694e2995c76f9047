/*
 * Keeps arbitrary objects under string keys in a concurrent memory map, with a file copy per key
 * for Serializable values so they survive a restart. Writes go to memory first, then to a temp
 * file that is renamed over the MD5-named target. Reads check memory, fall back to the file and
 * put what they load back into memory. All file work takes the CacheUtils.class lock, so put, get
 * and clear never see each other's half-done files. When the application is not available,
 * getCacheFile returns null and the cache works from memory only.
 */
package com.selmelia.weike.android.util;

import com.selmelia.weike.android.AppApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 对象缓存：内存 + 文件（应用缓存目录下的 object_cache，Serializable 对象才写文件）。
 * 例如群头像服务读取的 "portrait" + groupId → ArrayList&lt;String&gt;（成员头像地址）。
 */
public class CacheUtils {

    private static final String TAG = "CacheUtils";
    private static final String DIR_NAME = "object_cache";

    /**
     * ConcurrentHashMap rejects null values, which is why a null put is handled as a removal.
     */
    private static final ConcurrentHashMap<String, Object> MEMORY = new ConcurrentHashMap<String, Object>();

    /**
     * 放入缓存；Serializable 对象同时写到文件，进程重启后仍可读到
     */
    public static void putObjectToCache(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            clearObjectMemoryCache(key);
            return;
        }
        // Memory is updated before the file, so readers in this process see the new value at once.
        MEMORY.put(key, value);
        File file = getCacheFile(key);
        if (file == null) {
            return;
        }
        // A non-Serializable value removes any older file copy, so a restart cannot bring back a
        // stale value.
        if (!(value instanceof Serializable)) {
            file.delete();
            return;
        }
        synchronized (CacheUtils.class) {
            // Writing to a .tmp file and then renaming it keeps readers from deserializing a
            // half-written file.
            File temp = new File(file.getPath() + ".tmp");
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(new FileOutputStream(temp));
                out.writeObject(value);
                out.flush();
                out.close();
                out = null;
                // The old file is deleted first because renameTo onto an existing file is platform
                // dependent.
                if (file.exists()) {
                    file.delete();
                }
                temp.renameTo(file);
            } catch (Exception e) {
                LogUtils.error(TAG, "写缓存失败 " + key, e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                // A temp file still present here means the write or the rename failed. It is
                // removed so no stray file is left behind.
                if (temp.exists()) {
                    temp.delete();
                }
            }
        }
    }

    /**
     * 取缓存：先内存，再文件；没有时返回 null
     */
    public static Object getObjectFromCache(String key) {
        if (key == null) {
            return null;
        }
        Object value = MEMORY.get(key);
        if (value != null) {
            return value;
        }
        File file = getCacheFile(key);
        if (file == null || !file.isFile()) {
            return null;
        }
        synchronized (CacheUtils.class) {
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new FileInputStream(file));
                value = in.readObject();
            } catch (Exception e) {
                LogUtils.error(TAG, "读缓存失败 " + key, e);
                // An unreadable file, for example a corrupt one or one written for a changed
                // class, is deleted so later reads stop failing on it.
                file.delete();
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        if (value != null) {
            // A loaded value is kept in memory so the next read skips the disk. Callers receive
            // the cached instance itself.
            MEMORY.put(key, value);
        }
        return value;
    }

    /**
     * 移除一个缓存项（内存及其文件副本），之后 getObjectFromCache(key) 返回 null
     */
    public static void clearObjectMemoryCache(String key) {
        if (key == null) {
            return;
        }
        MEMORY.remove(key);
        File file = getCacheFile(key);
        if (file != null && file.exists()) {
            synchronized (CacheUtils.class) {
                file.delete();
            }
        }
    }

    /**
     * 清空全部对象缓存（退出/切换身份时，工作线程）
     */
    public static void clearAll() {
        MEMORY.clear();
        File dir = getCacheDir();
        if (dir == null) {
            return;
        }
        synchronized (CacheUtils.class) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    private static File getCacheDir() {
        AppApplication application = AppApplication.getApplication();
        if (application == null || application.getCacheDir() == null) {
            return null;
        }
        // The directory sits under the app's internal cache dir and is created on first use.
        File dir = new File(application.getCacheDir(), DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private static File getCacheFile(String key) {
        File dir = getCacheDir();
        if (dir == null) {
            return null;
        }
        // Keys are hashed into file names, so any string can serve as a key.
        return new File(dir, md5(key));
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }
}
