package com.selmelia.weike.android.util;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.http.client.RequestCallBack;
import com.selmelia.weike.android.AppTestBase;
import com.selmelia.weike.android.entity.LoginedUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J28: HttpUtils' signed POST, GET, POST with its toast, both multipart uploads and the sign helpers. */
public class HttpUtilsTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void requestsAndUploadsReachTheBackend() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        String etoh = user.getWebsiteConfig().getEtohUrl();

        // signed POST with the common parameters: the stand-in checks the sign (a bad one is "签名错误")
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", "p1001");
        params.put("publicId", "pub01");
        JSONObject reply = JSON.parseObject(HttpUtils.requestURLPost(etoh + "/public/2/bindPublicJudge.json", params, null));
        assertEquals(reply.toJSONString(), "1", reply.getString("success"));
        assertEquals("阳光小学", reply.getString("name"));
        Map<String, String> sent = backend.requests("/public/2/bindPublicJudge.json").get(0);
        assertEquals("1", sent.get("device"));
        assertEquals("english", sent.get("app"));
        assertEquals("p1001", sent.get("loginUserId"));
        assertEquals("100", sent.get("mapType"));

        assertTrue(HttpUtils.HttpGet("http://file.sample-host.example/weike/englishProtocol.html", "weike_client")
                .contains("User agreement"));

        String forbidden = HttpUtils.HttpPost(app, etoh + "/forbiddenWords/check.htm", "words=gambling&userId=p1001");
        assertTrue(JSON.parseObject(forbidden).getBooleanValue("forbidden"));
        assertEquals("认证请求responseCode：200", ShadowToast.getTextOfLatestToast());

        File clip = new File(app.getCacheDir(), "voice.amr");
        Files.write(clip.toPath(), "#!AMR\nvoice".getBytes(StandardCharsets.UTF_8));
        Map<String, File> files = new HashMap<String, File>();
        files.put("fileItem", clip);
        Map<String, String> form = new HashMap<String, String>();
        form.put("userId", "p1001");
        final String[] answer = new String[2];
        HttpUtils.uploadFile(etoh + "/uploadSound.htm?ticket=" + user.getTicket(), form, "p1001", files, callback(answer, 0));
        HttpUtils.uploadFile(etoh + "/uploadImage.htm", clip, callback(answer, 1));
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return answer[0] != null && answer[1] != null;
            }
        }, 10000));
        for (String a : answer) {
            assertEquals(a, "1", JSON.parseObject(a).getString("success"));
            assertArrayEquals(Files.readAllBytes(clip.toPath()), backend.file(JSON.parseObject(a).getString("message")));
        }

        final String[] missing = new String[1];
        HttpUtils.uploadFile(etoh + "/uploadImage.htm", new File(app.getCacheDir(), "none.jpg"), callback(missing, 0));
        assertEquals("文件未找到", JSON.parseObject(missing[0]).getString("message"));
    }

    @Test
    public void signHelpers() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HttpUtils.getMD5String("abc"));
        Map<String, Object> params = new TreeMap<String, Object>();
        params.put("b", 2);
        params.put("a", "x");
        params.put("c", 3L);
        params.put("d", 1.5d);
        assertEquals(HttpUtils.getMD5String("keyax" + "b2" + "c3"), HttpUtils.makeSign("key", new HashMap<String, Object>(params)));
    }

    private static RequestCallBack<String> callback(final String[] answer, final int i) {
        return new RequestCallBack<String>() {
            @Override
            public void onSuccess(String result) {
                answer[i] = result;
            }

            @Override
            public void onFailure(Throwable error, int errorNo, String strMsg) {
                answer[i] = "{\"success\":\"0\",\"message\":\"" + strMsg + "\"}";
            }
        };
    }
}
