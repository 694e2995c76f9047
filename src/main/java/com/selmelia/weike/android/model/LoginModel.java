package com.selmelia.weike.android.model;

import android.content.Context;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.activity.BaseActivity2;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginUser;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.entity.WebsiteConfig;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.tabfragment.BaseFragmentActivity;
import com.selmelia.weike.android.util.HttpUtils;
import com.selmelia.weike.android.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 同步的网络登录（在工作线程调用 {@link #login()}）。
 * 成功时把新用户装为当前登录用户（ApplicationConfigHelper 和三个 Activity 基类），保存身份列表、
 * 云存储开关和密钥，并保存登录记录。
 */
public class LoginModel {
    private static final String TAG = "LoginModel";

    private final Context context;
    private final WebsiteConfig websiteConfig;
    private final LoginUser loginUser;
    private final boolean autoLogin;
    private final boolean savePassword;

    /**
     * @param autoLogin    成功后保存的登录记录是否自动登录。身份切换传 true；启动页重新登录传 false，
     *                     由它自己在成功后打开自动登录。
     * @param savePassword 成功后保存的登录记录是否带密码。两个调用方都传 false，并在成功后自己把密码写回记录。
     * @param handler      调用方的界面 Handler。login() 只做数据工作，界面更新由调用方自己 post，所以不保留它。
     */
    public LoginModel(Context context, WebsiteConfig websiteConfig, LoginUser loginUser, boolean autoLogin,
                      boolean savePassword, Handler handler) {
        this.context = context;
        this.websiteConfig = websiteConfig == null ? new WebsiteConfig() : websiteConfig;
        this.loginUser = loginUser;
        this.autoLogin = autoLogin;
        this.savePassword = savePassword;
    }

    /**
     * POST etohUrl + "/login.htm"（username、password、loginMode）。
     * 成功：success = true，object = 新的登录用户；失败：success = false，message = 服务器的 message 或错误说明。
     */
    public Results login() {
        Results results = new Results();
        results.setSuccess(false);

        Map<String, String> params = new HashMap<String, String>();
        params.put("username", loginUser.getUsername());
        params.put("password", loginUser.getPassword());
        params.put("loginMode", String.valueOf(loginUser.getLoginMode()));
        String reply = HttpUtils.requestURLPost(websiteConfig.getEtohUrl() + "/login.htm", params, null);
        if (Validators.isEmpty(reply)) {
            results.setMessage("网络请求失败");
            return results;
        }

        JSONObject root;
        LoginedUser user;
        try {
            root = JSON.parseObject(reply);
            if (root == null) {
                results.setMessage("登录数据解析失败");
                return results;
            }
            if (!"1".equals(root.getString("success"))) {
                results.setMessage(root.getString("message"));
                return results;
            }
            user = root.getObject("user", LoginedUser.class);
        } catch (JSONException e) {
            LogUtils.error(TAG, "登录数据解析失败", e);
            results.setMessage("登录数据解析失败");
            return results;
        }
        if (user == null) {
            results.setMessage("登录数据解析失败");
            return results;
        }

        user.setLogin(true);
        user.setWebsiteConfig(websiteConfig);
        ApplicationConfigHelper.setLastLoginUserInfo(user);
        BaseActivity.setLoginedUser(user);
        BaseActivity2.setLoginedUser(user);
        BaseFragmentActivity.setLoginedUser(user);

        // 可切换的身份列表（FragmentMe 读取）
        JSONArray identities = root.getJSONArray("identities");
        PreferenceModel.instance(context).saveSystemProperties("weike.selectedIdentity",
                identities == null ? "" : identities.toJSONString(), Types.STRING);

        // 云存储（UpYun）开关按用户保存，密钥保存在 "upYun" 下
        JSONObject upYun = root.getJSONObject("upYun");
        new NoticeDB(context, user.getUserId()).setNoticeState("enable", upYun != null && upYun.getBooleanValue("enable"));
        if (upYun != null) {
            new NoticeDB(context, "upYun").setStringValue("apiSecret", upYun.getString("apiSecret"));
        }

        // 登录记录（地区 = 刚装入的用户的站点地区）
        LoginUser record = JSON.parseObject(JSON.toJSONString(loginUser), LoginUser.class);
        record.setAutoLogin(autoLogin);
        if (!savePassword) {
            record.setPassword("");
        }
        DBManager.getLoginUserDaoAdapter().modifyLoginUser(record);

        results.setSuccess(true);
        results.setMessage(root.getString("message"));
        results.setObject(user);
        return results;
    }
}
