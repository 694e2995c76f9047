/*
 * Placeholder screen that shows only a centred 18sp title built in code. It reads no extras and
 * loads no group data.
 */
package com.selmelia.weike.android.activity.chat;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.selmelia.weike.android.activity.BaseActivity;

/**
 * 群聊信息界面（BaseActivityUtils 扫群聊二维码打开）。
 */
public class ChatGroupInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView titleView = new TextView(this);
        titleView.setText("群聊信息");
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        setContentView(titleView);
    }
}
