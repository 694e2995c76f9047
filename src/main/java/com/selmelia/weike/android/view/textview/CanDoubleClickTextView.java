/*
 * TextView subclass that only adds the constructor used when inflating from XML, so it behaves as
 * a plain TextView.
 */
package com.selmelia.weike.android.view.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 标题栏文字
 */
public class CanDoubleClickTextView extends TextView {

    public CanDoubleClickTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
