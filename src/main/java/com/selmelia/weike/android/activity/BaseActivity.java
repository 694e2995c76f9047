/*
 * Base class for ordinary screens. It keeps process-wide state in statics (the shared login user,
 * a NoticeDB version counter and the popup type) and caches one NoticeDB per screen instance.
 * Whenever the cached user or the version changes, that NoticeDB is reopened on the next
 * getNoticeDB call. setContentView drives reflection-based view injection. System callbacks for
 * permissions and the back key are funnelled into overridable hooks. postForm and the photo-source
 * sheet build on BaseHttpTask and MyCameraActivity for common form and picture flows.
 */
package com.selmelia.weike.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmelia.andframe.bigapple.asynctask.helper.Result;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.learning.MyCameraActivity;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.db.NoticeDB;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.util.ImageContextUtils;
import com.selmelia.weike.android.util.LogUtils;
import com.selmelia.weike.android.util.NetWorkUtils;
import com.selmelia.weike.android.util.ToastUtils;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * 普通界面的基类：setContentView 后注入 @InjectView 字段，提供当前登录用户、当前用户的 NoticeDB、
 * 偏好设置、权限结果回调（onGranted / onDenied）、返回键钩子（onBackPress）、标题栏、表单提交以及拍照/相册选择框。
 * onCreate 不安装窗口装饰，子类在 super.onCreate 之后仍可 requestWindowFeature。
 */
public class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";

    /** 拍照（MyCameraActivity）请求码，子类在 onActivityResult 中按此码取照片（地址在 getNoticeDB().getPhotoUrl()） */
    private static final int REQUEST_CAMERA = 2;

    /** BaseActivity 界面共用的登录用户 */
    private static volatile LoginedUser loginedUser;

    /** updateNoticeDB 每调用一次加一，各界面据此重新打开 NoticeDB */
    private static volatile int noticeDBVersion;

    /** 图片选择弹出框的类型，多个界面共用 */
    public static int popupWindowType;

    /** 主线程 Handler，工作线程通过它回到界面 */
    public Handler handler = new Handler(Looper.getMainLooper());

    /** 拍照结果，getValue() 为相机输出文件的 URI */
    protected Result<String> result;

    /** 本界面打开的 NoticeDB、它所属的用户和打开时的版本 */
    private NoticeDB noticeDB;
    /**
     * Together with noticeDBOpenedVersion, this is the cache key that getNoticeDB compares against
     * the current user id and the global version.
     */
    private String noticeDBUserId;
    private int noticeDBOpenedVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug(TAG, getClass().getSimpleName() + " onCreate");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 请求码由子类自行处理；系统多选相册选中的图片先放入 TempAlbumResource，子类从那里取走
        super.onActivityResult(requestCode, resultCode, data);
        ImageContextUtils.keepPickedImages(this, requestCode, resultCode, data);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Injection must come after the layout is inflated, because findViewById finds nothing
        // before then and every annotated field would be set to null.
        injectViews(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // Same order for a view built in code: attach it first, then inject.
        injectViews(this);
    }

    /**
     * 按 @InjectView 的 id 为 activity 运行时类及其父类中声明的字段赋值（字段可以是 private）。
     */
    static void injectViews(Activity activity) {
        // Walks from the runtime class up to, but not including, android.app.Activity. Fields
        // declared in the subclass and in every intermediate base class are therefore injected,
        // while framework classes are never scanned.
        for (Class<?> clazz = activity.getClass(); clazz != null && clazz != Activity.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                InjectView injectView = field.getAnnotation(InjectView.class);
                if (injectView == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    // An id absent from the layout makes findViewById return null, so the field
                    // quietly becomes null. A view whose type does not match the field makes
                    // Field.set throw IllegalArgumentException, which propagates to the caller.
                    field.set(activity, activity.findViewById(injectView.value()));
                } catch (IllegalAccessException e) {
                    // setAccessible(true) has just been called. This path wraps any remaining
                    // access failure as an unchecked exception naming the class and field.
                    throw new IllegalStateException("注入控件失败：" + clazz.getName() + "." + field.getName(), e);
                }
            }
        }
    }

    /**
     * 当前登录用户：本类保存的已登录用户，否则为缓存的最后登录用户（未登录时为空用户，不为 null）。
     */
    public LoginedUser getLoginedUser() {
        return currentLoginedUser();
    }

    private static LoginedUser currentLoginedUser() {
        // The volatile field is read once into a local, so the isLogin check and the returned
        // object are the same even if another thread calls setLoginedUser meanwhile.
        LoginedUser user = loginedUser;
        if (user != null && user.isLogin()) {
            return user;
        }
        return ApplicationConfigHelper.getLastLoginedUserInfo();
    }

    /**
     * Shared by every BaseActivity instance but separate from BaseActivity2's field. Passing null
     * or a logged-out user makes getLoginedUser fall back to the cached last user.
     */
    public static void setLoginedUser(LoginedUser user) {
        loginedUser = user;
    }

    public PreferenceModel getPreferenceModel() {
        return PreferenceModel.instance(this);
    }

    /**
     * 当前用户的 NoticeDB。
     */
    public synchronized NoticeDB getNoticeDB() {
        // Example: a screen opened user "A" at version 0. After updateNoticeDB the version is 1,
        // so the next call constructs a new NoticeDB even for the same user. Switching to user "B"
        // also constructs a new one.
        String userId = getLoginedUser().getUserId();
        // Read once so the value compared and the value stored are the same. The method is
        // synchronized on this screen, but the counter is global.
        int version = noticeDBVersion;
        // TextUtils.equals treats two nulls as equal, so a null user id does not force a reopen on
        // every call.
        if (noticeDB == null || noticeDBOpenedVersion != version || !TextUtils.equals(noticeDBUserId, userId)) {
            noticeDB = new NoticeDB(this, userId);
            noticeDBUserId = userId;
            noticeDBOpenedVersion = version;
        }
        return noticeDB;
    }

    /**
     * 切换用户后重新打开当前用户的 NoticeDB（各界面下次 getNoticeDB 时打开）。
     */
    public static void updateNoticeDB() {
        // Opens and closes nothing itself. Every existing screen's stored version stops matching,
        // so each screen reopens on its own next access.
        noticeDBVersion++;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 请求被打断时结果为空，不回调
        if (permissions == null || permissions.length == 0) {
            return;
        }
        // Stops at the first permission not granted. With permissions [CAMERA, STORAGE] and
        // results [GRANTED, DENIED], onDenied("STORAGE") is called and onGranted is not. A results
        // array shorter than the permissions counts as a denial.
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                onDenied(permissions[i]);
                return;
            }
        }
        // Reached only when every requested permission was granted.
        onGranted();
    }

    /**
     * 申请的权限全部被授予
     */
    public void onGranted() {
        LogUtils.debug(TAG, "权限已授予");
    }

    /**
     * 申请的权限被拒绝
     *
     * @param permission 第一个被拒绝的权限
     */
    public void onDenied(String permission) {
        LogUtils.info(TAG, "权限被拒绝：" + permission);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called; the system back key goes only through onBackPress,
        // whose default of finish() matches the normal behaviour.
        onBackPress();
    }

    /**
     * 返回键处理，子类可覆盖；默认关闭界面
     */
    public void onBackPress() {
        finish();
    }

    public void showToastShort(String text) {
        ToastUtils.displayTextShort(this, text);
    }

    /**
     * 标题栏：显示标题，返回按钮关闭界面
     */
    protected void initTitleBar(TextView title, View returnBtn, String text) {
        title.setText(text);
        // Made visible here because the layout may hide the return button by default.
        returnBtn.setVisibility(View.VISIBLE);
        returnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 以当前用户的 ticket 把表单（另加 userId、osVersion、netType）提交到 etohUrl + path，请求期间显示加载框、
     * button 不可点；成功时回调 success，失败时显示服务器的 message，界面不变。
     */
    protected void postForm(String path, Map<String, String> form, final View button,
            final AsyncTaskSuccessCallback success) {
        // Disabled before the request is built so repeated taps cannot send the form twice. Each
        // of the two callbacks re-enables it.
        button.setEnabled(false);
        BaseHttpTask task = new BaseHttpTask(this, true);
        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback() {
            @Override
            public void successCallback(Results result) {
                button.setEnabled(true);
                success.successCallback(result);
            }
        });
        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback() {
            @Override
            public void failCallback(Results result) {
                button.setEnabled(true);
                // An empty message re-enables the button without any toast.
                if (!TextUtils.isEmpty(result.getMessage())) {
                    showToastShort(result.getMessage());
                }
            }
        });
        // These puts change the caller's map and replace any entries the caller already set under
        // the same keys.
        form.put("userId", getLoginedUser().getUserId());
        form.put("osVersion", Build.VERSION.RELEASE);
        form.put("netType", NetWorkUtils.getNetType(this));
        // The three Params are positional: ticket, full address, form. For example, the path
        // "/user/modifyPassword.htm" is appended to the user's etohUrl.
        task.execute(new Params(getLoginedUser().getTicket()),
                new Params(getLoginedUser().getWebsiteConfig().getEtohUrl() + path), new Params(form));
    }

    /**
     * 显示或隐藏软键盘，可在工作线程调用
     */
    public void setSoftInputStatus(final View view, final boolean show) {
        // Posting to the main looper lets worker threads call this. The work runs on a later
        // main-loop pass, even when the caller is already on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm == null) {
                    return;
                }
                if (show) {
                    // Focus is requested first because showSoftInput acts on the view that
                    // currently has focus.
                    view.requestFocus();
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        });
    }

    /**
     * 密码输入框的过滤器：不接受空白字符
     */
    public InputFilter[] getPasswordInputFilter() {
        InputFilter noWhitespace = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // kept stays null until the first whitespace, so input without whitespace
                // allocates nothing and returns null, meaning accept unchanged. On the first
                // whitespace, the characters before it are copied, and later non-whitespace
                // characters are appended. Pasting "ab c" yields "abc", and typing a single space
                // yields "", which drops the keystroke.
                StringBuilder kept = null;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (Character.isWhitespace(c)) {
                        if (kept == null) {
                            kept = new StringBuilder(source.subSequence(start, i));
                        }
                    } else if (kept != null) {
                        kept.append(c);
                    }
                }
                // null 表示原样接受
                return kept == null ? null : kept.toString();
            }
        };
        // A new array is returned on each call. setFilters replaces any filters the view already
        // had, such as a maxLength from the layout.
        return new InputFilter[] { noWhitespace };
    }

    /**
     * 创建"拍照"/"从相册选择"选择框（未显示）。
     * 拍照：cameraListener 为空时打开 MyCameraActivity（请求码 2），它把照片地址存入 getNoticeDB().setPhotoUrl；
     * 从相册选择：交给 albumListener。
     *
     * @param title 标题，为空时不显示
     */
    public Dialog initPicSelectPopupWindow(String title, final View.OnClickListener cameraListener,
            final View.OnClickListener albumListener) {
        // A new Dialog is built on each call, and the caller is responsible for showing it.
        final Dialog dialog = new Dialog(this);
        // Must be requested before setContentView, because a window feature cannot be requested
        // once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        // A null or empty title leaves out the grey title row, so the sheet starts with the camera
        // item.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = createSheetItem(title);
            titleView.setTextColor(Color.GRAY);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            layout.addView(titleView);
        }

        TextView cameraItem = createSheetItem(getResources().getString(R.string.poput_pat));
        cameraItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each item dismisses the sheet before acting, so the sheet is gone before any new
                // screen opens.
                dialog.dismiss();
                if (cameraListener != null) {
                    cameraListener.onClick(v);
                    return;
                }
                // Started from this activity, so the result arrives in this activity's
                // onActivityResult with request code 2.
                startActivityForResult(new Intent(BaseActivity.this, MyCameraActivity.class), REQUEST_CAMERA);
            }
        });
        layout.addView(cameraItem);

        TextView albumItem = createSheetItem(getResources().getString(R.string.poput_pic));
        albumItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // With no albumListener, the album item only closes the sheet.
                if (albumListener != null) {
                    albumListener.onClick(v);
                }
            }
        });
        layout.addView(albumItem);

        TextView cancelItem = createSheetItem("取消");
        cancelItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(cancelItem);

        dialog.setContentView(layout);
        // getWindow can return null, so the bottom placement is applied only when a window exists.
        Window window = dialog.getWindow();
        if (window != null) {
            // Bottom gravity combined with MATCH_PARENT width shows the dialog as a full-width
            // sheet along the bottom edge.
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
        return dialog;
    }

    private TextView createSheetItem(String text) {
        TextView item = new TextView(this);
        item.setText(text);
        item.setGravity(Gravity.CENTER);
        item.setTextColor(Color.BLACK);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // 14dp is converted to pixels using the screen density; at density 3.0 that is 42px, with
        // the fraction truncated by the cast.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        item.setPadding(padding, padding, padding, padding);
        item.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return item;
    }
}
