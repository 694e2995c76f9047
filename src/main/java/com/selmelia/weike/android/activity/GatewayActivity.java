/*
 * Placeholder screen that shows only a centred 18sp title built in code. It offers no region
 * choice or other input.
 */
package com.selmelia.weike.android.activity;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 地区/入口选择界面（未选择地区时由 Main 打开）。
 */
public class GatewayActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView titleView = new TextView(this);
        titleView.setText("选择地区");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        setContentView(titleView);
    }
}
