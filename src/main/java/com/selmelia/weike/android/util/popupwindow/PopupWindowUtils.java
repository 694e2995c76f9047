/*
 * Builds a bottom menu dialog entirely in code. It has an optional grey title, then one centred
 * text row per item separated by hairlines, and optionally a cancel row below a thicker grey gap.
 * A click on row i calls actions.get(i) only when that entry exists. The window gets a transparent
 * background, sits at the bottom and fills the screen width. The dialog is returned without being
 * shown. The shorter overload passes null colours, so every row uses the default colour.
 */
package com.selmelia.weike.android.util.popupwindow;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 底部弹出的操作菜单。show只创建对话框，由调用方show()/dismiss()；
 * 点击第i项执行actions.get(i).onClick()（不自动关闭），取消按钮关闭菜单。
 */
public class PopupWindowUtils {

    /**
     * Per-row callback with no arguments; the row position is captured where the listener is
     * created.
     */
    public interface OnPopupItemClick {
        void onClick();
    }

    private static final String DEFAULT_ITEM_COLOR = "#333333";
    private static final String TITLE_COLOR = "#9b9b9b";
    private static final String DIVIDER_COLOR = "#e5e5e5";
    private static final String GAP_COLOR = "#f2f2f2";

    public static Dialog show(Context context, String[] items, List<OnPopupItemClick> actions, String title,
                              View.OnClickListener cancelListener, boolean showCancel) {
        // Passing null colours makes every row fall back to DEFAULT_ITEM_COLOR.
        return show(context, items, null, actions, title, cancelListener, showCancel);
    }

    /**
     * @param itemColors 每项文字颜色（如"#FF3300"），可为null或比items短
     * @param title      顶部说明文字，为空时不显示
     */
    public static Dialog show(Context context, String[] items, String[] itemColors, final List<OnPopupItemClick> actions,
                              String title, final View.OnClickListener cancelListener, boolean showCancel) {
        final Dialog dialog = new Dialog(context);
        // requestWindowFeature must be called before setContentView; calling it afterwards throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        // A null or empty title adds neither the title row nor its divider.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = createText(context, title, TITLE_COLOR, 13);
            root.addView(titleView);
            root.addView(createLine(context, 1, DIVIDER_COLOR));
        }

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                // The colour falls back per row. For example, with 3 items and itemColors
                // {"#FF3300"}, row 0 is red and rows 1 and 2 use the default. Any non-empty entry
                // must be a string that Color.parseColor accepts, or creating the row throws.
                String color = itemColors != null && i < itemColors.length && !TextUtils.isEmpty(itemColors[i])
                        ? itemColors[i] : DEFAULT_ITEM_COLOR;
                TextView itemView = createText(context, items[i], color, 16);
                // Copies the loop index into a final local so the anonymous listener can capture
                // it.
                final int position = i;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A missing or null action makes the click do nothing, and the menu stays
                        // open either way.
                        if (actions != null && position < actions.size() && actions.get(position) != null) {
                            actions.get(position).onClick();
                        }
                    }
                });
                // Dividers go only between items. The first item follows the title's divider
                // directly.
                if (i > 0) {
                    root.addView(createLine(context, 1, DIVIDER_COLOR));
                }
                root.addView(itemView);
            }
        }

        if (showCancel) {
            // A 6dp band in GAP_COLOR separates the items from the cancel row.
            root.addView(createLine(context, 6, GAP_COLOR));
            TextView cancelView = createText(context, "取消", DEFAULT_ITEM_COLOR, 16);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the caller's listener runs, so the listener
                    // sees a closed menu.
                    dialog.dismiss();
                    if (cancelListener != null) {
                        cancelListener.onClick(v);
                    }
                }
            });
            root.addView(cancelView);
        }

        dialog.setContentView(root);
        // A touch outside cancels the dialog without calling cancelListener, which is attached
        // only to the cancel row.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        return dialog;
    }

    private static TextView createText(Context context, String text, String color, int sp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.parseColor(color));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setGravity(Gravity.CENTER);
        // 14dp of padding on every side sets the row height, together with the text size.
        int padding = dp(context, 14);
        view.setPadding(padding, padding, padding, padding);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private static View createLine(Context context, int heightDp, String color) {
        View line = new View(context);
        line.setBackgroundColor(Color.parseColor(color));
        // A height of 1 means exactly one pixel, a hairline at any density. Other values are
        // converted, e.g. 6dp at density 3 gives 18px.
        int height = heightDp == 1 ? 1 : dp(context, heightDp);
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return line;
    }

    private static int dp(Context context, int dp) {
        // Rounds to the nearest pixel: 14dp at density 2.75 is 38.5, plus 0.5 gives 39.0, which
        // casts to 39.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
