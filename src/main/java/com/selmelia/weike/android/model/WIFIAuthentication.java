/*
 * Logs the user in to a WiFi portal in two HTTP steps, but only when the connected SSID appears in
 * a comma-separated list stored for the user's map type. checkArea is the entry point. When the
 * stored lists are stale, it first downloads fresh ones with getWebSSIDs, which saves them to
 * preferences and schedules checkArea again. start then fetches a plain web page to get a redirect
 * link. authStepTwo follows that link, reads the form target from the reply, and posts the user's
 * name, password and the IP values taken from the link.
 */
package com.selmelia.weike.android.model;

import android.content.Context;
import android.net.Uri;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.util.ArrayUtils;
import com.selmelia.weike.android.util.DateUtils;
import com.selmelia.weike.android.util.FileUtils;
import com.selmelia.weike.android.util.HttpUtils;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.JsoupUtils;
import com.selmelia.weike.android.util.NetWorkUtils;
import com.selmelia.weike.android.util.ThreadUtils;
import com.selmelia.weike.android.util.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * WIFI网络认证类
 */
public class WIFIAuthentication {

    /** 日志标示 */
    private static final String TAG = "WIFIAuthentication";

    public static void start(Context context, LoginedUser loginedUser) {
        // 微课分配的WiFi请求百度首页
        String wifiBaidu = "http://www.baidu.com";
        // The second argument is null here, while authStepTwo passes weike_client in the same
        // position.
        String xmlContent = HttpUtils.HttpGet(wifiBaidu, null);
        // 页面跳转目标地址解析
        String wifiRedict = JsoupUtils.getHrefFromHtmlForWIFI(xmlContent);
        // An empty result means no redirect link was found in the reply. The raw reply is saved to
        // AC.log under LOG_OUT_PATH before giving up.
        if (Validators.isEmpty(wifiRedict)) {
            ToastUtils.displayTextLong(context, "连接百度返回地址解析失败");
            StringBuilder sb = new StringBuilder();
            sb.append("AC返回报文:").append("\n").append(xmlContent);
            File file = new File(Constants.LOG_OUT_PATH);
            if (!file.exists()) {
                file.mkdirs();
            }
            FileUtils.writeLogcat(sb.toString(), Constants.LOG_OUT_PATH + "AC.log", context);
            return;
        }
        authStepTwo(context, wifiRedict, loginedUser);
    }

    /**
     * http请求第二步
     * 
     * @param wifiRedict
     * @param loginedUser
     */
    public static void authStepTwo(Context context, String wifiRedict, LoginedUser loginedUser) {
        if (Validators.isEmpty(wifiRedict)) {
            return;
        }

        // wlanuserip and wlanacip come from the redirect link's query string. If either is absent,
        // Uri returns null, and that null is put into the parameter map unchanged.
        Uri parseUrl = Uri.parse(wifiRedict);
        String userip = parseUrl.getQueryParameter("wlanuserip");
        String acip = parseUrl.getQueryParameter("wlanacip");

        String xmlContent = HttpUtils.HttpGet(wifiRedict, "weike_client");
        if (Validators.isEmpty(xmlContent)) {
            ToastUtils.displayTextLong(context, "Portal返回xml为空，请求地址：" + wifiRedict);
            return;
        }
        // The portal's XML names the URL that the login form is posted to. When that URL cannot be
        // found, the toast shows both the redirect URL and the raw XML.
        String wifiPost = JsoupUtils.getHrefFromXMLForWIFI(xmlContent);
        if (Validators.isEmpty(wifiPost)) {
            ToastUtils.displayTextLong(context, "Portal返回xml解析失败，请求地址:" + wifiRedict + "\nxml：" + xmlContent);
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("UserName", loginedUser.getUsername()); // 账号
        params.put("Password", loginedUser.getPassword());// 密码
        params.put("UserIP", userip); // 接口参数
        params.put("ACIP", acip);// 接口参数
        // HashMap keeps no fixed order, so the order of the four fields in the joined string is
        // not guaranteed.
        String postParam = HttpUtils.getParams(params);

        // The POST result is not examined here; whether the login succeeded is left to
        // HttpUtils.HttpPost.
        HttpUtils.HttpPost(context, wifiPost, postParam);

    }

    /*
     * ********************************************************************
     * 判断当前网络是否需要微课认证 从服务器获取
     * *************************************************************************
     */
    /**
     * 从服务器上下载微课网络的配置
     * 
     * @param loginedUser
     * @param needNext
     */
    public static void getWebSSIDs(final Context context, final LoginedUser loginedUser, final boolean needNext) {
        final BaseHttpTask asyncTask = new BaseHttpTask(context, false);
        asyncTask.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results results) {

                @SuppressWarnings("unchecked")
                Map<Integer, String> websSSIDs = (Map<Integer, String>) results.getObject();
                PreferenceModel preferenceModel = PreferenceModel.instance(AppApplication.getApplication());
                // Each area number becomes its own preference key. For example, entry 2 -> "A,B"
                // is stored as ssid.area:2 = A,B. Areas missing from the reply keep whatever value
                // was stored earlier.
                for (int key : websSSIDs.keySet()) {
                    String value = websSSIDs.get(key);

                    // 加入到配置文件，key=ssid.area:x x=1 2 3...
                    preferenceModel.putString("ssid.area:" + key, value);
                }

                // 设置时间戳
                preferenceModel.putLong("ssid_timestamp", System.currentTimeMillis());

                // 接着向下执行逻辑
                if (needNext) {
                    // The timestamp was just set to the current time, so when the scheduled
                    // checkArea runs, it reads the fresh lists instead of fetching again.
                    ThreadUtils.schedule(new Runnable() {
                        @Override
                        public void run() {
                            checkArea(context, loginedUser);
                        }
                    });
                }

            }
        });
        // Turns the JSON reply into the Integer-to-String map that the success callback casts
        // results.getObject() to.
        asyncTask.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
            @Override
            public Object dataCallback(JSONObject resultJson) throws JSONException {

                return JsonEntityUtils.getConfigSSIDs(resultJson);
            }
        });
        // The ticket goes in the first Params. The config URL, built from the site's etoh URL plus
        // /wifi/ssidConfig.json, goes in the second.
        Params params = new Params(loginedUser.getTicket());
        String ssidUrl = loginedUser.getWebsiteConfig().getEtohUrl() + "/wifi/ssidConfig.json";
        asyncTask.execute(params, new Params(ssidUrl));

    }

    /**
     * 从本地中获取当前的地区ssid，然后判断当前ssid是否需要认证，如果ssid不在地区ssid中，则不进行认证
     * 
     * @param context
     * @param loginedUser
     */
    public static void checkArea(Context context, LoginedUser loginedUser) {
        PreferenceModel preferenceModel = PreferenceModel.instance(AppApplication.getApplication());
        // A missing timestamp reads as 0, so on the first call the comparison is made against 0,
        // which sends control to the refresh branch.
        long timeStamp = preferenceModel.getLong("ssid_timestamp", 0);
        if (!DateUtils.isInOneDay(timeStamp, System.currentTimeMillis())) {
            // 如果不在当天,则进行ssid的更新
            getWebSSIDs(context, loginedUser, true);
        } else {
            // 在当天则从本地配置中,获取当前地点内的所有ssid
            String ssidWeb = preferenceModel.getString("ssid.area:" + loginedUser.getMapType(), "");
            // When there is no list for the user's map type, no portal login is attempted.
            if (Validators.isEmpty(ssidWeb)) {
                // 地址内没有相应的ssid，则不进行微课网络认证
                return;
            }
            // The list is split on bare commas with no trimming, so "A,B" matches the SSID B, but
            // "A, B" would only match " B". With the list A,B stored for map type 2 and the
            // current SSID B, the check passes and start runs.
            String[] ssidStrs = ssidWeb.split(",");

            Set<String> areaSsidSet = new HashSet<String>(ArrayUtils.toListT(ssidStrs));
            // 获取当前ssid是否在list数组中
            String ssid = NetWorkUtils.getSSID(context);
            boolean findSSID = areaSsidSet.contains(ssid);
            if (!findSSID) {
                return;
            }
            // 否则进行认证
            WIFIAuthentication.start(context, loginedUser);
        }
    }

}
