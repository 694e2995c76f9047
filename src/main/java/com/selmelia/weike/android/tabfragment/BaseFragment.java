/*
 * Gives tab fragments access to the shared services of their host BaseFragmentActivity:
 * request/response messaging, the logged-in user, the notice database, the handler, skin,
 * preferences, notifications, app launching and URL parameter building. onCreate keeps the
 * activity as a BackHandleInterface when it implements one, and onStart then reports this fragment
 * to it as the selected one. Each protected helper goes through getContext(), which casts and
 * caches the activity on first use. Every helper therefore needs the fragment to be attached to a
 * BaseFragmentActivity host.
 */
package com.selmelia.weike.android.tabfragment;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.StudyBaoFast;
import com.selmelia.weike.android.interfaces.BackHandleInterface;
import com.selmelia.weike.android.model.UserLogModel;
import com.selmelia.weike.android.tabfragment.call.CallFragment;
import com.selmelia.weike.android.util.SkinChooseUtil;

import java.util.Map;
import java.util.concurrent.TimeoutException;

import net.zdsoft.weixinserver.message.common.AbstractMessage;

public class BaseFragment extends CallFragment {
    /**
     * Set only in onCreate, and only when the activity implements BackHandleInterface; onStart
     * calls it without a null check, so the host is expected to implement it.
     */
    private BackHandleInterface backHandleInterface;
    /**
     * Cached cast of the host activity, filled on the first getContext call that finds an attached
     * activity.
     */
    private BaseFragmentActivity baseFragmentActivity;

    /**
     * Runs after onCreate in the fragment lifecycle, so the back-handler reference has already
     * been resolved when this notifies the activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        // 告诉FragmentActivity，当前Fragment被选择了
        backHandleInterface.onSelectedFragment(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 判断Activity是否实现了BackHandleInterface
        if (getActivity() instanceof BackHandleInterface) {
            this.backHandleInterface = (BackHandleInterface) getActivity();
        }
    }

    /**
     * 返回键处理，子类可覆盖
     */
    protected void onBackPressed() {
    }

    /**
     * Narrows Fragment.getContext to BaseFragmentActivity. The cast throws ClassCastException
     * under any other activity type. While detached, getActivity gives null, nothing is cached and
     * null is returned, so a later call tries again.
     */
    @Override
    public BaseFragmentActivity getContext() {
        if (baseFragmentActivity == null) {
            baseFragmentActivity = (BaseFragmentActivity) getActivity();
        }

        return baseFragmentActivity;
    }

    /**
     * Passes the timeout unchanged to the activity; a TimeoutException from there reaches the
     * caller.
     */
    protected AbstractMessage sendForResp(String des, String bizCode, AbstractMessage message, long timeOut) throws TimeoutException {
        return getContext().sendForResp(des, bizCode, message, timeOut);
    }

    protected LoginedUser getLoginedUser() {
        return getContext().getLoginedUser();
    }

    protected void updateNoticeDB() {
        getContext().updateNoticeDB();
    }

    protected NoticeDB getNoticeDB() {
        return getContext().getNoticeDB();
    }

    /**
     * Reads the activity's handler field directly, so all fragments share that one Handler;
     * FragmentHome posts its delayed scroll-to-top on it.
     */
    protected Handler getHandler() {
        return getContext().handler;
    }

    protected SkinChooseUtil getSkinChooseUtil() {
        return getContext().getSkinChooseUtil();
    }

    protected PreferenceModel getPreferenceModel() {
        return getContext().getPreferenceModel();
    }

    protected NotificationManager getNotificationManager() {
        return getContext().getNotificationManager();
    }

    protected void cancelAllNotification() {
        getContext().cancelAllNotification();
    }

    /**
     * Pure pass-through: the given context, not this fragment's host, is what the activity
     * receives.
     */
    protected void startApp(Context context, String appCode, String packageName, String className, Map<String, Object> appParams,
            Bundle bundleEncript) {
        getContext().startApp(context, appCode, packageName, className, appParams, bundleEncript);
    }

    protected void startAppNewVer(Context context, String appCode, String packageNameAndApkurl, String qianName, Bundle bundle,
            boolean activeFlag) {
        getContext().startAppNewVer(context, appCode, packageNameAndApkurl, qianName, bundle, activeFlag);
    }

    protected boolean isSignFlag() {
        return getContext().isSignFlag();
    }

    protected int getContactNewFriendNum() {
        return getContext().getContactNewFriendNum();
    }

    protected String appendParam(String url, String name, String value) {
        return getContext().appendParam(url, name, value);
    }

    protected String appendParams(String url, Map<String, String> params) {
        return getContext().appendParams(url, params);
    }

    protected boolean isSupport(String code) {
        return getContext().isSupport(code);
    }

    protected void logDownload(UserLogModel userLogModel, StudyBaoFast studyBaoFast) {
        getContext().logDownload(userLogModel, studyBaoFast);
    }

    protected void startLocalApp(String code) {
        getContext().startLocalApp(code);
    }

    protected void startOutApp(UserLogModel userLogModel, StudyBaoFast studyBaoFast, boolean appWhiteList) {
        getContext().startOutApp(userLogModel, studyBaoFast, appWhiteList);
    }

    protected boolean isWeakPassword() {
        return getContext().isWeakPassword();
    }
    
}
