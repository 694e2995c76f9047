package com.selmelia.weike.android.oppo;

import android.content.Context;

import com.coloros.mcssdk.callback.PushCallback;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.enums.PushModuleEnum;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * OPPO推送注册回调：注册成功后把regId绑定到当前用户
 */
public class OppoPushCallBack implements PushCallback {
    private static final String TAG = "OppoPushCallBack";

    private Context context;
    private LoginedUser loginedUser;

    public OppoPushCallBack(Context context, LoginedUser loginedUser) {
        this.context = context;
        this.loginedUser = loginedUser;
    }

    @Override
    public void onRegister(int code, String regId) {
        if (code != 0) {
            LogUtils.debug(TAG, "OPPO推送注册失败，错误码：" + code);
            return;
        }
        LogUtils.debug(TAG, "OPPO推送注册成功：" + regId);
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceType", "1");
        params.put("pversion", AreaPackageConfig.getAppGetuiPversion());
        params.put("userId", loginedUser.getUserId());
        params.put("puserId", regId);
        params.put("channelId", regId);
        params.put("pushType", String.valueOf(PushModuleEnum.OPPO.getValue()));
        new BaseHttpTask(context, false).execute(new Params(loginedUser.getTicket()),
                new Params(loginedUser.getWebsiteConfig().getEtohUrl() + "/push/bind.htm"), new Params(params));
    }
}
