/*
 * Stand-in for the app's backend and the outside hosts it names (part of BackendServer):
 * the in-memory state (seeded from seed.json), the stored files and the shared helpers.
 */
package standin.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** State of the stand-in: a JSON tree (users, classes, circles, shares, ...) plus the stored files by path. */
final class Store {
    /** display prefix of the cloud store (files.example, cloudfile.example, fileserver.example serve the same files) */
    static final String CLOUD = "http://files.example";
    /** path prefix of files uploaded to the site itself (storeType 0) */
    static final String SITE = "/upload/site/";

    final JSONObject db;
    final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

    Store(JSONObject seed) {
        db = seed;
        db.remove("_comment");
        JSONObject seedFiles = (JSONObject) db.remove("files");
        if (seedFiles != null) {
            for (String path : seedFiles.keySet()) {
                files.put(normalize(path), Base64.getMimeDecoder().decode(seedFiles.getString(path)));
            }
        }
        JSONObject pages = (JSONObject) db.remove("pages");
        if (pages != null) {
            for (String path : pages.keySet()) {
                files.put(normalize(path), utf8(pages.getString(path)));
            }
        }
    }

    /** Seed from -Dweike.backend.seed=<file>, else seed.json beside this class on the classpath, else stubs/standin/backend/seed.json. */
    static JSONObject loadSeed() throws IOException {
        String path = System.getProperty("weike.backend.seed");
        InputStream in = null;
        if (path != null && !path.isEmpty()) {
            in = new FileInputStream(path);
        } else {
            in = Store.class.getResourceAsStream("seed.json");
            File f = new File("stubs/standin/backend/seed.json");
            if (in == null && f.isFile()) {
                in = new FileInputStream(f);
            }
        }
        if (in == null) {
            throw new IOException("seed.json not found (set -Dweike.backend.seed=<path>)");
        }
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                b.write(buf, 0, n);
            }
            return JSON.parseObject(b.toString("UTF-8"), Feature.OrderedField);
        } finally {
            in.close();
        }
    }

    // ---- state access ----

    JSONArray arr(String name) {
        JSONArray a = db.getJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            db.put(name, a);
        }
        return a;
    }

    JSONObject obj(String name) {
        JSONObject o = db.getJSONObject(name);
        if (o == null) {
            o = new JSONObject(true);
            db.put(name, o);
        }
        return o;
    }

    /** Items of a collection whose field equals the value. */
    List<JSONObject> where(String collection, String field, String value) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < arr(collection).size(); i++) {
            JSONObject o = arr(collection).getJSONObject(i);
            if (value != null && value.equals(o.getString(field))) {
                out.add(o);
            }
        }
        return out;
    }

    JSONObject first(String collection, String field, String value) {
        List<JSONObject> l = where(collection, field, value);
        return l.isEmpty() ? null : l.get(0);
    }

    byte[] file(String path) {
        return files.get(normalize(path));
    }

    /** Display URL of a stored path: site uploads on the API host, the rest on the cloud file host. */
    String url(Http.Request r, String path) {
        if (path == null || path.isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path == null ? "" : path;
        }
        String p = normalize(path);
        return p.startsWith(SITE) ? "http://" + r.headers.get("host") + p : CLOUD + p;
    }

    // ---- helpers ----

    /** Same clock as the app (under Robolectric both read the sandbox clock). */
    static long now() {
        return System.currentTimeMillis();
    }

    static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String normalize(String path) {
        String p = path.replace('\\', '/').replaceAll("/{2,}", "/");
        return p.startsWith("/") ? p : "/" + p;
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(utf8(s));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's request sign: md5(key + k1 + v1 + k2 + v2 ...) over the fields sorted by name, without "sign"
     * and without empty values (the form post drops those, so the app does not sign them).
     */
    static String sign(Map<String, String> fields, String key) {
        StringBuilder s = new StringBuilder(key);
        for (Map.Entry<String, String> e : new java.util.TreeMap<String, String>(fields).entrySet()) {
            if (!"sign".equals(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty()) {
                s.append(e.getKey()).append(e.getValue());
            }
        }
        return md5(s.toString());
    }

    /** Reverses the app's SecurityUtils.encrypt: AES/ECB/PKCS5Padding, key = MD5(key), Base64 text. */
    static String decrypt(String base64, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(utf8(key)), "AES"));
        return new String(c.doFinal(Base64.getMimeDecoder().decode(base64)), "UTF-8");
    }

    /** The app's QR-code key (SecurityUtils.getHttpParamsSecuryDesKey): DES/ECB/PKCS5Padding with the key's first 8 bytes over "k1=v1&k2=v2..." sorted by name, Base64 without line breaks. */
    static String desSign(Map<String, String> fields, String key) throws Exception {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : new java.util.TreeMap<String, String>(fields).entrySet()) {
            s.append(s.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        byte[] k = java.util.Arrays.copyOf(utf8(key), 8);
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
        return Base64.getEncoder().encodeToString(c.doFinal(utf8(s.toString())));
    }

    static String mime(String path) {
        String p = path.toLowerCase(Locale.US);
        String ext = p.substring(p.lastIndexOf('.') + 1);
        if ("jpg".equals(ext) || "jpeg".equals(ext)) {
            return "image/jpeg";
        }
        if ("png".equals(ext) || "gif".equals(ext) || "webp".equals(ext)) {
            return "image/" + ext;
        }
        if ("amr".equals(ext) || "mp3".equals(ext)) {
            return "audio/" + ("mp3".equals(ext) ? "mpeg" : ext);
        }
        if ("mp4".equals(ext)) {
            return "video/mp4";
        }
        if ("html".equals(ext) || "htm".equals(ext)) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    static Http.Response json(int status, Object o) {
        return Http.Response.text(status, "application/json", JSON.toJSONString(o));
    }

    static JSONObject ok(String message) {
        JSONObject o = new JSONObject(true);
        o.put("success", "1");
        o.put("message", message);
        return o;
    }

    static JSONObject fail(String message) {
        JSONObject o = new JSONObject(true);
        o.put("success", "0");
        o.put("message", message);
        return o;
    }
}
