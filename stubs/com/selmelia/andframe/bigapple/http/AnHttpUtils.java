/* Stand-in for the maker's Android framework (bigapple, not served by any registry): multipart HTTP client. */
package com.selmelia.andframe.bigapple.http;

import android.os.Handler;
import android.os.Looper;

import com.selmelia.andframe.bigapple.http.client.RequestCallBack;
import com.selmelia.andframe.bigapple.http.client.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

/**
 * multipart/form-data 上传客户端（HttpURLConnection）。
 * post 在后台线程执行，回调在主线程；postSync 在当前线程执行并返回响应内容。
 */
public class AnHttpUtils {

    private static final String CHARSET = "UTF-8";
    private static final String LINE_END = "\r\n";
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;
    private static final int BUFFER_SIZE = 8 * 1024;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AnHttpUtils");
            thread.setDaemon(true);
            return thread;
        }
    });

    public AnHttpUtils() {
    }

    /**
     * 异步 multipart POST。HTTP 2xx 时回调 onSuccess(响应内容)，否则 onFailure；回调在主线程。
     */
    public void post(final String url, final RequestParams params, final RequestCallBack<String> callBack) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final HttpResult result = execute(url, params);
                    if (result.isOk()) {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onSuccess(result.body);
                            }
                        });
                    } else {
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                callBack.onFailure(null, result.code, result.errorMessage());
                            }
                        });
                    }
                } catch (final Exception e) {
                    runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(e, -1, e.getMessage() != null ? e.getMessage() : e.toString());
                        }
                    });
                }
            }
        });
    }

    /**
     * 同步 multipart POST。
     *
     * @return 响应内容（String）
     * @throws Exception 网络错误或 HTTP 状态不是 2xx
     */
    public Object postSync(String url, RequestParams params) throws Exception {
        HttpResult result = execute(url, params);
        if (!result.isOk()) {
            throw new IOException("HTTP " + result.code + ": " + result.errorMessage());
        }
        return result.body;
    }

    private static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private HttpResult execute(String url, RequestParams params) throws IOException {
        String boundary = "----AnHttpBoundary" + Long.toHexString(System.nanoTime()) + Long.toHexString(Double.doubleToLongBits(Math.random()));

        // 先生成各部分的头，以便计算总长度（定长流式上传，避免整个文件读入内存）
        List<byte[]> fieldParts = new ArrayList<byte[]>();
        for (Map.Entry<String, String> entry : params.getStringParams().entrySet()) {
            StringBuilder sb = new StringBuilder();
            sb.append("--").append(boundary).append(LINE_END);
            sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
            sb.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
            sb.append(LINE_END);
            sb.append(entry.getValue()).append(LINE_END);
            fieldParts.add(sb.toString().getBytes(CHARSET));
        }
        List<byte[]> fileHeaders = new ArrayList<byte[]>();
        List<File> files = new ArrayList<File>();
        for (Map.Entry<String, File> entry : params.getFileParams().entrySet()) {
            File file = entry.getValue();
            StringBuilder sb = new StringBuilder();
            sb.append("--").append(boundary).append(LINE_END);
            sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
                    .append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
            sb.append("Content-Type: application/octet-stream").append(LINE_END);
            sb.append(LINE_END);
            fileHeaders.add(sb.toString().getBytes(CHARSET));
            files.add(file);
        }
        byte[] lineEnd = LINE_END.getBytes(CHARSET);
        byte[] closing = ("--" + boundary + "--" + LINE_END).getBytes(CHARSET);

        long contentLength = closing.length;
        for (byte[] part : fieldParts) {
            contentLength += part.length;
        }
        for (int i = 0; i < files.size(); i++) {
            contentLength += fileHeaders.get(i).length + files.get(i).length() + lineEnd.length;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Charset", CHARSET);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(contentLength);

            OutputStream out = connection.getOutputStream();
            try {
                for (byte[] part : fieldParts) {
                    out.write(part);
                }
                byte[] buffer = new byte[BUFFER_SIZE];
                for (int i = 0; i < files.size(); i++) {
                    out.write(fileHeaders.get(i));
                    InputStream in = new FileInputStream(files.get(i));
                    try {
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }
                    } finally {
                        in.close();
                    }
                    out.write(lineEnd);
                }
                out.write(closing);
                out.flush();
            } finally {
                out.close();
            }

            HttpResult result = new HttpResult();
            result.code = connection.getResponseCode();
            result.message = connection.getResponseMessage();
            InputStream in = result.isOk() ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    in = new GZIPInputStream(in);
                }
                result.body = readAll(in);
            } else if (result.isOk()) {
                result.body = "";
            }
            return result;
        } finally {
            connection.disconnect();
        }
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

    private static class HttpResult {
        int code;
        String message;
        String body;

        boolean isOk() {
            return code >= 200 && code < 300;
        }

        String errorMessage() {
            if (body != null && body.length() > 0) {
                return body;
            }
            return message;
        }
    }
}
