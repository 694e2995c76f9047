/*
 * Pushes the response log file to the site on a timer. Each start with a non-null intent schedules
 * a task that runs at once and then at a fixed period. Each run reads up to maxSize bytes of
 * respLog.log and posts them with the user's id, OS version and network type. The file is deleted
 * once the server replies with success "1". onDestroy cancels the shared timer, which stops every
 * scheduled run.
 */
package com.selmelia.weike.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.selmelia.andframe.bigapple.utils.ContextUtils;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.util.HttpUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.NetWorkUtils;

import cz.msebera.android.httpclient.util.EncodingUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

public class LogPushService extends Service {

    private static final String TAG = "LogPushService";

    private final Timer timer = new Timer();

    private LoginedUser loginedUser;

    /**
     * Caps the number of bytes read from the log per push, so a larger file is sent only in part.
     */
    private int maxSize = 1000000;

    @Override

    public void onCreate() {
        super.onCreate();

        // The scheduled task uses the user passed with each start intent, not this field.
        loginedUser = ApplicationConfigHelper.getLastLoginedUserInfo();
    }

    @SuppressWarnings("deprecation")
    @Override

    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A null intent schedules nothing.
        if (intent == null) {
            return;
        }
        // Captured per start, so each scheduled task posts for the user passed with its own
        // intent.
        final LoginedUser loginedUser = (LoginedUser) intent.getSerializableExtra("loginedUser");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogUtils.debug(TAG, "logPush start");
                File file = new File(Constants.LOG_OUT_PATH + "respLog.log");
                // A missing file or no network skips only this run; the timer still fires the next
                // one.
                if (!file.exists()) {
                    LogUtils.debug(TAG, "logFile not exist");
                    return;
                }
                if (!ContextUtils.hasNetwork(LogPushService.this)) {
                    LogUtils.debug(TAG, "no network");
                    return;
                }
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("userId", loginedUser.getUserId());
                    params.put("osVersion", Build.VERSION.RELEASE);
                    params.put("netType", NetWorkUtils.getNetType(LogPushService.this));
                    FileInputStream in = new FileInputStream(Constants.LOG_OUT_PATH + "respLog.log");
                    int size = in.available(); // 取得数据流的长度
                    if (size > maxSize) {
                        size = maxSize;
                    }
                    byte[] buffer = new byte[size]; // 新建一个缓冲区
                    in.read(buffer, 0, size); // 读取文件中的内容到buffer中
                    String logContent = EncodingUtils.getString(buffer, "UTF-8");
                    in.close(); // 关闭输入流
                    params.put("errorInfo", logContent);

                    String requestRet = HttpUtils.requestURLPost(loginedUser.getWebsiteConfig().getEtohUrl()
                            + "/log/logException.htm", params, loginedUser.getTicket());
                    if (StringUtils.isEmpty(requestRet)) {
                        LogUtils.warn(TAG, "logPush failed,return empty");
                    } else {
                        JSONObject jsonObject = new JSONObject(requestRet);

                        String success = jsonObject.getString("success");
                        if ("1".equals(success)) {
                            LogUtils.info(TAG, "logPush success");
                            // The file is deleted only after a success reply, so a failed push
                            // sends the same log again on the next run.
                            file.delete();
                        } else {
                            LogUtils.warn(TAG, "logPush failed,return failed");
                        }
                    }
                } catch (Exception e) {
                    // Catching here matters, because an exception escaping run would end the
                    // Timer's thread and cancel every later push.
                    e.printStackTrace();
                    LogUtils.error(TAG, "logPush error");
                }
                LogUtils.debug(TAG, "logPush end");
            }
        },
        // 立即执行，之后每15分钟执行一次
        0, 1000 * 60 * 15);

    }

    @Override

    public void onDestroy() {
        // Stops all tasks scheduled on this timer, and the timer cannot take new tasks afterwards.
        timer.cancel();
        super.onDestroy();
    }

    @Override

    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

}
