/* Stand-in for the UpYun form-upload Android SDK (not served by any registry): multipart form upload to a bucket. */
package com.upyun.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * UpYun 表单上传：把 policy、signature 和文件以 multipart/form-data POST 到空间地址，返回保存路径。
 */
public class Uploader {

    private static final String API_HOST = "http://v0.api.upyun.com/";
    private static final String CHARSET = "UTF-8";
    private static final String LINE_END = "\r\n";
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * @param policy         {@link com.upyun.api.utils.UpYunUtils#makePolicy} 生成的 policy
     * @param signature      签名
     * @param bucket         空间名
     * @param sourceFilePath 本地文件路径
     * @return 返回内容中的 url（保存路径）
     * @throws Exception 文件不存在、网络错误、HTTP 状态不是 200 或返回内容没有 url
     */
    public static String upload(String policy, String signature, String bucket, String sourceFilePath) throws Exception {
        File file = new File(sourceFilePath);
        if (!file.isFile()) {
            throw new FileNotFoundException(sourceFilePath);
        }
        String boundary = "----UpYunBoundary" + Long.toHexString(System.nanoTime());
        byte[] head = (formField(boundary, "policy", policy) + formField(boundary, "signature", signature)
                + "--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
                + "Content-Type: application/octet-stream" + LINE_END
                + LINE_END).getBytes(CHARSET);
        byte[] tail = (LINE_END + "--" + boundary + "--" + LINE_END).getBytes(CHARSET);

        HttpURLConnection connection = (HttpURLConnection) new URL(API_HOST + bucket + "/").openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(head.length + file.length() + tail.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(head);
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
                out.write(tail);
                out.flush();
            } finally {
                out.close();
            }

            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : readAll(in);

            JSONObject json = null;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                // 非 JSON 的返回，下面按错误处理
            }
            if (code != HttpURLConnection.HTTP_OK) {
                String message = json != null ? json.optString("message", body) : body;
                throw new Exception("upload failed: HTTP " + code + " " + message);
            }
            if (json == null || json.optString("url", "").length() == 0) {
                throw new Exception("upload failed: " + body);
            }
            return json.getString("url");
        } finally {
            connection.disconnect();
        }
    }

    private static String formField(String boundary, String name, String value) {
        return "--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END
                + LINE_END
                + value + LINE_END;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return new String(bos.toByteArray(), CHARSET);
        } finally {
            in.close();
        }
    }
}
