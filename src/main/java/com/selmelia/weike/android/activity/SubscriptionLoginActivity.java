/*
 * Placeholder screen that shows only a centred 18sp title built in code. There is no confirm
 * action or input.
 */
package com.selmelia.weike.android.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 扫码登录公众号的确认界面（BaseActivityUtils 扫码打开）。
 */
public class SubscriptionLoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView titleView = new TextView(this);
        titleView.setText("公众号登录");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        setContentView(titleView);
    }
}
