/*
 * Produces request signatures and encrypted strings for API parameters. Both signing methods first
 * copy the parameters into a TreeMap, so entries are read in ascending key order whatever map type
 * the caller passes. One method hashes a key-prefixed concatenation with MD5 and returns lowercase
 * hex. The other DES-encrypts a query-style string and Base64-encodes it. Every string-to-byte
 * step uses UTF-8, and md5 serves both signing and AES key derivation.
 */
package com.selmelia.weike.android.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 接口参数签名与加密
 */
public class SecurityUtils {

    private static final String CHARSET = "UTF-8";

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * 请求签名：key + 参数名1 + 参数值1 + 参数名2 + 参数值2 ...（按参数名排序，不含sign和空值）的MD5（小写十六进制）
     */
    public static String getHttpParamsSecuryKey(Map<String, String> params, String key) {
        // Worked example: key "k" and params {b=2, a=1, sign=x, c=""} give the string "ka1b2"
        // before hashing. sign and the empty value are skipped, and keys are ordered a before b.
        StringBuilder sb = new StringBuilder(key == null ? "" : key);
        // TreeMap orders keys with String.compareTo, which is case-sensitive, so uppercase names
        // sort before lowercase ones.
        for (Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            String value = entry.getValue();
            // 空值不会被提交，也不参与签名
            if ("sign".equals(entry.getKey()) || value == null || value.length() == 0) {
                continue;
            }
            sb.append(entry.getKey()).append(value);
        }
        return toHexString(md5(getBytes(sb.toString())));
    }

    /**
     * 二维码签名：参数按名称排序拼成"k1=v1&k2=v2"，用key的前8字节做DES/ECB/PKCS5Padding加密后Base64（可能含换行）
     */
    public static String getHttpParamsSecuryDesKey(Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        for (Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            // Unlike the MD5 signature, empty strings are kept here and only null values are
            // dropped. For example, {b=2, a=1} becomes "a=1&b=2".
            if (entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        // DES takes exactly 8 key bytes. A longer key is cut to its first 8 UTF-8 bytes, and a
        // shorter one is padded with zero bytes.
        byte[] keyBytes = new byte[8];
        byte[] source = getBytes(key);
        System.arraycopy(source, 0, keyBytes, 0, Math.min(source.length, keyBytes.length));
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "DES"));
            // Base64.DEFAULT inserts line breaks, so the result can contain newline characters.
            return Base64.encodeToString(cipher.doFinal(getBytes(sb.toString())), Base64.DEFAULT);
        } catch (GeneralSecurityException e) {
            // Cipher failures are rethrown unchecked, so the method declares no checked exception.
            throw new IllegalStateException("DES加密失败", e);
        }
    }

    /**
     * AES/ECB/PKCS5Padding加密，密钥为key的MD5（16字节，任意长度的key都可用），结果Base64（不换行）
     */
    public static String encrypt(String plain, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The MD5 of the key is always 16 bytes, which selects AES-128 whatever the key's length.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5(getBytes(key)), "AES"));
        return Base64.encodeToString(cipher.doFinal(getBytes(plain)), Base64.NO_WRAP);
    }

    private static byte[] md5(byte[] data) {
        try {
            // Every Java platform must provide MD5 and UTF-8, so these checked exceptions are
            // turned into unchecked ones.
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] getBytes(String s) {
        try {
            return s.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Each byte gives two hex digits, high nibble first. The masks remove sign extension,
            // so byte -1 (0xff) becomes "ff".
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }
}
