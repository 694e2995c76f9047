/*
 * Stand-in for the English-practice modules (homework, practice book, mock exam, dubbing), which are outside code
 * the project does not hold. It only shows which module was opened and for which user.
 */
package com.selmelia.weike.android.module;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;

/**
 * 英语练习模块的替身界面：显示打开的模块编码（extra "code"）以及偏好设置中的 xsyyUserId / xsyyOwnerTyp。
 */
public class EnglishModuleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String code = getIntent().getStringExtra("code");
        PreferenceModel preferenceModel = PreferenceModel.instance(this);
        String userId = preferenceModel.getString("xsyyUserId", "");
        Object ownerType = preferenceModel.getSystemProperties("xsyyOwnerTyp", 0, Types.INTEGER);

        TextView infoView = new TextView(this);
        infoView.setText("模块：" + code + "\n用户：" + userId + "\n用户类型：" + ownerType);
        setContentView(infoView);
    }
}
