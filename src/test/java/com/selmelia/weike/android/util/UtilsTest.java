/*
 * These tests drive BaseActivityUtils.dealQRScanResult and HttpUtils from a Robolectric activity,
 * using a user returned by signIn. Each scan goes through the scan helper, which waits for the
 * next started activity, checks its class and hands back the intent so the test can read its
 * extras. Order matters inside a test: getNextStartedActivity removes intents one at a time, and
 * ShadowToast reports only the latest toast. The HTTP test checks what the backend recorded and
 * stored, and gathers asynchronous upload results in Answer callbacks that waitFor polls.
 */
package com.selmelia.weike.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSON;
import com.selmelia.andframe.bigapple.http.client.RequestCallBack;
import com.selmelia.weike.android.AppTestBase;
import com.selmelia.weike.android.activity.BindSubscriptionActivity;
import com.selmelia.weike.android.activity.PCLoginActivity;
import com.selmelia.weike.android.activity.SubscriptionLoginActivity;
import com.selmelia.weike.android.activity.UserInfoActivity;
import com.selmelia.weike.android.activity.chat.ChatGroupInfoActivity;
import com.selmelia.weike.android.activity.common.CommonWebViewActivity;
import com.selmelia.weike.android.activity.mycircle.CircleInfoActivity;
import com.selmelia.weike.android.activity.myclass.MyClassSearchAddTwoActivity;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.LoginedUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** BaseActivityUtils.dealQRScanResult (+ getQRUrl, getUserToken) and HttpUtils (makeSign: md5("keyaxb2")). */
public class UtilsTest extends AppTestBase {

    /**
     * Each test appends a type and one payload parameter, e.g. QR + "USER&objectId=t3001" gives
     * "...qrcodeType=USER&objectId=t3001".
     */
    private static final String QR = "http://weike.example/qr?qrcodeType=";
    /**
     * setup() runs the activity through create, start and resume, so it can start activities and
     * show toasts; JUnit builds a new test instance, and so a new activity, for each test method.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Scans value with the fixed arguments true, true, "c5001", false and returns the started
     * intent, failing if that intent targets a different screen.
     */
    private Intent scan(LoginedUser user, String value, Class<?> screen) throws Exception {
        // "c5001" comes back as the child_id extra in the CLAZZ case.
        BaseActivityUtils.dealQRScanResult(activity, user, value, true, true, "c5001", false);
        // A one-element array lets the lambda keep the intent it polled, because a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        // Polls for up to 8000 ms. The result of waitFor is ignored, so a timeout shows up as a
        // NullPointerException on the next line.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null, 8000);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void qrScanReachesEachScreen() throws Exception {
        // parent01 gets success=true for SUBSCRIPTION_LOGIN, while parent01b in the next test gets
        // false.
        LoginedUser user = signIn("parent01", "123456");
        Intent i = scan(user, QR + "SUBSCRIPTION_LOGIN&qrcodeValue=pc-42", SubscriptionLoginActivity.class);
        assertTrue(i.getBooleanExtra("success", false) && "pc-42".equals(i.getStringExtra("qrcodeValue")));
        // publicList is read back as a serialized list of maps, and the first entry's name is
        // checked.
        assertEquals("阳光小学", ((List<Map<String, String>>) i.getSerializableExtra("publicList")).get(0).get("name"));
        assertEquals("家长课堂", scan(user, QR + "SUBSCRIPTION_BIND&publicId=pub02", BindSubscriptionActivity.class).getStringExtra("name"));
        assertEquals("pc-43", scan(user, QR + "PC_LOGIN&qrcodeValue=pc-43", PCLoginActivity.class).getStringExtra("qrcodeValue"));
        // For USER, the objectId becomes the user id of the EtohUser passed in the userinfo extra.
        i = scan(user, QR + "USER&objectId=t3001", UserInfoActivity.class);
        assertEquals("t3001", ((EtohUser) i.getSerializableExtra("userinfo")).getUserId());
        assertEquals("q8001", scan(user, QR + "CIRCLE&objectId=q8001", CircleInfoActivity.class).getStringExtra("circleId"));
        // CLAZZ carries both the scanned objectId and the child id given to dealQRScanResult.
        i = scan(user, QR + "CLAZZ&objectId=k7001", MyClassSearchAddTwoActivity.class);
        assertTrue("k7001".equals(i.getStringExtra("class_id")) && "c5001".equals(i.getStringExtra("child_id")));

        // a group-chat code from getQRUrl is valid before its salt time; the stand-in verifies its key
        String group = BaseActivityUtils.getQRUrl(user.getWebsiteConfig().getEtohUrl() + "/qrcode.htm", "g9001",
                "GROUP_CHAT", 100, System.currentTimeMillis() + 3600 * 1000L);
        // The code is built with type GROUP_CHAT, the value 100 and an expiry one hour ahead, and
        // it routes to the group-info screen with the group id.
        assertEquals("g9001", scan(user, group, ChatGroupInfoActivity.class).getStringExtra("chatGroupId"));
        // Fetching the same URL directly returns JSON whose objectId is the group id.
        assertEquals("g9001", JSON.parseObject(HttpUtils.HttpGet(group, null)).getString("objectId"));

        // any other link: in the web view with the user token, which the web app decrypts
        String url = scan(user, "http://jx.weike.example/app/homework.htm", CommonWebViewActivity.class).getStringExtra("url");
        // The scanned link has no query, so the token is appended after "?".
        assertEquals("http://jx.weike.example/app/homework.htm?token=" + BaseActivityUtils.getUserToken(user), url);
        // With the token, the page comes back rendered for the signed-in user.
        assertTrue(HttpUtils.HttpGet(url, null).contains("王芳"));
        // another site's link and a mail link open as they are: the token goes to the app's own sites only
        for (String other : new String[] {"http://elsewhere.example/page?a=1", "mailto:parent@example.com"}) {
            // Neither the foreign host nor the mailto link gains a token; the url extra equals the
            // scanned string.
            assertEquals(other, scan(user, other, CommonWebViewActivity.class).getStringExtra("url"));
        }

        // With the last argument true, no screen is started; the scan value is broadcast instead.
        BaseActivityUtils.dealQRScanResult(activity, user, url, false, false, null, true);
        // get(0) is the first broadcast this application has sent.
        Intent broadcast = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        // Action and extra are joined so one assertion checks both.
        assertEquals(Constants.ACTION_WEBVIEW_SCAN_QRCODE + url, broadcast.getAction() + broadcast.getStringExtra("scanValue"));
    }

    @Test
    public void qrScanNotBoundExpiredAndOffline() throws Exception {
        // This account is not bound to the subscription.
        LoginedUser user = signIn("parent01b", "123456");
        Intent i = scan(user, QR + "SUBSCRIPTION_LOGIN&qrcodeValue=pc-44", SubscriptionLoginActivity.class);
        // The default is true, so only an explicit false extra passes.
        assertFalse(i.getBooleanExtra("success", true));

        // The expiry is one hour in the past.
        String expired = BaseActivityUtils.getQRUrl("http://weike.example/qr", "g9001", "GROUP_CHAT", 100, System.currentTimeMillis() - 3600 * 1000L);
        BaseActivityUtils.dealQRScanResult(activity, user, expired, false, false, null, false);
        // The toast text means "QR code has expired".
        assertTrue(waitFor(() -> "二维码已过期".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BaseActivityUtils.dealQRScanResult(activity, user, QR + "USER&objectId=t3001", false, false, null, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The toast asks the user to connect to Wi-Fi or a cellular network first, and no screen
        // is opened.
        assertEquals("请先连接Wifi或蜂窝网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void httpRequestsAndUploads() throws Exception {
        LoginedUser user = signIn("parent01", "123456");
        String etoh = user.getWebsiteConfig().getEtohUrl();
        // the common parameters and the sign are added; the stand-in checks the sign (a bad one: "签名错误")
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", "p1001");
        params.put("publicId", "pub01");
        // Only userId and publicId are passed; the remaining fields checked below come from
        // requestURLPost itself.
        String reply = HttpUtils.requestURLPost(etoh + "/public/2/bindPublicJudge.json", params, null);
        assertEquals(reply, "阳光小学", JSON.parseObject(reply).getString("name"));
        // The backend keeps the parameters of each request to this path, so the last entry belongs
        // to the call above.
        List<Map<String, String>> all = backend.requests("/public/2/bindPublicJudge.json");
        Map<String, String> sent = all.get(all.size() - 1);
        // Expects device=1, loginUserId=p1001 and mapType=100 joined with spaces.
        assertEquals("1 p1001 100", sent.get("device") + " " + sent.get("loginUserId") + " " + sent.get("mapType"));

        // Sends a raw form body; the reply must flag the word as forbidden.
        reply = HttpUtils.HttpPost(activity, etoh + "/forbiddenWords/check.htm", "words=gambling&userId=p1001");
        assertTrue(reply, reply.contains("\"forbidden\":true"));
        // HttpPost shows the HTTP response code as a toast.
        assertEquals("认证请求responseCode：200", ShadowToast.getTextOfLatestToast());

        File clip = new File(activity.getCacheDir(), "voice.amr");
        Files.write(clip.toPath(), "#!AMR\nvoice".getBytes("UTF-8"));
        Map<String, File> files = new HashMap<String, File>();
        files.put("fileItem", clip);
        Answer sound = new Answer(), image = new Answer(), none = new Answer();
        // The multipart upload carries params, the user id and the file map, with the ticket in
        // the query string.
        HttpUtils.uploadFile(etoh + "/uploadSound.htm?ticket=" + user.getTicket(), params, "p1001", files, sound);
        HttpUtils.uploadFile(etoh + "/uploadImage.htm", clip, image);
        // This file is never created, so the upload must report failure through onFailure.
        HttpUtils.uploadFile(etoh + "/uploadImage.htm", new File(activity.getCacheDir(), "none.jpg"), none);
        // Only sound and image are awaited; none is asserted below without waiting.
        assertTrue(waitFor(() -> sound.value != null && image.value != null, 10000));
        for (Answer a : new Answer[] {sound, image}) {
            // The first argument is the failure text. The reply's "message" field is the stored
            // path, and the bytes stored there must equal the clip.
            assertArrayEquals(a.value, Files.readAllBytes(clip.toPath()), backend.file(JSON.parseObject(a.value).getString("message")));
        }
        // The failure message means "file not found".
        assertEquals("failed: 文件未找到", none.value);

        Map<String, Object> signed = new HashMap<String, Object>();
        signed.put("b", 2);
        signed.put("a", "x");
        signed.put("d", 1.5d);
        // The values are a String, an Integer and a Double, so the fixed digest pins how makeSign
        // turns each value into text and which entries it includes.
        assertEquals("8e0d79c2603cb1ef346fb6f2f3671fd5", HttpUtils.makeSign("key", signed));
    }

    /**
     * Keeps the last outcome of an upload as a single string.
     */
    static class Answer extends RequestCallBack<String> {
        /**
         * volatile, so a value written by the callback is visible to the thread polling it in
         * waitFor.
         */
        volatile String value;

        public void onSuccess(String result) {
            value = result;
        }

        public void onFailure(Throwable error, int errorNo, String strMsg) {
            // The "failed: " prefix separates a failure from a successful reply in the same field.
            value = "failed: " + strMsg;
        }
    }
}
