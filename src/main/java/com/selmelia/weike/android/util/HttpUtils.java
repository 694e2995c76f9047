/*
 * Sends the app's HTTP requests through HttpURLConnection or the AnHttpUtils client, and builds
 * MD5 hex signatures. On the main POST path, requestURLPost writes timestamp, device, app,
 * version, login-state and sign keys into the caller's map. requestURL then flattens that map into
 * a URL-encoded form string, and requestByHttpUrlConnection posts it, unzips a gzip reply and
 * returns the body text, or null when the request fails. xsRequestURLPost takes the same path
 * without adding keys, while HttpPost and HttpGet are separate one-shot calls with fixed 12-second
 * timeouts. Every member is static, and the fields they share are all constants.
 */
package com.selmelia.weike.android.util;

import android.content.Context;
import android.os.Build;

import com.selmelia.andframe.bigapple.http.AnHttpUtils;
import com.selmelia.andframe.bigapple.http.client.RequestCallBack;
import com.selmelia.andframe.bigapple.http.client.RequestParams;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

/**
 * Has only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class HttpUtils {

    /**
     * Size in chars of the BufferedReader buffer wrapped around every response stream (8192).
     */
    private final static int DEDAULT_BUFFER_SIZE = 1024 * 8;
    private final static String TAG = HttpUtils.class.getSimpleName();
    //默认超时12s
    private final static int DEFAULT_CONNECTION_TIMEOUT = 12 * 1000;
    /**
     * Both timeouts are in milliseconds; 12000 replaces a -1 passed for either timeout to
     * requestByHttpUrlConnection.
     */
    private static final int DEFAULT_READ_TIMEOUT = 12 * 1000;
    /**
     * Charset used to decode response bodies, and the fallback when an empty encode is passed.
     */
    private final static String DEFAULT_ENCODE = "utf-8";

    /**
     * Sends both timeouts as 12000 ms; the third argument goes into the bodyData position of the
     * five-argument overload.
     */
    public static String requestURLPost(String url, Map<String, String> params, String userAgent) {
        return requestURLPost(url, params, userAgent, DEFAULT_CONNECTION_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /**
     * 增加一些固定公共参数
     */
    public static void addCommonParams(Map<String, String> params) {
        // Writes into the caller's map, so it must be mutable; an existing timestamp or sign key
        // is overwritten.
        params.put("timestamp", System.currentTimeMillis() + "");

        params.put("device", "1"); // 1表示android登录
        params.put("deviceModel", Build.MODEL);

        // The fallback argument is evaluated before the lookup, so DeviceUtil.readDeviceID runs
        // even when "sp.device.id" is stored; an empty result leaves deviceId out of the map.
        String deviceId = PreferenceModel.instance(AppApplication.getApplication()).getString("sp.device.id",
                DeviceUtil.readDeviceID(AppApplication.getApplication()));
        if (!Validators.isEmpty(deviceId)) {
            params.put("deviceId", deviceId);
        }
        params.put("app", AreaPackageConfig.getAreaType());
        params.put("appVersion", PreferenceModel.instance(AppApplication.getApplication()).getString("app.version", "unknow"));

        //登录前的编码参数和登陆态参数
        LoginedUser lastLoginedUser = ApplicationConfigHelper.getLastLoginedUserInfo();
        // Only a logged-in user adds loginUserId; mapType is always present and comes from the
        // user or from AreaPackageConfig.
        if (lastLoginedUser.isLogin()) {
            params.put("loginUserId", lastLoginedUser.getUserId());
            params.put("mapType", lastLoginedUser.getMapType() + "");
        } else {
            params.put("mapType", AreaPackageConfig.getUnLoginMapType() + "");
        }
        // Put last so the map handed to getHttpParamsSecuryKey already holds every other common
        // key.
        params.put("sign", SecurityUtils.getHttpParamsSecuryKey(params, ""));
    }

    /**
     * URL接口请求，添加公共参数和签名后以POST方式提交
     *
     * @param routingData       请求地址
     * @param params            请求参数
     * @param bodyData          未使用
     * @param connectionTimeout 连接超时，-1为默认值
     * @param readTimeout       读取超时，-1为默认值
     * @param header            请求头，可为null
     * @return 响应内容，失败时为null
     */
    public static String requestURLPost(String routingData, Map<String, String> params, String bodyData, int connectionTimeout, int readTimeout,Map<String, String> header) {
        // 生成公共参数
        params.put("timestamp", System.currentTimeMillis() + "");

        // Adds the same keys in the same order as addCommonParams, so the caller's map is changed
        // in place before sending.
        params.put("device", "1"); // 1表示android登录
        params.put("deviceModel", Build.MODEL);

        String deviceId = PreferenceModel.instance(AppApplication.getApplication()).getString("sp.device.id",
                DeviceUtil.readDeviceID(AppApplication.getApplication()));
        if (!Validators.isEmpty(deviceId)) {
            params.put("deviceId", deviceId);
        }
        params.put("app", AreaPackageConfig.getAreaType());
        params.put("appVersion", PreferenceModel.instance(AppApplication.getApplication()).getString("app.version", "unknow"));

        //登录前的编码参数和登陆态参数
        LoginedUser lastLoginedUser = ApplicationConfigHelper.getLastLoginedUserInfo();
        if (lastLoginedUser.isLogin()) {
            params.put("loginUserId", lastLoginedUser.getUserId());
            params.put("mapType", lastLoginedUser.getMapType() + "");
        } else {
            params.put("mapType", AreaPackageConfig.getUnLoginMapType() + "");
        }
        // Must stay after every other put so the signing call sees the complete map.
        params.put("sign", SecurityUtils.getHttpParamsSecuryKey(params, ""));
        String result = null;

        // requestByHttpUrlConnection already turns IOException into null; this catch gets other
        // exceptions, such as IllegalArgumentException from a negative timeout other than -1, and
        // logs them under "LOGIN".
        try {
            result = requestURL(routingData, params, connectionTimeout, readTimeout,header);
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.saveErrorLog("LOGIN", e,AppApplication.getApplication());
        }

        return result;
    }

    /**
     * Sends params exactly as given, with no common keys and no sign; returns null on failure like
     * requestURLPost.
     */
    public static String xsRequestURLPost(String routingData, Map<String, String> params,  int connectionTimeout, int readTimeout,Map<String, String> header) {
        String result = null;

        try {
            result = requestURL(routingData, params, connectionTimeout, readTimeout,header);
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.saveErrorLog("LOGIN", e,AppApplication.getApplication());
        }

        return result;
    }

    /**
     * URL接口请求，添加公共参数和签名后以POST方式提交
     *
     * @param routingData       请求地址
     * @param params            请求参数
     * @param bodyData          未使用
     * @param connectionTimeout 连接超时，-1为默认值
     * @param readTimeout       读取超时，-1为默认值
     * @return 响应内容，失败时为null
     */
    public static String requestURLPost(String routingData, Map<String, String> params, String bodyData, int connectionTimeout, int readTimeout) {
        // A null header map means only Accept-Encoding is set on the request.
        return requestURLPost(routingData, params, bodyData, connectionTimeout, readTimeout,null);
    }

    /**
     * Builds the same form string as requestURL, in the map's iteration order; keys are not
     * encoded and values use the one-argument URLEncoder.encode. For example, with {a:"1", b:"",
     * c:"x y"} it returns "a=1&c=x+y".
     */
    public static String getParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        Set<Entry<String, String>> entry = params.entrySet();
        for (Entry<String, String> e : entry) {
            String k = e.getKey();
            String v = e.getValue();

            // Entries whose value is empty are left out entirely, key included.
            if (!Validators.isEmpty(v)) {
                sb.append(k).append("=").append(URLEncoder.encode(v)).append("&");
            }
        }

        // Removes the final '&'; an empty map or one with all values empty yields "".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1); // 最后一位的&截取
        }

        return sb.toString();
    }

    /**
     * Despite the throws clause, I/O failures are caught inside requestByHttpUrlConnection, which
     * returns null for them.
     */
    private static String requestURL(String routingData, Map<String, String> params, int connectionTimeout, int readTimeout, Map<String, String> headers)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        Set<Entry<String, String>> entry = params.entrySet();
        for (Entry<String, String> e : entry) {
            String k = e.getKey();
            String v = e.getValue();

            if (!Validators.isEmpty(v)) {
                sb.append(k).append("=").append(URLEncoder.encode(v)).append("&");
            }
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1); // 最后一位的&截取
        }

        // Always asks for gzip and passes an empty user agent, so no User-agent header is sent on
        // this path.
        String result = requestByHttpUrlConnection(routingData, sb.toString(), DEFAULT_ENCODE, connectionTimeout, readTimeout, "", true,headers);

        return result;
    }

    // 使用HttpUrlConnection实现
    private static String requestByHttpUrlConnection(String routingData, String bodyData, String encode, int connectionTimeout, int readTimeout, String userAgent,
                                                     boolean acceptGzip,Map<String, String> headers) {
        // Start time for the elapsed-milliseconds log at the end.
        long startTime = System.currentTimeMillis();

        LogUtils.debug(TAG, "请求地址:" + routingData + " 参数:" + bodyData);

        // Only -1 is mapped to the default; other negative values make setConnectTimeout or
        // setReadTimeout throw IllegalArgumentException, which this method does not catch.
        if (-1 == connectionTimeout) {
            connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
        }
        if (-1 == readTimeout) {
            readTimeout = DEFAULT_READ_TIMEOUT;
        }
        if (Validators.isEmpty(encode)) {
            encode = DEFAULT_ENCODE;
        }

        String result = null;

        BufferedReader bufferedReader = null;
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, so the result stays
            // null.
            URL url = new URL(routingData);
            connection = (HttpURLConnection) url.openConnection();

            // 设置请求连接超时时间
            connection.setConnectTimeout(connectionTimeout);
            // 设置读取返回值超时时间
            connection.setReadTimeout(readTimeout);
            // 设置请求为post模式
            connection.setDoOutput(true);
            connection.setDoInput(true);
            if (!Validators.isEmpty(userAgent)) {
                connection.setRequestProperty("User-agent",userAgent);
            }
            connection.setRequestMethod("POST");

            // 设置清求网络头参数
            if(headers!=null){
               // Caller headers go in before Accept-Encoding, so setRequestProperty below replaces
               // any Accept-Encoding the caller supplied.
               for (String  key : headers.keySet()){
                    connection.addRequestProperty(key,headers.get(key));
               }
            }
            // With Accept-Encoding set explicitly, the reply is unzipped by this method when the
            // server reports gzip.
            if (acceptGzip) {
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }

            // 向服务器写入清求参数
            OutputStream outputStream = connection.getOutputStream();
            // getBytes() uses the platform default charset, not encode; the form string is already
            // URL-encoded ASCII for the values.
            outputStream.write(bodyData.getBytes());
            outputStream.flush();
            outputStream.close();

            // 获取访问状态
            int responseCode = connection.getResponseCode();
            // The code is only logged; for status 400 and above getInputStream throws an
            // IOException, so the method returns null.
            LogUtils.debug(TAG, "HttpURLConnection responseCode." + responseCode);
            // Only an exact lowercase "gzip" Content-Encoding triggers decompression; any other
            // value is read as plain text.
            if ("gzip".equals(connection.getContentEncoding())) {
                // 解析gzip结果
                GZIPInputStream gzis = new GZIPInputStream(connection.getInputStream());
                bufferedReader = new BufferedReader(new InputStreamReader(gzis, encode), DEDAULT_BUFFER_SIZE);
            } else {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), encode), DEDAULT_BUFFER_SIZE);
            }

            StringBuilder recultBuild = new StringBuilder();
            // readLine drops line endings, so lines are rejoined with "\n": "a\r\nb\n" comes back
            // as "a\nb". An empty body gives "", not null.
            String line = bufferedReader.readLine();
            if (null != line) {
                recultBuild.append(line);
                line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    recultBuild.append("\n" + line);
                }
            }
            result = recultBuild.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed before the connection is released; a close failure is ignored
            // because the result is already built.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Logs the result, which is null after a failure, and the elapsed time for every call.
        LogUtils.debug(TAG, "请求结果:" + result);
        LogUtils.debug(TAG, "请求:" + routingData + "耗时:" + (System.currentTimeMillis() - startTime) + "毫秒");

        return result;
    }

    // 使用HttpUrlConnection的POST请求
    public static String HttpPost(Context context, String url, String requestData) {
        // Posts requestData unchanged with a fixed User-Agent and no common parameters or signing;
        // context is needed only for the toasts.
        String result = null;
        BufferedReader bufferedReader = null;
        HttpURLConnection connection = null;
        try {
            URL cpanelUrl = new URL(url);
            connection = (HttpURLConnection) cpanelUrl.openConnection();

            // 设置请求连接超时时间
            connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            // 设置读取返回值超时时间
            connection.setReadTimeout(DEFAULT_CONNECTION_TIMEOUT);
            // 设置请求为post模式
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Uses the 12000 ms connection timeout for reads as well, and sets no Accept-Encoding,
            // so the body is read as plain text.
            connection.setRequestProperty("User-Agent", "weike_client");
            connection.setRequestMethod("POST");

            // 向服务器写入清求参数
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(requestData.getBytes());
            outputStream.flush();
            outputStream.close();

            // 获取访问状态
            int responseCode = connection.getResponseCode();
            // Shows the response code to the user on every call, before the body is read.
            ToastUtils.displayTextShort(context, "认证请求responseCode：" + responseCode);
            LogUtils.debug(TAG, "HttpURLConnection responseCode." + responseCode);
            // Status 400 and above makes getInputStream throw, which leads to the exception toast
            // and a null result.
            bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), DEFAULT_ENCODE), DEDAULT_BUFFER_SIZE);
            StringBuilder recultBuild = new StringBuilder();
            String line = bufferedReader.readLine();
            if (null != line) {
                recultBuild.append(line);
                line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    recultBuild.append("\n" + line);
                }
            }
            result = recultBuild.toString();
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.displayTextShort(context, "认证请求Exception：" + e.getMessage());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    // 普通HTTP
    public static String HttpGet(String url, String userAgent) {
        // Plain GET with no parameters added; the result is null on any IOException, including
        // error statuses.
        String result = null;
        BufferedReader bufferedReader = null;
        HttpURLConnection connection = null;
        try {
            URL cpanelUrl = new URL(url);
            connection = (HttpURLConnection) cpanelUrl.openConnection();

            // 设置请求连接超时时间
            connection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            // 设置读取返回值超时时间
            connection.setReadTimeout(DEFAULT_CONNECTION_TIMEOUT);
            // 只允许输入：开启输出时Android的连接会把GET改成POST
            connection.setDoOutput(false);
            connection.setDoInput(true);
            // The User-agent header is sent only when userAgent is non-empty.
            connection.setRequestMethod("GET");

            if (!Validators.isEmpty(userAgent)) {
                connection.setRequestProperty("User-agent",userAgent);
            }

            // 获取访问状态
            int responseCode = connection.getResponseCode();
            LogUtils.debug(TAG, "HttpURLConnection Get responseCode." + responseCode);
            // Lines are rejoined with "\n" exactly as in requestByHttpUrlConnection.
            bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), DEFAULT_ENCODE), DEDAULT_BUFFER_SIZE);
            StringBuilder recultBuild = new StringBuilder();
            String line = bufferedReader.readLine();
            if (null != line) {
                recultBuild.append(line);
                line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    recultBuild.append("\n" + line);
                }
            }
            result = recultBuild.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        LogUtils.debug(TAG, "HttpURLConnection Get result" + result);
        return result;
    }

    /**
     * Adds only timestamp, appVersion and sign, and signs before any file is attached, so only
     * text params reach the signing call.
     */
    @SuppressWarnings("rawtypes")
    public static void uploadFile(String routingData, Map<String, String> params, String bodyData, Map<String, File> fileParams, RequestCallBack<String> cb) {
        // 生成公共参数
        params.put("timestamp", System.currentTimeMillis() + "");
        params.put("appVersion", PreferenceModel.instance(AppApplication.getApplication()).getString("app.version", "unknow"));
        params.put("sign", SecurityUtils.getHttpParamsSecuryKey(params, ""));

        // Copies every entry as-is, with no empty-value filter unlike the form-string path.
        RequestParams httpParams = new RequestParams();
        Set<Entry<String, String>> entry = params.entrySet();
        for (Entry<String, String> e : entry) {
            String k = e.getKey();
            String v = e.getValue();

            httpParams.put(k, v);
        }

        // Attaching a file can throw; the first failure reports "file not found" through cb with
        // status -1 and returns without sending.
        Set<Entry<String, File>> fileEntry = fileParams.entrySet();
        for (Entry<String, File> e : fileEntry) {
            String k = e.getKey();
            File v = e.getValue();

            try {
                httpParams.put(k, v);
            } catch (Exception ex) {
                LogUtils.error(TAG, ex);
                cb.onFailure(ex, -1, "文件未找到");
                return;
            }
        }

        LogUtils.debug(TAG, httpParams.toString());
        AnHttpUtils http = new AnHttpUtils();
        // The outcome reaches the caller only through cb.
        http.post(routingData, httpParams, cb);
    }

    /**
     * 上传文件
     *
     * @param routingData 上传地址
     * @param file        要上传的文件
     * @param cb          回调
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void uploadFile(String routingData, File file, RequestCallBack<String> cb) {
        // Sends the file under the form field name "fileItems" with no other parameters.
        RequestParams httpParams = new RequestParams();
        if (file != null && file.exists()) {
            try {
                httpParams.put("fileItems", file);
                AnHttpUtils http = new AnHttpUtils();
                http.post(routingData, httpParams, cb);
            } catch (Exception ex) {
                // An exception here is only logged, so cb gets no call on this path.
                LogUtils.error(TAG, ex.getMessage(), ex);
            }
        } else {
            // A null or missing file reports failure with a null throwable and status -1, and
            // nothing is sent.
            cb.onFailure(null, -1, "文件未找到");
        }
    }

    /**
     * 生成签名
     *
     * @param masterSecret 签名密钥
     * @param params       请求参数 有序排列；参数值为int、String、Long的参与签名排序
     * @return 请求参数对应的签名值
     * @throws IllegalArgumentException 如果masterSecret或params为null，抛出此异常
     */
    @SuppressWarnings("unchecked")
    public static String makeSign(String masterSecret, Map<String, Object> params)
            throws IllegalArgumentException {
        // Concatenates masterSecret with each key and value in sorted key order, without
        // separators, and hashes the result with getMD5String.
        if (masterSecret == null || params == null) {
            throw new IllegalArgumentException("masterSecret and params can not be null.");
        }

        SortedMap<String, Object> param_sort = null;
        // A SortedMap is used as given, keeping its own comparator order. Any other map is copied
        // into a TreeMap in natural String order, which throws NullPointerException on a null key.
        if (params instanceof SortedMap) {
            param_sort = (SortedMap<String, Object>) params;
        } else {
            param_sort = new TreeMap<String, Object>(params);
        }

        StringBuilder s = new StringBuilder(masterSecret);
        for (Entry<String, Object> entry : param_sort.entrySet()) {
            Object value = entry.getValue();
            // Values of any other type, null included, are skipped together with their key. For
            // example, secret "k" with {b:2, a:"x", c:1.5} hashes "kaxb2".
            if (value instanceof String || value instanceof Integer || value instanceof Long) {
                s.append(entry.getKey()).append(entry.getValue());
            }
        }

        return getMD5String(s.toString());
    }

    /**
     * Returns 32 lowercase hex chars for the 16-byte MD5 digest, or "" if MD5 is unavailable.
     */
    public static String getMD5String(String s) {
        String digestStr = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            md.update(s.getBytes());
            byte[] digest = md.digest();

            digestStr = toHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digestStr;
    }

    /**
     * Lookup table indexed by a 4-bit value from 0 to 15, giving lowercase hex.
     */
    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Writes each byte as two chars, high nibble first, so the output length is always twice the
     * input length.
     */
    private static String toHexString(byte[] b) {
        // byte数组转十六进制字符串
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xf0 before the unsigned shift drops the sign bits from promotion to
            // int: byte -1 gives 0xf0 >>> 4 = 15, then 15 from the low mask, so "ff".
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

}
