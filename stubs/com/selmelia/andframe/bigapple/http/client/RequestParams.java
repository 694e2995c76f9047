/* Stand-in for the maker's Android framework (bigapple, not served by any registry): multipart form parameters. */
package com.selmelia.andframe.bigapple.http.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * multipart/form-data 请求参数：普通字段和文件。
 */
public class RequestParams {

    private final Map<String, String> stringParams = new LinkedHashMap<String, String>();
    private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

    public RequestParams() {
    }

    /**
     * 普通字段，key 或 value 为 null 时忽略。
     */
    public void put(String key, String value) {
        if (key != null && value != null) {
            stringParams.put(key, value);
        }
    }

    /**
     * 文件字段。
     *
     * @throws FileNotFoundException 文件不存在或不可读
     */
    public void put(String key, File file) throws FileNotFoundException {
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new FileNotFoundException(file == null ? "file is null" : file.getPath());
        }
        if (key != null) {
            fileParams.put(key, file);
        }
    }

    /**
     * @return 普通字段（按加入顺序，只读）
     */
    public Map<String, String> getStringParams() {
        return Collections.unmodifiableMap(stringParams);
    }

    /**
     * @return 文件字段（按加入顺序，只读）
     */
    public Map<String, File> getFileParams() {
        return Collections.unmodifiableMap(fileParams);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : stringParams.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        for (Map.Entry<String, File> entry : fileParams.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=FILE(").append(entry.getValue().getPath()).append(")");
        }
        return sb.toString();
    }
}
