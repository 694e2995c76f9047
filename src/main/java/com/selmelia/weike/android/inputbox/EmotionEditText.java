/*
 * Only the layout-inflation constructor exists, so code cannot create this view with just a
 * Context.
 */
package com.selmelia.weike.android.inputbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 分享内容输入框
 */
public class EmotionEditText extends EditText {

    public EmotionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
