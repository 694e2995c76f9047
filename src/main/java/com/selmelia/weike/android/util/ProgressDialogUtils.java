/*
 * Shows and dismisses loading dialogs, either a dialog the caller holds (static methods) or one
 * dialog kept per context (instance methods). instance() keeps one helper per context in a map.
 * That helper creates its NewProgressDialog on the first show and reuses it after that. The
 * instance show and every dismiss go through runOnMain, which runs the work at once when already
 * on the target looper and posts it otherwise. The static show runs on the caller's own thread.
 * Each path checks isFinishing before touching a dialog.
 */
package com.selmelia.weike.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.selmelia.weike.android.view.NewProgressDialog;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 加载对话框工具类。
 * 静态方法操作调用方自己持有的NewProgressDialog；instance(context)为每个界面保留一个对话框。
 * dismiss可在后台线程调用，实际关闭都在主线程执行。
 */
public class ProgressDialogUtils {

    private static final String TAG = ProgressDialogUtils.class.getSimpleName();

    /**
     * Holds one helper per context. instance() reads and fills it only while holding the map's own
     * lock, so two threads asking for the same context get the same helper.
     */
    private static final Map<Context, ProgressDialogUtils> INSTANCES = new WeakHashMap<Context, ProgressDialogUtils>();

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final Context context;
    /**
     * Created on the first instance show, then reused. It is only touched from tasks that
     * runOnMain runs.
     */
    private NewProgressDialog progressDialog;

    private ProgressDialogUtils(Context context) {
        this.context = context;
    }

    /**
     * 取得context（界面）对应的实例
     */
    public static ProgressDialogUtils instance(Context context) {
        synchronized (INSTANCES) {
            ProgressDialogUtils utils = INSTANCES.get(context);
            if (utils == null) {
                utils = new ProgressDialogUtils(context);
                INSTANCES.put(context, utils);
            }
            return utils;
        }
    }

    /**
     * 显示该界面的加载对话框
     */
    public void show(final String message) {
        runOnMain(null, new Runnable() {
            @Override
            public void run() {
                // Skips creating or showing a dialog for an activity that is already finishing.
                if (isFinishing(context)) {
                    return;
                }
                if (progressDialog == null) {
                    progressDialog = new NewProgressDialog(context);
                }
                // Passes the work to the static show, which also ignores a dialog that is already
                // showing, so repeated calls neither stack dialogs nor reset the title.
                show(message, progressDialog);
            }
        });
    }

    /**
     * 通过handler关闭该界面的加载对话框
     */
    public void dismiss(Handler handler, Context context) {
        // The close runs on the given handler's looper, or on the main looper when handler is
        // null.
        runOnMain(handler, new Runnable() {
            @Override
            public void run() {
                dismissDialog();
            }
        });
    }

    /**
     * 在主线程关闭该界面的加载对话框
     */
    public void dismiss(Context context) {
        dismiss(null, context);
    }

    private void dismissDialog() {
        // Closes only a visible dialog whose activity is not finishing. A failure inside dismiss
        // is logged instead of thrown to the caller.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing(context)) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtils.error(TAG, e);
            }
        }
    }

    /**
     * 显示加载对话框，message作为标题
     */
    public static void show(String message, NewProgressDialog dialog) {
        // Ignores a null dialog, one already showing, and one whose context leads back to a
        // finishing activity.
        if (dialog == null || dialog.isShowing() || isFinishing(dialog.getContext())) {
            return;
        }
        dialog.setTitle(message);
        dialog.show();
    }

    /**
     * 通过handler关闭加载对话框；界面已关闭或对话框未显示时不处理
     */
    public static void dismiss(Handler handler, final NewProgressDialog dialog, final Activity activity) {
        runOnMain(handler, new Runnable() {
            @Override
            public void run() {
                // Returns when there is nothing visible to close. A null activity skips the
                // finishing check.
                if (dialog == null || !dialog.isShowing()) {
                    return;
                }
                if (activity != null && activity.isFinishing()) {
                    return;
                }
                // Exceptions from dismiss are logged so the posted task never throws on the looper
                // thread.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LogUtils.error(TAG, e);
                }
            }
        });
    }

    private static void runOnMain(Handler handler, Runnable task) {
        if (handler == null) {
            handler = MAIN_HANDLER;
        }
        // On the handler's own looper the task runs at once, so a show followed by a dismiss on
        // the main thread takes effect in that order. From any other thread the task is queued to
        // run there.
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    /**
     * Unwraps ContextWrapper layers, such as a dialog's themed context, until it reaches an
     * Activity or a context that is not a wrapper. A context that never reaches an Activity, such
     * as the application context, counts as not finishing.
     */
    private static boolean isFinishing(Context context) {
        // 对话框的context是包装过的界面
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity && ((Activity) context).isFinishing();
    }
}
