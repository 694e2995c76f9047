package com.selmelia.weike.android.tabfragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.weike.android.activity.common.CommonWebViewActivity;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.StudyBaoFast;
import com.selmelia.weike.android.enums.AppTypeEnum;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.model.UserLogModel;
import com.selmelia.weike.android.module.EnglishModuleActivity;
import com.selmelia.weike.android.util.BaseActivityUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.SkinChooseUtil;
import com.selmelia.weike.android.util.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.zdsoft.weixinserver.message.common.AbstractMessage;

/**
 * 标签页宿主（MainActivity）的基类。BaseFragment 的各个帮助方法都转到这里，所以成员保持 public。
 * 提供当前登录用户、当前用户的 NoticeDB、偏好设置、通知、应用启动和 URL 参数拼接，
 * 以及 Fragment 发来的命令入口 {@link #callByFragment(int, Object...)}。
 */
public class BaseFragmentActivity extends Activity {
    private static final String TAG = "BaseFragmentActivity";

    /** BaseFragmentActivity 界面共用的登录用户 */
    private static volatile LoginedUser loginedUser;

    /** 主线程 Handler，Fragment 从工作线程通过它回到界面 */
    public Handler handler = new Handler(Looper.getMainLooper());

    private final SkinChooseUtil skinChooseUtil = new SkinChooseUtil();

    /** 本界面打开的 NoticeDB 及其所属用户；updateNoticeDB 后重新打开 */
    private NoticeDB noticeDB;
    private String noticeDBUserId;

    /**
     * 当前登录用户：本类保存的已登录用户，否则为缓存的最后登录用户（未登录时为空用户，不为 null）。
     */
    public LoginedUser getLoginedUser() {
        LoginedUser user = loginedUser;
        if (user != null && user.isLogin()) {
            return user;
        }
        return ApplicationConfigHelper.getLastLoginedUserInfo();
    }

    public static void setLoginedUser(LoginedUser user) {
        loginedUser = user;
    }

    /**
     * 当前用户的 NoticeDB（用户变化时重新打开）。
     */
    public synchronized NoticeDB getNoticeDB() {
        String userId = getLoginedUser().getUserId();
        if (noticeDB == null || !TextUtils.equals(noticeDBUserId, userId)) {
            openNoticeDB(userId);
        }
        return noticeDB;
    }

    /**
     * 为当前用户重新打开 NoticeDB。
     */
    public synchronized void updateNoticeDB() {
        openNoticeDB(getLoginedUser().getUserId());
    }

    private void openNoticeDB(String userId) {
        noticeDB = new NoticeDB(this, userId);
        noticeDBUserId = userId;
    }

    public PreferenceModel getPreferenceModel() {
        return PreferenceModel.instance(this);
    }

    public SkinChooseUtil getSkinChooseUtil() {
        return skinChooseUtil;
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 取消本应用的全部通知（可在工作线程调用）。
     */
    public void cancelAllNotification() {
        NotificationManager manager = getNotificationManager();
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * Fragment 发来的命令（CallFragment.callActivity）。基类不处理，返回 false；宿主覆盖后处理。
     *
     * @param command 命令编号（CommandEnum.getValue()）
     * @param args 命令参数，可能为 null
     * @return 是否已处理
     */
    public boolean callByFragment(int command, Object... args) {
        LogUtils.debug(TAG, "未处理的命令：" + command);
        return false;
    }

    /**
     * 在消息通道上发送请求并等待应答。本应用没有消息客户端，通道从不连接，请求发不出去，
     * 所以直接以超时结束。
     */
    public AbstractMessage sendForResp(String des, String bizCode, AbstractMessage message, long timeOut)
            throws TimeoutException {
        throw new TimeoutException("消息通道未连接，请求未发送：" + bizCode + " -> " + des);
    }

    /**
     * 启动外部应用。className 为空时启动该包的启动界面；appParams 与 bundleEncript 作为附加数据传入。
     */
    public void startApp(Context context, String appCode, String packageName, String className, Map<String, Object> appParams,
            Bundle bundleEncript) {
        Intent intent;
        if (!TextUtils.isEmpty(className)) {
            intent = new Intent();
            intent.setClassName(packageName, className);
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        if (intent == null) {
            ToastUtils.displayTextShort(context, "应用未安装");
            return;
        }
        if (appParams != null) {
            for (Map.Entry<String, Object> entry : appParams.entrySet()) {
                putExtra(intent, entry.getKey(), entry.getValue());
            }
        }
        if (bundleEncript != null) {
            intent.putExtras(bundleEncript);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        LogUtils.info(TAG, "启动应用：" + appCode + "(" + packageName + ")");
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.error(TAG, "启动应用失败：" + appCode, e);
            ToastUtils.displayTextShort(context, "应用未安装");
        }
    }

    private static void putExtra(Intent intent, String key, Object value) {
        if (value instanceof Integer) {
            intent.putExtra(key, ((Integer) value).intValue());
        } else if (value instanceof Long) {
            intent.putExtra(key, ((Long) value).longValue());
        } else if (value instanceof Boolean) {
            intent.putExtra(key, ((Boolean) value).booleanValue());
        } else {
            intent.putExtra(key, value == null ? null : String.valueOf(value));
        }
    }

    /**
     * 启动外部应用（新版）。packageNameAndApkurl 为"包名,安装包地址"；qianName 为要打开的界面类名（为空时打开启动界面）。
     * 已安装时带上 bundle 启动；未安装时，activeFlag 为 true 且有安装包地址就打开下载地址，否则提示未安装。
     */
    public void startAppNewVer(Context context, String appCode, String packageNameAndApkurl, String qianName, Bundle bundle,
            boolean activeFlag) {
        if (TextUtils.isEmpty(packageNameAndApkurl)) {
            ToastUtils.displayTextShort(context, "应用未安装");
            return;
        }
        String[] parts = packageNameAndApkurl.split(",", 2);
        String packageName = parts[0].trim();
        String apkUrl = parts.length > 1 ? parts[1].trim() : "";

        if (context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
            startApp(context, appCode, packageName, qianName, null, bundle);
        } else if (activeFlag && !TextUtils.isEmpty(apkUrl)) {
            openUrl(context, apkUrl);
        } else {
            ToastUtils.displayTextShort(context, "应用未安装");
        }
    }

    /**
     * 是否有待签收的标记（当前用户 NoticeDB 中的 "sign_flag" 状态）。
     */
    public boolean isSignFlag() {
        return getNoticeDB().getNoticeState("sign_flag");
    }

    /**
     * 通讯录新朋友数（当前用户 NoticeDB 中的 "contact.new.friend.num"）。
     */
    public int getContactNewFriendNum() {
        return (int) getNoticeDB().getLongValue("contact.new.friend.num");
    }

    /**
     * 当前用户的密码是否为弱密码：少于 6 位，或只有数字，或只有字母。
     */
    public boolean isWeakPassword() {
        String password = getLoginedUser().getPassword();
        if (password == null || password.length() < 6) {
            return true;
        }
        boolean allDigits = true;
        boolean allLetters = true;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (!Character.isDigit(c)) {
                allDigits = false;
            }
            if (!Character.isLetter(c)) {
                allLetters = false;
            }
        }
        return allDigits || allLetters;
    }

    /**
     * 是否为应用内模块（AppTypeEnum 的编码），即 startLocalApp 能打开。
     */
    public boolean isSupport(String code) {
        for (AppTypeEnum type : AppTypeEnum.values()) {
            if (type.getCode().equals(code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 给 URL 加一个参数（值按 UTF-8 编码），已有 "?" 时用 "&" 连接。
     */
    public String appendParam(String url, String name, String value) {
        StringBuilder sb = new StringBuilder(url == null ? "" : url);
        if (sb.indexOf("?") < 0) {
            sb.append('?');
        } else if (sb.charAt(sb.length() - 1) != '?' && sb.charAt(sb.length() - 1) != '&') {
            sb.append('&');
        }
        sb.append(encode(name)).append('=').append(encode(value));
        return sb.toString();
    }

    public String appendParams(String url, Map<String, String> params) {
        String result = url;
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                result = appendParam(result, entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 记录一次应用下载。
     */
    public void logDownload(UserLogModel userLogModel, StudyBaoFast studyBaoFast) {
        LogUtils.info(TAG, "下载应用：" + studyBaoFast.getCode() + "(" + studyBaoFast.getAppName() + ") "
                + studyBaoFast.getDownloadUrl() + "，用户：" + getLoginedUser().getUserId());
    }

    /**
     * 打开外部应用：已安装则启动（白名单应用带上 userId、ticket）；否则有下载地址就记录并打开下载地址；
     * 否则有网页地址就在应用内网页打开（白名单应用带上 userId、token）。
     */
    public void startOutApp(UserLogModel userLogModel, StudyBaoFast studyBaoFast, boolean appWhiteList) {
        LoginedUser user = getLoginedUser();
        String packageName = studyBaoFast.getAppPackage();
        if (!TextUtils.isEmpty(packageName) && getPackageManager().getLaunchIntentForPackage(packageName) != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            if (appWhiteList) {
                params.put("userId", user.getUserId());
                params.put("ticket", user.getTicket());
            }
            startApp(this, studyBaoFast.getCode(), packageName, null, params, null);
        } else if (!TextUtils.isEmpty(studyBaoFast.getDownloadUrl())) {
            logDownload(userLogModel, studyBaoFast);
            openUrl(this, studyBaoFast.getDownloadUrl());
        } else if (!TextUtils.isEmpty(studyBaoFast.getAppUrl())) {
            String url = studyBaoFast.getAppUrl();
            if (appWhiteList) {
                url = appendParam(url, "userId", user.getUserId());
                url = appendParam(url, "token", BaseActivityUtils.getUserToken(user));
            }
            CommonWebViewActivity.showWebViewPageByUrl(this, url);
        } else {
            ToastUtils.displayTextShort(this, "应用地址为空");
        }
    }

    private static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.error(TAG, "无法打开地址：" + url, e);
        }
    }

    /**
     * 打开应用内模块（AppTypeEnum 的编码）。
     */
    public void startLocalApp(String code) {
        Intent intent = new Intent(this, EnglishModuleActivity.class);
        intent.putExtra("code", code);
        startActivity(intent);
    }
}
