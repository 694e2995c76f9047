/*
 * Placeholder screen that shows only a centred 18sp title built in code. There are no inputs, and
 * no annotated fields to inject.
 */
package com.selmelia.weike.android.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 绑定/更换手机号界面（ProfileActivity 的手机号一栏打开）。
 */
public class BindOrChangePhoneActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView titleView = new TextView(this);
        titleView.setText("绑定手机号");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        setContentView(titleView);
    }
}
