/*
 * Builds the "me" tab, which shows the logged-in user's avatar, nickname and number and offers
 * profile, service ordering, cache clearing, sign-out and identity switching. onCreateView reuses
 * a weakly held root view, injects the fields into it, then runs initView to build the dialogs,
 * wire the listeners and fill in the user data. Identity switching reads a JSON list of identities
 * from system preferences, logs in as the chosen one on a worker thread, then refreshes the stored
 * login record, this fragment and the push binding through the handler. Cache clearing deletes
 * files and stored keys on a worker thread behind a progress dialog. The pop-up dialogs must exist
 * before initEvent's listeners can fire, because those listeners only show them; callByActivity
 * re-runs the identity and data setup when it receives MY_INFO.
 */
package com.selmelia.weike.android.tabfragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.coloros.mcssdk.PushManager;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.selmelia.andframe.bigapple.io.FileUtils;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.ioc.ViewUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.activity.LoginActivity;
import com.selmelia.weike.android.activity.ProfileActivity;
import com.selmelia.weike.android.activity.common.CommonWebViewActivity;
import com.selmelia.weike.android.adapter.LoginDialogListAdapter;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.common.Constants;
import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.db.LoginUserDaoAdapter;
import com.selmelia.weike.android.entity.LoginUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.SelectUserDto;
import com.selmelia.weike.android.enums.CommandEnum;
import com.selmelia.weike.android.enums.ImageEnums;
import com.selmelia.weike.android.enums.PushModuleEnum;
import com.selmelia.weike.android.enums.UserType;
import com.selmelia.weike.android.interfaces.NoDoubleClickListener;
import com.selmelia.weike.android.model.LoginModel;
import com.selmelia.weike.android.model.SchoolLaunchModel;
import com.selmelia.weike.android.oppo.OppoPushCallBack;
import com.selmelia.weike.android.util.AnBitmapUtilsFace;
import com.selmelia.weike.android.util.AreaPackageConfig;
import com.selmelia.weike.android.util.BitmapUtils;
import com.selmelia.weike.android.util.CacheUtils;
import com.selmelia.weike.android.util.DisplayUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.ProgressDialogUtils;
import com.selmelia.weike.android.util.ToastUtils;
import com.selmelia.weike.android.util.bitmaploader.LocalImageLoaderFace;
import com.selmelia.weike.android.util.getuipush.GetuiPushUtil;
import com.selmelia.weike.android.util.popupwindow.PopupWindowUtils;
import com.selmelia.weike.android.view.LoginDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的
 */
public class FragmentMe extends BaseFragment {
    /**
     * Held weakly so the fragment does not keep the view hierarchy reachable on its own; once the
     * reference is cleared, onCreateView inflates a new one.
     */
    protected WeakReference<View> mRootView;// 把第一个参数变成弱引用 切记
    private static final String TAG = "FragmentMe";
    /**
     * Taken once at construction; used to rewrite the stored login record after an identity switch
     * succeeds or fails.
     */
    private LoginUserDaoAdapter loginUserDaoAdapter = DBManager.getLoginUserDaoAdapter();
    @InjectView(R.id.title)
    private TextView title;
    @InjectView(R.id.scrollView)
    private ScrollView scrollView;
    @InjectView(R.id.szUserInfo)
    private RelativeLayout szUserInfo;//用户信息
    @InjectView(R.id.szUserIcon)
    private ImageView szUserIcon;//用户头像
    @InjectView(R.id.szUserWeikehao)
    private TextView szUserWeikehao;//微客号
    @InjectView(R.id.szUserName)
    private TextView szUserName;//用户名
    @InjectView(R.id.orderArea)
    private RelativeLayout orderArea;//班级服务订购
    @InjectView(R.id.clearCacheArea)
    private RelativeLayout clearCacheArea;//清楚缓存
    @InjectView(R.id.signOutBtn)
    private TextView signOutBtn;//退出按钮
    @InjectView(R.id.seprator_view2)
    private View seprator;//分割线
    @InjectView(R.id.seprator_line)
    private View sepratorLine;//分割线

    /**
     * Both pop-ups are created again on every initView run, and the click listeners show whichever
     * instance the field holds at that moment.
     */
    private Dialog logOutDialog;
    private Dialog clearCacheDialog;
    @InjectView(R.id.changeArea)
    private RelativeLayout changeArea;
    /**
     * Rebuilt by every changeUser run that gets past its early returns.
     */
    private List<SelectUserDto> newList;
    /**
     * Base address for the service page; the orderArea click appends userId, mapType and
     * deviceType=1 to it through appendParams.
     */
    private static final String ORDER_URL = "http://jx.weike.example/app/getMyApps.htm";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        LogUtils.debug(TAG, "onCreate end");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        boolean needLoad = false;

        ViewGroup parent = null;
        // Inflate only on the first call or after the weak reference was cleared. Otherwise the
        // kept view is detached from its old parent, because Android refuses to add a view that
        // already has a parent when the fragment attaches it again.
        if (mRootView == null || mRootView.get() == null) {
            view = inflater.inflate(R.layout.frame_sz, container, false);
            mRootView = new WeakReference<View>(view);
            needLoad = true;
        } else {
            parent = (ViewGroup) mRootView.get().getParent();
            if (parent != null) {
                parent.removeView(mRootView.get());
            }
        }
        if (needLoad) {
            LogUtils.debug(TAG, "onCreateView");
        }
        // In the inflate branch the local variable still holds the new view strongly, so this
        // get() cannot return null there.
        view = mRootView.get();
        // Injection runs on every call so the annotated fields point into the view being returned.
        ViewUtils.inject(FragmentMe.this, view);
        // initView runs on every onCreateView, so the dialogs, listeners and user data are rebuilt
        // even when the view is reused.
        initView();
        if (needLoad) {
            LogUtils.debug(TAG, "onCreateView end");
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        initHeader();
        initLogOutPop();
        initClearCachePop();
        initEvent();
        // changeUser must run before setUserData, because setUserData reads changeArea's
        // visibility to decide which separators to show.
        changeUser();
        setUserData();
        // Posted rather than called directly so the scroll runs after the pending layout and
        // returns the page to the top.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
    }

    private void initHeader() {
        title.setText("我的");
    }

    private void initEvent() {
        //基本信息
        szUserInfo.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                // Started through the hosting activity with REQUEST_PROFILE, so the result is
                // delivered to that activity and not to this fragment.
                getContext().startActivityForResult(intent, MainActivity.REQUEST_PROFILE);
            }
        });
        //班级服务订购
        orderArea.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", getLoginedUser().getUserId());
                // The empty-string concatenation turns the map type into text for the query map.
                params.put("mapType", getLoginedUser().getMapType() + "");
                params.put("deviceType", "1");
                String orderUrl = getContext().appendParams(ORDER_URL, params);
                CommonWebViewActivity.showWebViewPageByUrl(getContext(), orderUrl);
            }
        });
        //清除缓存
        clearCacheArea.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                clearCacheDialog.show();
            }
        });

        //退出登录
        signOutBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                logOutDialog.show();
            }
        });
    }

    /**
     * Registers this device with the push channel named by getCurPushType, but only when that
     * channel's support check passes; any other type does nothing. It is called after a successful
     * identity switch.
     */
    private void bindPush() {
        String curPushType = GetuiPushUtil.getCurPushType(getContext());
        LogUtils.debug(TAG, "当前推送类型：" + curPushType);
        if ("huawei".equals(curPushType) && GetuiPushUtil.isSupportHuawei()) {
            // The first branch posts a bind request to the site's push/bind.htm using the user's
            // ticket. The same stored token, or an empty string when none is stored, is sent as
            // both puserId and channelId.
            new BaseHttpTask(getContext(), false).execute(new Params(getLoginedUser().getTicket()), new Params(getLoginedUser()
                    .getWebsiteConfig().getEtohUrl() + "/push/bind.htm"), new Params(new HashMap<String, String>() {
                {
                    put("deviceType", "1");
                    put("pversion", AreaPackageConfig.getAppGetuiPversion());
                    put("userId", getLoginedUser().getUserId());
                    put("puserId", getPreferenceModel().getString("huawei_token", ""));
                    put("channelId", getPreferenceModel().getString("huawei_token", ""));
                    put("pushType", String.valueOf(PushModuleEnum.HUAWEI.getValue()));
                }
            }));
        } else if ("oppo".equals(curPushType) && GetuiPushUtil.isSupportOppo(getContext())) {
            // The second branch registers through PushManager with the app key and secret from
            // resources; the callback receives the current user.
            final String oppoAppKey = getResources().getString(R.string.oppoAppKey);
            final String oppoAppSecret = getResources().getString(R.string.oppoAppSecret);
            final OppoPushCallBack oppoPushCallBack = new OppoPushCallBack(getContext(), getLoginedUser());
            PushManager.getInstance().register(getContext().getApplicationContext(), oppoAppKey, oppoAppSecret, oppoPushCallBack);
        } else if ("vivo".equals(curPushType) && GetuiPushUtil.isSupportVivo(getContext())) {
            PushClient.getInstance(getContext().getApplicationContext()).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    // A state of 0 means push was turned on, and only then is the user bound; any
                    // other code is just logged.
                    if (state != 0) {
                        LogUtils.debug(TAG, "vivo打开推送失败，错误码：" + state);
                    } else {
                        LogUtils.debug(TAG, "vivo打开推送成功");
                        GetuiPushUtil.bindVivo(getContext(), getLoginedUser());
                    }
                }
            });
        }

    }

    //切换用户
    private void changeUser() {
        // Hidden first so the early returns below leave it hidden, including on later runs from
        // callByActivity.
        changeArea.setVisibility(View.GONE);
        String userList = (String) getPreferenceModel().getSystemProperties("weike.selectedIdentity", "", Types.STRING);
        // No stored identity list means nothing to switch to.
        if (Validators.isEmpty(userList))
            return;
        final ArrayList<SelectUserDto> list = JSON.parseObject(userList, new TypeReference<ArrayList<SelectUserDto>>() {
        });
        // Switching needs at least two identities, so a null parse result or a single entry
        // returns with the area still hidden.
        if (list == null || list.size() <= 1) {
            return;
        }
        final LoginDialog dialog = new LoginDialog(getContext(), R.style.LoginDialog, list, new LoginDialogListAdapter.MyClickListener() {
            @Override
            public void click(final SelectUserDto data, final LoginDialog clickDialog) {
                final int sequence = data.getSequence();
                // Picking the identity that is already active only closes the dialog; the sequence
                // number is compared as text against the logged-in user's sequence.
                if (Integer.toString(sequence).equals(getLoginedUser().getSequence())) {
                    clickDialog.dismiss();
                    return;
                }
                final LoginUser loginUser = new LoginUser();
                // The identity's sequence number serves as the username. Its own password is used
                // when present; otherwise the current user's password is reused, with login mode
                // 0.
                loginUser.setUsername(Integer.toString(sequence));
                loginUser.setPassword(Validators.isEmpty(data.getPassword()) ? getLoginedUser().getPassword() : data.getPassword());
                loginUser.setLoginMode(0);
                final LoginModel form = new LoginModel(getContext(), getLoginedUser().getWebsiteConfig(), loginUser, true, false, getHandler());
                // The login runs off the main thread. Notifications, push binding and caches are
                // cleared before the login attempt, so they are gone even if the login fails.
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //关闭通知
                        cancelAllNotification();
                        //换账号清空推送信息
                        GetuiPushUtil.unBindPush(getContext(), getLoginedUser(), getPreferenceModel());
                        //清除所有缓存
                        CacheUtils.clearAll();
                        if (form.login().isSuccess()) {
                            LogUtils.debug(TAG, "登录成功");
                            clickDialog.dismiss();
                            // The database and view refresh is posted to the handler so that it
                            // runs on the handler's thread instead of this worker.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    //更新登录表信息
                                    LoginUser loginUserTemplate = loginUserDaoAdapter.getLoginUsers(getLoginedUser().getWebsiteConfig()
                                            .getRegionId()).get(0);
                                    loginUserTemplate.setPassword(loginUser.getPassword());
                                    loginUserDaoAdapter.modifyLoginUser(loginUserTemplate);
                                    updateNoticeDB();
                                    BaseActivity.updateNoticeDB();
                                    // Drops the launch-page update timestamp and sets the school
                                    // launch version to 0 for the new user's school.
                                    getNoticeDB().removeKey("school_launch_url_update_time");
                                    SchoolLaunchModel model = new SchoolLaunchModel(getLoginedUser());
                                    DBManager.getSchoolLaunchDao()
                                            .updateVersion(model.getSchoolId(), 0l);
                                    // Rebuilds this fragment for the new user, binds push, tells
                                    // the activity ALL_NEW, and refreshes the dialog's list before
                                    // the toast.
                                    initView();
                                    bindPush();
                                    callActivity(CommandEnum.ALL_NEW.getValue());
                                    clickDialog.notiftData(getLoginedUser());
                                    ToastUtils.displayTextShort(getContext(), "切换身份成功！");
                                }
                            });
                        } else {
                            // On a failed login the app opens the login screen with auto login
                            // turned off and clears the stored password and auto-login flag. It
                            // then finishes the host activity, all from this worker thread.
                            Intent intent = new Intent(getContext(), LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                            intent.putExtra("system.auto.login", "false");
                            getContext().startActivity(intent);
                            LoginUser template = loginUserDaoAdapter.getLoginUsers(getLoginedUser().getWebsiteConfig().getRegionId()).get(0);
                            template.setAutoLogin(false);
                            template.setPassword("");
                            loginUserDaoAdapter.modifyLoginUser(template);
                            getContext().finish();
                        }
                    }
                });
                // Named thread; it is started and not joined, so the click returns at once.
                thread.setName("frame4Logout");
                thread.start();
            }
        }, getLoginedUser());
        changeArea.setVisibility(View.VISIBLE);
        changeArea.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dialog.show();
                // The width is applied after show(), using 600 converted by getRealPx for this
                // display.
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = DisplayUtils.getRealPx(getContext(), 600);
                dialog.getWindow().setAttributes(params);

            }
        });
        newList = new ArrayList<>();
        // Keeps only parent identities whose isSync is 1 and puts the current user's entry first.
        // For example, [A parent synced, B non-parent, C parent synced and current] becomes [C,
        // A].
        for (SelectUserDto selectIdentityDto : list) {
            if (selectIdentityDto.getUserType() == UserType.PARENT && selectIdentityDto.getIsSync() == 1) {
                if (selectIdentityDto.getUserId().equals(getLoginedUser().getUserId())) {
                    newList.add(0, selectIdentityDto);
                } else {
                    newList.add(selectIdentityDto);
                }
            }
        }
        LogUtils.info(TAG, "家长账号长度====" + newList.size());
    }


    /**
     * 设置用户数据
     */
    private void setUserData() {
        // The placeholder is set first so that a user with an empty head icon never keeps a
        // previous user's image.
        szUserIcon.setImageResource(R.drawable.avatar_circle);
        if (!Validators.isEmpty(getLoginedUser().getHeadIcon())) {
            BitmapUtils.loadImg4Url(getContext(), szUserIcon, getLoginedUser().getHeadIcon(), ImageEnums.AVATAR_SMALL_C);
        }
        szUserName.setText(getLoginedUser().getNickName());
        szUserWeikehao.setText(AreaPackageConfig.getAppShortNumber() + "：" + getLoginedUser().getSequence());
        // orderArea is hidden just before the checks, so seprator follows changeArea alone and
        // sepratorLine always ends up hidden.
        orderArea.setVisibility(View.GONE);
        if (orderArea.getVisibility() == View.GONE && changeArea.getVisibility() == View.GONE) {
            seprator.setVisibility(View.GONE);
        } else {
            seprator.setVisibility(View.VISIBLE);
        }
        if (orderArea.getVisibility() == View.VISIBLE && changeArea.getVisibility() == View.VISIBLE) {
            sepratorLine.setVisibility(View.VISIBLE);
        } else {
            sepratorLine.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化退出登录操作
     */
    private void initLogOutPop() {
        // One red action item; the confirmation text is passed to PopupWindowUtils.show below.
        String[] itemArr = {"退出登录"};
        final String[] colorArr = {"#ff0000"};

        List<PopupWindowUtils.OnPopupItemClick> onItemClick = new ArrayList<>();
        onItemClick.add(new PopupWindowUtils.OnPopupItemClick() {
            @Override
            public void onClick() {
                if (logOutDialog != null && logOutDialog.isShowing()) {
                    logOutDialog.dismiss();
                }
                // The sign-out command is sent 200 ms after the dialog is dismissed.
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callActivity(CommandEnum.SIGN_OUT.getValue(), null);
                    }
                }, 200);
            }
        });
        // Only created here; signOutBtn's listener shows it.
        logOutDialog = PopupWindowUtils.show(getContext(), itemArr, colorArr, onItemClick, "确定退出登录", null, true);
    }

    /**
     * 初始化清理缓存
     */
    private void initClearCachePop() {
        String[] itemArr = {"清理缓存"};
        final String[] colorArr = {"#ff0000"};

        List<PopupWindowUtils.OnPopupItemClick> onItemClick = new ArrayList<>();
        onItemClick.add(new PopupWindowUtils.OnPopupItemClick() {
            @Override
            public void onClick() {
                // The progress dialog is shown before the worker starts, and the finally block
                // dismisses it whether the deletions succeed or throw.
                ProgressDialogUtils.instance(getContext()).show("正在删除请稍后");
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            //清除图片、视频等本地缓存
                            FileUtils.deleteFileOrDirectoryQuietly(Constants.IMAGE_PATH_TEMP);
                            FileUtils.deleteFileOrDirectoryQuietly(Constants.VIDEO_PATH);
                            AnBitmapUtilsFace.clearCache();
                            LocalImageLoaderFace.clearCacheAll();
                            getNoticeDB().deleteAllCache();
                            getNoticeDB().removeKey("index_banner");
                            getNoticeDB().removeKey("index_fast_module");
                            getNoticeDB().removeKey("index.app.list.last.update.time");
                            getNoticeDB().removeKey("index.banner.last.update.time");
                            getNoticeDB().removeKey("index.recommend.app.update.time");
                            getNoticeDB().removeKey("study.bao.last.update.time");
                            getNoticeDB().removeKey("work.other.last.update.time");
                            getNoticeDB().removeKey("study.order.url");
                            getNoticeDB().removeKey("work.data");
                            getNoticeDB().removeKey("school_launch_url_update_time");
                            SchoolLaunchModel model = new SchoolLaunchModel(getLoginedUser());
                            // The school launch version is reset to 0, alongside the removed
                            // launch timestamp key, just as after an identity switch.
                            DBManager.getSchoolLaunchDao().updateVersion(model.getSchoolId(), 0l);
                            // deleteStartWith removes every key with the given prefix, so tokens
                            // stored under any suffix are cleared.
                            getNoticeDB().deleteStartWith("singsong_accessToken_");
                            getNoticeDB().deleteStartWith("singsong_loginToken_");
                            // Resets the current user's start date to 0.
                            getNoticeDB().setStartDate(getLoginedUser().getUserId(), 0L);     //重置开始时间
                            FileUtils.deleteFileOrDirectoryQuietly(getContext().getCacheDir().getPath());
                            FileUtils.deleteFileOrDirectoryQuietly(Constants.IMAGE_PATH_CACHE);//删除imageloader等下载文件

                            //清除 WebView 缓存
                            clearWebViewCache();
                        } catch (Exception e) {

                        } finally {
                            ProgressDialogUtils.instance(getContext()).dismiss(getHandler(), getContext());
                        }
                    }
                });
                thread.setName("clearCache");
                thread.start();
                // The confirm pop-up closes right after the worker starts, without waiting for the
                // deletion.
                clearCacheDialog.dismiss();
            }
        });
        clearCacheDialog = PopupWindowUtils.show(getContext(), itemArr, colorArr, onItemClick, "清理后，缓存的图片、语音等文件需要重新获取", null, true);
    }

    /**
     * 清除 WebView 缓存
     */
    public void clearWebViewCache() {
        try {
            getContext().deleteDatabase("webview.db");
            getContext().deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only deleted if it exists; the clearCache worker has usually removed the whole cache
        // directory already, in which case this check is false.
        File appCaceDir = new File(getContext().getCacheDir().getAbsolutePath() + "/webviewCache");
        if (appCaceDir.exists()) {
            FileUtils.deleteFileOrDirectoryQuietly(appCaceDir.getAbsolutePath());
        }
    }

    @Override
    public boolean callByActivity(int command, Object... args) {
        LogUtils.debug(TAG, "command = " + command);
        if (CommandEnum.MY_INFO.getValue() == command) {
            changeUser();
            setUserData();
        } else if (CommandEnum.REFRESH_SKIN.getValue() == command) {
        } else if (CommandEnum.ALL_NEW.getValue() == command) {
        }
        return super.callByActivity(command, args);
    }
}
