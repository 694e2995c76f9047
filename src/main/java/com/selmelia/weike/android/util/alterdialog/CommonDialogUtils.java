/*
 * Builds and at once shows an AlertDialog with up to three optional buttons, mapping the app's
 * listener interfaces onto the platform's positive, negative and neutral buttons. The short
 * overload makes the dialog cancelable, uses the default message color and sets no dismiss
 * listener. Each button is added only when its text is non-empty. A click passes the button view,
 * the dialog and the which code to the matching listener when that listener is not null. The
 * returned dialog is already showing.
 */
package com.selmelia.weike.android.util.alterdialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

/**
 * 通用确认对话框（确定、取消，可选第三个按钮），show即显示并返回对话框
 */
public class CommonDialogUtils {

    /**
     * The three listener interfaces share one signature, but as separate types they cannot be
     * swapped for one another at compile time.
     */
    public interface OkOnclickListner {
        void onClick(View v, DialogInterface dialog, int which);
    }

    public interface CancelOnclickListner {
        void onClick(View v, DialogInterface dialog, int which);
    }

    public interface ThirdOnclickListner {
        void onClick(View v, DialogInterface dialog, int which);
    }

    /**
     * 显示可取消的确认对话框，消息使用默认颜色
     */
    public static Dialog show(Context context, String message, String title, String okText, OkOnclickListner ok,
                              String cancelText, CancelOnclickListner cancel, String thirdText, ThirdOnclickListner third) {
        return show(context, true, message, 0, title, okText, ok, cancelText, cancel, thirdText, third, null);
    }

    /**
     * 显示确认对话框
     *
     * @param cancelable   是否可通过返回键、点击外部关闭
     * @param messageColor 消息文字颜色，0为默认颜色
     * @param title        标题，为空时不显示
     * @param thirdText    第三个按钮文字，为空时不显示
     * @param onDismiss    关闭监听，可为null
     */
    public static Dialog show(Context context, boolean cancelable, String message, int messageColor, String title,
                              String okText, final OkOnclickListner ok, String cancelText, final CancelOnclickListner cancel,
                              String thirdText, final ThirdOnclickListner third, DialogInterface.OnDismissListener onDismiss) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // A non-zero color wraps the whole message in a ForegroundColorSpan, and 0 means the
        // default color. A null message goes to setMessage unchanged.
        if (message != null && messageColor != 0) {
            SpannableString text = new SpannableString(message);
            text.setSpan(new ForegroundColorSpan(messageColor), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setMessage(text);
        } else {
            builder.setMessage(message);
        }
        if (!TextUtils.isEmpty(okText)) {
            // A button with empty text is never added, so a listener given for it is never called.
            builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (ok != null) {
                        // getButton(which) supplies the Button for this slot as the view argument.
                        // AlertDialog still closes itself after a button click.
                        ok.onClick(((AlertDialog) dialog).getButton(which), dialog, which);
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(cancelText)) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancel != null) {
                        cancel.onClick(((AlertDialog) dialog).getButton(which), dialog, which);
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(thirdText)) {
            builder.setNeutralButton(thirdText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (third != null) {
                        third.onClick(((AlertDialog) dialog).getButton(which), dialog, which);
                    }
                }
            });
        }
        // The cancelable flag covers the back key, and setCanceledOnTouchOutside applies the same
        // flag to outside touches.
        builder.setCancelable(cancelable);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelable);
        if (onDismiss != null) {
            dialog.setOnDismissListener(onDismiss);
        }
        dialog.show();
        return dialog;
    }
}
