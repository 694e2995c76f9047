/*
 * Appends text to log files, builds image and voice file paths, downloads a url to a file and
 * copies files. saveErrorLog, logToFile and writeLogcat all end in append, which creates parent
 * directories and adds UTF-8 text under a class-wide lock. loadVoiceUrl performs a blocking GET
 * into a temp file that replaces the target only after a full read, so callers such as
 * BitmapUtils.fetch find either a complete file or none. Being a blocking network call, it must
 * run off the main thread.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.selmelia.weike.android.common.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 文件工具（应用自己的版本，与 bigapple 的 io.FileUtils 不同）：
 * 日志追加、错误日志、本地图片/语音文件路径、下载和复制。
 */
public class FileUtils {

    private static final String TAG = "FileUtils";
    private static final String ERROR_LOG_NAME = "error.log";
    private static final int BUFFER_SIZE = 8 * 1024;
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    /**
     * 把异常写到 Constants.LOG_OUT_PATH 下的错误日志（追加）
     */
    public static void saveErrorLog(String tag, Throwable e, Context context) {
        StringWriter stack = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stack);
        if (e != null) {
            e.printStackTrace(printWriter);
        }
        printWriter.flush();

        StringBuilder sb = new StringBuilder();
        // Each entry has a header with the timestamp, tag, Android release, device model and, when
        // a context is given, the package name, followed by the stack trace. A null throwable
        // leaves the trace empty.
        sb.append("[").append(now()).append("] ").append(tag);
        sb.append(" (Android ").append(Build.VERSION.RELEASE).append(", ").append(Build.MODEL);
        if (context != null) {
            sb.append(", ").append(context.getPackageName());
        }
        sb.append(")\n");
        sb.append(stack.toString()).append("\n");
        // LOG_OUT_PATH is joined by plain concatenation, so it must end with a separator.
        append(sb.toString(), Constants.LOG_OUT_PATH + ERROR_LOG_NAME);
    }

    /**
     * 追加一行到指定文件，目录不存在时创建
     */
    public static void logToFile(String line, String fullPath) {
        append(line + "\n", fullPath);
    }

    /**
     * 追加一段带时间的文本到指定文件
     */
    public static void writeLogcat(String content, String filePath, Context context) {
        append("[" + now() + "]\n" + content + "\n", filePath);
    }

    /**
     * 扩展名（不含点），没有时返回 ""
     */
    public static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        // The last slash of either kind is found so that dots in directory names are not taken for
        // extensions.
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        int dot = fileName.lastIndexOf('.');
        // For example, photo.jpg gives jpg, a.b/readme gives an empty string, and name. gives an
        // empty string because the dot is the last character.
        if (dot <= slash || dot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot + 1);
    }

    /**
     * 新的压缩图片的完整本地路径
     */
    public static String getImageFileName(String id) {
        return Constants.IMAGE_PATH + id + ".jpg";
    }

    /**
     * 录音文件的完整本地路径
     */
    public static String getVoiceFile(String voiceId) {
        return Constants.VOICE_PATH_CLASS + voiceId + ".amr";
    }

    /**
     * 同步下载到 localPath：先写临时文件，成功后改名，失败不留文件
     */
    public static void loadVoiceUrl(String url, String localPath) {
        File target = new File(localPath);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Data goes to localPath.download first, so the target never holds a partial file.
        File temp = new File(localPath + ".download");
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        boolean done = false;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            // Any status other than 200 returns without creating a file, and the finally block
            // still disconnects.
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtils.error(TAG, "下载失败 " + code + " " + url);
                return;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            out.close();
            out = null;
            // The old target is deleted first because renameTo onto an existing file is platform
            // dependent.
            if (target.exists()) {
                target.delete();
            }
            done = temp.renameTo(target);
        } catch (Exception e) {
            LogUtils.error(TAG, "下载失败 " + url, e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (conn != null) {
                conn.disconnect();
            }
            // done becomes true only after a successful rename, so every early return or exception
            // removes the temp file.
            if (!done && temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * 复制文件，目标目录不存在时创建
     */
    public static boolean copyFile(String src, String dest) {
        File srcFile = new File(src);
        if (!srcFile.isFile()) {
            return false;
        }
        File destFile = new File(dest);
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            // An existing destination file is overwritten, not appended to.
            out = new FileOutputStream(destFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtils.error(TAG, "复制文件失败 " + src + " -> " + dest, e);
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Being static synchronized, appends from all threads in this process are serialized, so
     * entries do not interleave. Failures are logged and swallowed.
     */
    private static synchronized void append(String text, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(text);
            writer.flush();
        } catch (IOException e) {
            // android.util.Log here: LogUtils may itself write through this class
            Log.e(TAG, "写文件失败 " + path, e);
        } finally {
            closeQuietly(writer);
        }
    }

    private static String now() {
        // Timestamps use the device's default time zone in the form yyyy-MM-dd HH:mm:ss.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /**
     * Close failures are ignored, so cleanup in finally blocks cannot hide the original error.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
