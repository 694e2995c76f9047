/*
 * Static helpers shared by the activities: login-state checks, class-list strings, QR scan
 * handling, QR URL building, user tokens, APK install and small utilities. dealQRScanResult checks
 * the network, parses the scanned text as a Uri and hands it to addAction. addAction reads the
 * qrcodeType query parameter and then broadcasts to a WebView, runs a server check through
 * BaseHttpTask before opening a page, opens an activity directly, checks expiry against server
 * time, or opens the link in a web view with a token added for the app's own hosts. The static
 * handler carries the group-chat time check back to the thread that loaded the class.
 */
package com.selmelia.weike.android.util;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.RequiresApi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.AppConstants;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.activity.BaseActivity2;
import com.selmelia.weike.android.activity.BindSubscriptionActivity;
import com.selmelia.weike.android.activity.PCLoginActivity;
import com.selmelia.weike.android.activity.SubscriptionLoginActivity;
import com.selmelia.weike.android.activity.UserInfoActivity;
import com.selmelia.weike.android.activity.chat.ChatGroupInfoActivity;
import com.selmelia.weike.android.activity.common.CommonWebViewActivity;
import com.selmelia.weike.android.activity.mycircle.CircleInfoActivity;
import com.selmelia.weike.android.activity.myclass.MyClassSearchAddTwoActivity;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.Clazz;
import com.selmelia.weike.android.entity.EtohUser;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.enums.QRCodeEnum;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.tabfragment.BaseFragmentActivity;

import java.io.File;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseActivityUtils {

    public static final String TAG = BaseActivityUtils.class.getSimpleName();

    /** 本应用网页应用的站点（“我的应用”所在），扫码打开时与后台站点一样带上用户token */
    private static final String WEB_APP_HOST = "jx.weike.example";

    /**
     * 校验登录用户
     * 
     * @param loginedUser
     */
    public static boolean checkLoginedUser(LoginedUser loginedUser) {
        // True means no usable login and false means a logged-in user is available, either the one
        // passed in or one restored from cache; a null user returns true without consulting the
        // cache.
        if (loginedUser == null) {
            return true;
        }
        if (loginedUser.isLogin()) {
            return false;
        } else {
            // 有缓存并且是登录状态
            LoginedUser cloginedUser = ApplicationConfigHelper.getLastLoginedUserInfo();
            if (cloginedUser == null) {
                LogUtils.debug(TAG, "缓存loginedUser为空");
                return true;
            }

            if (!cloginedUser.isLogin()) {
                LogUtils.debug(TAG, "缓存loginedUser为非登录状态");
                return true;
            }
            // Restoring sets the cached user on BaseActivity, BaseFragmentActivity and
            // BaseActivity2 alike, so screens built on any of the three see it, and the method
            // then reports logged in.
            LogUtils.debug(TAG, "缓存loginedUser为登录状态，恢复缓存数据到内存中");
            // 如果是登录状态，则恢复缓存数据到内存中
            BaseActivity.setLoginedUser(cloginedUser);
            BaseFragmentActivity.setLoginedUser(cloginedUser);
            BaseActivity2.setLoginedUser(cloginedUser);
            return false;
        }
    }

    /**获取用户所有班级名称*/
    public static String getAllClassName(LoginedUser user){
        if (user == null){
            return "";
        }
        List<Clazz> classList = user.getClassList();
        if (Validators.isEmpty(classList)){
            return "";
        }else {
            StringBuilder classNames = new StringBuilder();
            for (Clazz clazz : classList) {
                classNames.append(clazz.getName()).append(",");
            }
            // The list is non-empty here, so there is always a trailing comma to delete; names a
            // and b give "a,b".
            classNames.deleteCharAt(classNames.length() -1);
            return classNames.toString();
        }
    }

    /**获取用户所有班级id*/
    public static String getAllClassId(LoginedUser user){
        if (user == null){
            return "";
        }
        List<Clazz> classList = user.getClassList();
        if (Validators.isEmpty(classList)){
            return "";
        }else {
            StringBuilder classNames = new StringBuilder();
            for (Clazz clazz : classList) {
                classNames.append(clazz.getId()).append(",");
            }
            // Same join as getAllClassName but with ids, so ids 3 and 7 give "3,7".
            classNames.deleteCharAt(classNames.length() - 1);
            return classNames.toString();
        }
    }

    /**
     * 处理传过来的班级信息
     * @param className
     * @return
     */
    public static String splitClassName(String className){
        if (Validators.isEmpty(className)){
            return "";
        }else {
            StringBuilder classNames = new StringBuilder();
            String[] split = className.split(",");
            for (String s : split) {
                classNames.append(s).append("/");
            }
            // Commas become slashes: "a,b" is built as "a/b/" and the substring drops the last
            // slash, giving "a/b".
            return classNames.substring(0,classNames.length() - 1);
        }
    }

    /**
     * 扫码后的操作
     * @param context
     * @param user
     * @param scanValue 扫码的值
     * @param isFromCircleSearch
     * @param isParentAdd 是否家长扫码加入班级
     * @param childId 加入班级的孩子id
     */
    public static void dealQRScanResult(final Context context, final LoginedUser user, final String scanValue, final boolean isFromCircleSearch, final boolean isParentAdd, final String childId,final boolean isWebView) {
        // The network is checked before the empty-value check, so an offline device shows the
        // toast even for an empty scan.
        if (!ContextUtils.hasNetwork(context)) {
            ToastUtils.displayTextShort(context, "请先连接Wifi或蜂窝网络");
            return;
        }

        LogUtils.debug("qrscan", "扫描结果：" + scanValue);
        if (Validators.isEmpty(scanValue)) {
            return;
        }
        String value = scanValue;
        // Uri.parse accepts any string; text that is not a URL becomes a Uri that addAction has to
        // handle through its fallbacks.
        final Uri uri = Uri.parse(value);
        BaseActivityUtils.addAction(context, user, uri, isFromCircleSearch, isParentAdd, childId,isWebView);
    }

    private static void addAction(final Context context, final LoginedUser user, final Uri uri, final boolean isFromCircleSearch,
                                  final boolean isParentAdd, final String childId,final boolean isWebView) {
        //webView调的扫码
        final Intent intent = new Intent();
        // A scan started from a web page goes back as a broadcast carrying the raw text; no type
        // handling or activity launch happens for it.
        if (isWebView) {
            intent.setAction(Constants.ACTION_WEBVIEW_SCAN_QRCODE);
            intent.putExtra("scanValue", uri.toString());
            context.sendBroadcast(intent);
            return;
        }

        String qrcodeType = "";
        String qrcodeValue = "";

        // getQueryParameter throws on non-hierarchical Uris such as plain-text scans; catching it
        // leaves both values empty, so qrcodeType becomes the default below.
        try {
            //多类型二维码类型
            qrcodeType = uri.getQueryParameter("qrcodeType");
            qrcodeValue = uri.getQueryParameter("qrcodeValue");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Validators.isEmpty(qrcodeType)) {
            // A missing type becomes "0"; which QRCodeEnum value that maps to is decided by
            // valueOfStr.
            qrcodeType = "0";
        }

        //区分二维码类型
        LogUtils.debug("QRCodeEnum:",qrcodeType);
        if (QRCodeEnum.valueOfStr(qrcodeType) == QRCodeEnum.SUBSCRIPTION_LOGIN) {
            // Subscription login asks bindJudge.json about this user before any page opens, and
            // the outcome picks between the two SubscriptionLoginActivity launches.
            BaseHttpTask task = new BaseHttpTask(context, false);
            final String finalQrCodeValue = qrcodeValue;
            task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {

                @Override
                public void successCallback(Results results) {
                    // Success opens the login page only when the returned list is non-empty; an
                    // empty list ends without any message.
                    List publicList = (List) results.getObject();
                    if (!Validators.isEmpty(publicList)) {
                        intent.setClass(context, SubscriptionLoginActivity.class);
                        intent.putExtra("success", true);
                        intent.putExtra("qrcodeValue", finalQrCodeValue);
                        intent.putExtra("publicList", (Serializable) publicList);
                        context.startActivity(intent);
                    }
                }
            });
            task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
                @Override
                public void failCallback(Results results) {
                    // On failure the object is the raw response text; code 2 still opens the login
                    // page with success set to false, while any other code only shows the server
                    // message when there is one.
                    String result = (String) results.getObject();
                    if(!Validators.isEmpty(result)) {
                        JSONObject obj = JSON.parseObject(result);
                        int code = obj.getIntValue("code");
                        if (code == 2) {
                            intent.setClass(context, SubscriptionLoginActivity.class);
                            intent.putExtra("success", false);
                            context.startActivity(intent);
                        } else {
                            if (!Validators.isEmpty(results.getMessage())) {
                                ToastUtils.displayTextShort(context, results.getMessage());
                            }
                        }
                    }
                }
            });
            task.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
                @Override
                public Object dataCallback(JSONObject result) throws JSONException {
                    return JsonEntityUtils.getBindSubList(result);
                }
            });
            // Parameters are passed as ticket, URL, then form fields, the same order the bind
            // branch below uses.
            Params p1 = new Params(user.getTicket());
            String url = user.getWebsiteConfig().getEtohUrl() + "/public/2/bindJudge.json";
            Params p2 = new Params(url);
            Map<String, String> params = new HashMap<>();
            params.put("userId", user.getUserId());
            Params p3 = new Params(params);
            task.execute(p1, p2, p3);
            return;
        } else if (QRCodeEnum.valueOfStr(qrcodeType) == QRCodeEnum.SUBSCRIPTION_BIND) {
            // publicId is read outside the try above; it is sent to the server and, on success,
            // passed on to the bind page.
            final String publicId = uri.getQueryParameter("publicId");
            BaseHttpTask task = new BaseHttpTask(context, false);
            task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {

                @Override
                public void successCallback(Results results) {
                    // The data callback for this task returns the response JSON unchanged, so name
                    // and icon are read straight from it.
                    final JSONObject jsonObject = (JSONObject) results.getObject();
                    if (jsonObject != null) {
                        String name = JsonEntityUtils.getNotNullString(jsonObject, "name");
                        String iconUrl = JsonEntityUtils.getNotNullString(jsonObject,
                                "icon");
                        intent.setClass(context, BindSubscriptionActivity.class);
                        intent.putExtra("publicId", publicId);
                        intent.putExtra("iconUrl", iconUrl);
                        intent.putExtra("name", name);
                        context.startActivity(intent);
                    }
                }
            });
            task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
                @Override
                public void failCallback(Results results) {
                    if (!Validators.isEmpty(results.getMessage())) {
                        ToastUtils.displayTextShort(context, results.getMessage());
                    }
                }
            });
            task.setAsyncTaskDataCallback(new AsyncTaskDataCallback() {
                @Override
                public Object dataCallback(JSONObject result) throws JSONException {
                    return result;
                }
            });
            Params p1 = new Params(user.getTicket());
            String url = user.getWebsiteConfig().getEtohUrl() + "/public/2/bindPublicJudge.json";
            Params p2 = new Params(url);
            Map<String, String> params = new HashMap<String, String>();
            params.put("userId", user.getUserId());
            params.put("publicId", publicId);
            Params p3 = new Params(params);
            task.execute(p1, p2, p3);
            return;
        }else if (QRCodeEnum.valueOfStr(qrcodeType) == QRCodeEnum.PC_LOGIN ) {
            // PC login makes no server call here; qrcodeValue is passed on for PCLoginActivity.
            intent.setClass(context, PCLoginActivity.class);
            intent.putExtra("qrcodeValue",qrcodeValue);
            context.startActivity(intent);
            return;
        }
        // Opaque Uris give a null objectId instead of an exception, so the pages below receive
        // null for text that is not a URL.
        final String objectId = uri.isHierarchical() ? uri.getQueryParameter("objectId") : null;
        switch (QRCodeEnum.valueOfStr(qrcodeType)) {
            case USER:
                intent.setClass(context, UserInfoActivity.class);
                // The user page gets a new EtohUser holding only the scanned id.
                EtohUser etohUser = new EtohUser();
                etohUser.setUserId(objectId);
                intent.putExtra("userinfo", etohUser);
                break;
            case CIRCLE:
                intent.setClass(context, CircleInfoActivity.class);
                intent.putExtra("circleId", objectId);
                intent.putExtra("isFromCircleSearch", isFromCircleSearch);
                break;
            case CLAZZ:
                intent.setClass(context, MyClassSearchAddTwoActivity.class);
                intent.putExtra("class_id", objectId);
                intent.putExtra("is_qr_scan", true);
                intent.putExtra("is_parent_add", isParentAdd);
                // child_id is added only for parent joins; other joins leave it absent.
                if (isParentAdd) {
                    intent.putExtra("child_id", childId);
                }
                break;
            case GROUP_CHAT:
                // 群聊二维码在salt所示时间前有效，以网络时间为准
                String salt = uri.getQueryParameter("salt");
                // Worked case: salt 1000 with server time 999 opens the group, and server time
                // 1001 shows expired. An empty salt becomes 0, so any successfully fetched server
                // time counts as expired.
                final long finalsalt = Validators.isEmpty(salt) ? 0 : Long.parseLong(salt);
                // getNetTime runs through ThreadUtils.schedule, and its result is posted through
                // handler, so the toast and the launch run on the handler's thread.
                ThreadUtils.schedule(new Runnable(){
                    @Override
                    public void run() {
                        final long time = getNetTime(context);
                        LogUtils.debug(TAG,"网络时间："
                                + DateUtils.date2String(new Date(time), "yyyy-MM-dd HH:mm:ss.SSS"));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // 0 is getNetTime's failure value: no network, an exception, or no
                                // Date header.
                                if (time == 0) {
                                    LogUtils.debug(TAG,"网络时间获取失败");
                                    ToastUtils.displayTextShort(context, "服务器开小差了...");
                                } else {
                                    if (time <= finalsalt) {
                                        intent.setClass(context, ChatGroupInfoActivity.class);
                                        intent.putExtra("chatGroupId", objectId);
                                        context.startActivity(intent);
                                    } else {
                                        ToastUtils.displayTextShort(context, "二维码已过期");
                                    }
                                }
                            }
                        });
                    }
                });
                break;
            default:
                // Any other type is treated as a web link.
                String userToken = BaseActivityUtils.getUserToken(user);
                // token只带给本应用的站点（后台、网页应用），其他网址原样打开
                String host = uri.getHost();
                // The token is added only when the host matches, ignoring case, either the host of
                // the user's etoh URL or WEB_APP_HOST; an empty token or a Uri with no host opens
                // the link as scanned.
                if (Validators.isEmpty(userToken) || host == null || !(host.equalsIgnoreCase(Uri.parse(user.getWebsiteConfig().getEtohUrl()).getHost())
                        || host.equalsIgnoreCase(WEB_APP_HOST))){
                    CommonWebViewActivity.showWebViewPageByUrl(context, uri.toString());
                }else {
                    String appendUrl = uri.toString();
                    // Worked case: "/p" becomes "/p?token=T" and "/p?a=1" becomes
                    // "/p?a=1&token=T".
                    if (!appendUrl.contains("?")){
                        appendUrl += "?";
                    }else {
                        appendUrl += "&";
                    }
                    appendUrl += "token=" + userToken;
                    CommonWebViewActivity.showWebViewPageByUrl(context, appendUrl);
                }
                return;
        }
        //群聊扫码结果在异步校验后自行进入页面
        if (QRCodeEnum.valueOfStr(qrcodeType) == QRCodeEnum.GROUP_CHAT){
            return;
        }
        // Only USER, CIRCLE and CLAZZ reach this launch, because every other type has already
        // returned; a launch failure shows the unsupported-code toast.
        try{
            context.startActivity(intent);
        }catch(Exception e){
            ToastUtils.displayTextShort(context, "暂不支持该类型条码");
            e.printStackTrace();
        }
    }

    public static String getQRUrl(String url, String objectId, String qrcodeType, int mapType) {
        // Values are concatenated without URL encoding, so callers must pass ids and types that
        // are already URL-safe.
        return url + "?objectId=" + objectId + "&qrcodeType=" + qrcodeType + "&mapType=" + mapType;
    }

    public static String getQRUrl(String url, String objectId, String qrcodeType, int mapType,long salt) {
            final String key = "CHANGE_ME_KEY_16";
            String qrUrl = url + "?objectId=" + objectId + "&qrcodeType=" + qrcodeType + "&mapType=" + mapType + "&salt=" + salt;
            Map<String, String> params = new HashMap<String, String>();
            params.put("objectId", objectId);
            params.put("qrcodeType", qrcodeType);
            params.put("mapType", String.valueOf(mapType));
            params.put("salt", String.valueOf(salt));
            // The key is computed by SecurityUtils over the same four values placed in the URL, so
            // the map entries must match the query values exactly; newlines in the output are
            // removed so the value stays on one URL line.
            String keyValue = SecurityUtils.getHttpParamsSecuryDesKey(params, key).replaceAll("\n", "");
            qrUrl = qrUrl + "&key=" + keyValue;
            return qrUrl;
    }

    /**
     * 获取userToken
     * @param user
     * @return
     */
    public static String getUserToken(LoginedUser user){
        // An empty string means no token: a null user, an empty userId or an encryption exception
        // all give "", and addAction relies on that to skip adding the token.
        String userToken = "";
        if (user!=null && !Validators.isEmpty(user.getUserId())){
            String key = "CHANGE_ME_KEY_16";
            try {
                userToken = SecurityUtils.encrypt(user.getUserId(), key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return userToken;
    }


    public static void gotoActivity(Context context, String pkgCls, String tips) {
        try {
            // The activity class is loaded by fully qualified name; an unknown name is printed and
            // nothing starts.
            Class<?> clss = Class.forName(pkgCls);
            Intent intent = new Intent(context, clss);
            intent.putExtra("", tips);
            context.startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void installApk(final Context context, File file){
        // Nothing happens for a null or missing file.
        if (file != null && file.exists()){
            Intent intent = new Intent();
            // API 26 and up use the INSTALL_PACKAGE action and older versions use ACTION_VIEW;
            // both add NEW_TASK so a context that is not an Activity can launch.
            if (Build.VERSION.SDK_INT >= 26){
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.intent.action.INSTALL_PACKAGE");
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                context.startActivity(intent);
            }else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                context.startActivity(intent);
            }
        }
    }

    @RequiresApi(api = 26)
    private static void startInstallPermissionSettingActivity(Context context){
        // Opens the system screen where the user allows this app to install unknown apps; the
        // annotation limits the call to API 26 and up, where that setting exists.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    /**
     * new Handler() binds to the Looper of the thread that first loads this class and throws if
     * that thread has none; the group-chat check posts its UI work here, so the class needs to be
     * loaded on the main thread.
     */
    private static final Handler handler = new Handler();

    /** 获取网络时间 */
    private static long getNetTime(Context context) {
        // Server time comes from the HTTP Date header through URLConnection.getDate, which returns
        // 0 when the header is absent; no network or any exception also gives 0. The connection
        // blocks, so callers run this off the main thread.
        long time = 0;
        if (!ContextUtils.hasNetwork(context)) {
            return 0;
        }
        try {
            URL url = new URL("http://open.sample-host.example");
            URLConnection connection = url.openConnection();
            connection.connect();
            time = connection.getDate();
            ((HttpURLConnection) connection).disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    public static void ClipboardUse(String copyStr, Context context){
        // Uses the android.content ClipboardManager, whose setText stores plain text.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(copyStr);
    }

    public static Map<String, String> getWebViewHeader(LoginedUser loginedUser){
        Map<String, String> headers = new HashMap<>();
        // Each header map carries the app version and the area type; userId is added only for a
        // non-null user.
        headers.put("wkver", AppConstants.appVersion);
        headers.put("app", AreaPackageConfig.getAreaType());
        if (loginedUser != null){
            headers.put("userId", loginedUser.getUserId());
        }

        return headers;
    }

    /**
     * 检查网络环境
     * @return
     */
    public static boolean checkNetWork() {
        boolean check = true;
        // Uses the application context, so callers need no Activity; when offline it shows the
        // toast and returns false.
        if (!ContextUtils.hasNetwork(AppApplication.getApplication())) {
            check = false;
            ToastUtils.displayTextShort(AppApplication.getApplication(), "网络不可用，请检查网络设置");
        }
        return check;
    }

    /**
     * 验证是否是手机号
     * @param phone
     * @return
     */
    public static boolean matchPhone(String phone) {
        // Matches exactly 11 digits: a 1, then a digit from 3 to 8, then nine more; matches()
        // needs the whole string, so spaces or a country prefix fail.
        Pattern p = Pattern.compile("^[1][3-8]\\d{9}");
        Matcher m = p.matcher(phone);
        if(m.matches()){
            return true;
        }
        return false;
    }
}
