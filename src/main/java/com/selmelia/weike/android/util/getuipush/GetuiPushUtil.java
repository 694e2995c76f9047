/*
 * Picks a push channel from the device manufacturer and sends bind and unbind requests for the
 * signed-in user to the backend's push endpoints. getCurPushType maps the lowercased manufacturer
 * to a channel string. getPushModule turns that string back into a PushModuleEnum. getPushParams
 * builds the form fields both requests share: user id, token, module value and an optional ticket.
 * bindVivo reads the vivo registration id on the caller's thread and posts from a scheduled task.
 * unBindPush posts on the calling thread; it reads the token from the preference "<type>_token",
 * except on vivo, where it asks the vivo client.
 */
package com.selmelia.weike.android.util.getuipush;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.enums.PushModuleEnum;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.HttpUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.ThreadUtils;
import com.vivo.push.PushClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 推送通道选择与绑定（华为、OPPO、vivo走厂商通道，其它机型为个推）。
 * 厂商的推送token保存在偏好"<推送类型>_token"中（如huawei_token）；vivo的为vivo推送的注册id。
 */
public class GetuiPushUtil {

    private static final String TAG = GetuiPushUtil.class.getSimpleName();

    private static final String PUSH_TYPE_HUAWEI = "huawei";
    private static final String PUSH_TYPE_OPPO = "oppo";
    private static final String PUSH_TYPE_VIVO = "vivo";
    private static final String PUSH_TYPE_GETUI = "getui";

    /** OPPO推送服务的包名 */
    private static final String[] OPPO_PUSH_PACKAGES = { "com.coloros.mcs", "com.heytap.mcs" };

    /**
     * 按手机厂商选择推送通道："huawei"、"oppo"、"vivo"，其它为"getui"
     */
    public static String getCurPushType(Context context) {
        String manufacturer = getManufacturer();
        // The comparison uses the lowercased Build.MANUFACTURER, so "HUAWEI" or "Honor" also
        // match. Honor devices share the huawei channel.
        if ("huawei".equals(manufacturer) || "honor".equals(manufacturer)) {
            return PUSH_TYPE_HUAWEI;
        }
        // realme and oneplus devices use the oppo channel as well. The choice depends only on the
        // manufacturer; whether an OPPO push service is installed is checked separately by
        // isSupportOppo.
        if ("oppo".equals(manufacturer) || "realme".equals(manufacturer) || "oneplus".equals(manufacturer)) {
            return PUSH_TYPE_OPPO;
        }
        if ("vivo".equals(manufacturer)) {
            return PUSH_TYPE_VIVO;
        }
        // Every other manufacturer uses getui, including the empty string that getManufacturer
        // returns when MANUFACTURER is null.
        return PUSH_TYPE_GETUI;
    }

    /**
     * 是否华为（荣耀）手机
     */
    public static boolean isSupportHuawei() {
        String manufacturer = getManufacturer();
        return "huawei".equals(manufacturer) || "honor".equals(manufacturer);
    }

    /**
     * 手机上是否有OPPO推送服务
     */
    public static boolean isSupportOppo(Context context) {
        PackageManager pm = context.getPackageManager();
        // getPackageInfo throws NameNotFoundException for a missing package, so the first
        // installed package returns true and false means neither is installed.
        for (String packageName : OPPO_PUSH_PACKAGES) {
            try {
                pm.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // 未安装，继续检查下一个
            }
        }
        return false;
    }

    /**
     * 是否vivo手机
     */
    public static boolean isSupportVivo(Context context) {
        return "vivo".equals(getManufacturer());
    }

    /**
     * vivo推送打开后，把vivo推送的注册id绑定到当前用户（后台线程提交）
     */
    public static void bindVivo(final Context context, final LoginedUser user) {
        // The registration id is read before scheduling, so the task posts the id as it was at
        // call time.
        final String token = PushClient.getInstance(context.getApplicationContext()).getRegId();
        ThreadUtils.schedule(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = getPushParams(user, PushModuleEnum.VIVO, token);
                // On vivo the same token is sent twice: as puserId from getPushParams and as
                // channelId.
                params.put("channelId", token);
                String result = HttpUtils.requestURLPost(user.getWebsiteConfig().getEtohUrl() + "/push/bind.htm", params, user.getTicket());
                LogUtils.debug(TAG, "vivo推送绑定结果：" + result);
            }
        });
    }

    /**
     * 解除当前用户在本机的推送绑定（同步请求，在后台线程调用）
     */
    public static void unBindPush(Context context, LoginedUser user, PreferenceModel preferenceModel) {
        String pushType = getCurPushType(context);
        // vivo's token comes live from PushClient. Other channels read the stored token and
        // default to "", so an unbind with an empty puserId is still posted.
        String token = PUSH_TYPE_VIVO.equals(pushType) ? PushClient.getInstance(context.getApplicationContext()).getRegId()
                : preferenceModel.getString(pushType + "_token", "");
        // Converts the channel string back to its enum so that pushType carries the module's
        // numeric value.
        Map<String, String> params = getPushParams(user, getPushModule(pushType), token);
        String result = HttpUtils.requestURLPost(user.getWebsiteConfig().getEtohUrl() + "/push/unbind.htm", params, user.getTicket());
        LogUtils.debug(TAG, "解除推送绑定结果：" + result);
    }

    private static Map<String, String> getPushParams(LoginedUser user, PushModuleEnum pushModule, String token) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceType", "1");
        params.put("pversion", AreaPackageConfig.getAppGetuiPversion());
        params.put("userId", user.getUserId());
        params.put("puserId", token);
        params.put("pushType", String.valueOf(pushModule.getValue()));
        // The ticket is added as a form field only when it is non-empty; it is also passed as the
        // third argument of requestURLPost.
        if (!Validators.isEmpty(user.getTicket())) {
            params.put("ticket", user.getTicket());
        }
        return params;
    }

    /**
     * Any string that is not huawei, oppo or vivo maps to GETUI, matching the fallback in
     * getCurPushType.
     */
    private static PushModuleEnum getPushModule(String pushType) {
        if (PUSH_TYPE_HUAWEI.equals(pushType)) {
            return PushModuleEnum.HUAWEI;
        } else if (PUSH_TYPE_OPPO.equals(pushType)) {
            return PushModuleEnum.OPPO;
        } else if (PUSH_TYPE_VIVO.equals(pushType)) {
            return PushModuleEnum.VIVO;
        }
        return PushModuleEnum.GETUI;
    }

    private static String getManufacturer() {
        // Lowercasing with Locale.US avoids locale-specific case rules, such as the Turkish
        // dotless i, which would break the equals checks above.
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
    }
}
