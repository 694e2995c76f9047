/*
 * Replaces only the right-hand compound drawable of a TextView with the current skin's version of
 * a resource, keeping the left, top and bottom drawables.
 */
package com.selmelia.weike.android.util;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import solid.ren.skinlibrary.utils.SkinResourcesUtils;

/**
 * 换肤相关：按当前皮肤取图片设置到控件上
 */
public class SkinChooseUtil {

    /**
     * 设置TextView右侧图片（保留左、上、下的图片）
     */
    public static void setDrawableRight(TextView view, int drawableResId) {
        Drawable drawable = SkinResourcesUtils.getDrawable(drawableResId);
        if (drawable != null) {
            // setCompoundDrawables uses the drawable's bounds as they are, so they are set to its
            // intrinsic size first. A null drawable clears the right slot.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        Drawable[] drawables = view.getCompoundDrawables();
        view.setCompoundDrawables(drawables[0], drawables[1], drawable, drawables[3]);
    }
}
