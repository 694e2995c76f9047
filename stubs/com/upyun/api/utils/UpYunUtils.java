/* Stand-in for the UpYun form-upload Android SDK (not served by any registry): policy and signature helpers. */
package com.upyun.api.utils;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;

/**
 * UpYun 表单上传的 policy 和签名。
 */
public class UpYunUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * 生成 policy：{"save-key","expiration","bucket"} 的 JSON 经 Base64（无换行）编码。
     *
     * @param saveKey    保存路径
     * @param expiration 过期时间（秒级时间戳）
     * @param bucket     空间名
     */
    public static String makePolicy(String saveKey, long expiration, String bucket) throws Exception {
        JSONObject json = new JSONObject(true);
        json.put("save-key", saveKey);
        json.put("expiration", expiration);
        json.put("bucket", bucket);
        return Base64.encodeToString(json.toString().getBytes("UTF-8"), Base64.NO_WRAP);
    }

    /**
     * @return source（UTF-8）的 MD5，小写十六进制
     */
    public static String signature(String source) {
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
