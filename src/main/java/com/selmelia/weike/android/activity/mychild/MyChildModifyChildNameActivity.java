package com.selmelia.weike.android.activity.mychild;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.selmelia.weike.android.activity.BaseActivity;

/**
 * 修改孩子姓名界面（MyChildInfoActivity 的姓名一栏打开）。
 */
public class MyChildModifyChildNameActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView titleView = new TextView(this);
        titleView.setText("修改姓名");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        setContentView(titleView);
    }
}
