package com.selmelia.weike.android.activity.mychild;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.selmelia.weike.android.activity.BaseActivity;

/**
 * 选择与孩子关系的界面（MyChildInfoActivity、MyChildToCreateChildActivity 打开）。
 */
public class MyChildRelationshipChoseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView titleView = new TextView(this);
        titleView.setText("选择关系");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        setContentView(titleView);
    }
}
