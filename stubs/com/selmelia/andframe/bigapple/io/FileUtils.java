/* Stand-in for the maker's Android framework (bigapple, not served by any registry): file helpers. */
package com.selmelia.andframe.bigapple.io;

import java.io.File;

/**
 * 文件工具类（框架版本，与 util.FileUtils 不同）。
 */
public class FileUtils {

    /**
     * 删除文件或整个目录树，出错时不抛异常。
     *
     * @param path 文件或目录路径
     */
    public static void deleteFileOrDirectoryQuietly(String path) {
        if (path == null) {
            return;
        }
        try {
            deleteQuietly(new File(path));
        } catch (Exception e) {
            // 静默删除，忽略异常
        }
    }

    private static void deleteQuietly(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    try {
                        deleteQuietly(child);
                    } catch (Exception e) {
                        // 继续删除其余文件
                    }
                }
            }
        }
        file.delete();
    }
}
