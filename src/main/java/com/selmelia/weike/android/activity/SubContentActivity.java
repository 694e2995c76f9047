/*
 * Screen that sets or changes the login password. getPasswordSet, read once at creation, decides
 * whether the old-password row is shown and sent. The new password must pass
 * MyChildModifyChildPasswordActivity.validatePassword. Both values are encrypted with
 * SecurityUtils and posted to "/user/modifyPassword.htm" through postForm. On success the user is
 * updated, saved, and RESULT_OK is returned.
 */
package com.selmelia.weike.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.ToastUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.mychild.MyChildModifyChildPasswordActivity;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.util.SecurityUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 设置/修改登录密码（ProfileActivity 的密码一栏打开，标题取 extra "title"）。已设置密码（passwordSet 为 0）时要输入原密码。
 * 成功后登录用户的 passwordSet 为 0。
 */
public class SubContentActivity extends BaseActivity
{

    @InjectView(R.id.title)
    private TextView title;
    @InjectView(R.id.returnBtn)
    private RelativeLayout returnBtn;
    @InjectView(R.id.rightBtn2)
    private TextView doneBtn;

    @InjectView(R.id.oldPasswordEt)
    private EditText oldPasswordEt;
    @InjectView(R.id.passwordEt)
    private EditText passwordEt;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_content);
        // A missing "title" extra leaves the title empty. The success toast appends "成功" to
        // whatever title is shown.
        initTitleBar(title, returnBtn, getIntent().getStringExtra("title"));

        // Computed once when the screen is created. The same flag controls both this row's
        // visibility and whether "oldPassword" is sent.
        final boolean passwordSet = getLoginedUser().getPasswordSet() == 0;
        oldPasswordEt.setVisibility(passwordSet ? View.VISIBLE : View.GONE);
        // Both fields reject whitespace. setFilters replaces any filters set in the layout.
        oldPasswordEt.setFilters(getPasswordInputFilter());
        passwordEt.setFilters(getPasswordInputFilter());

        doneBtn.setVisibility(View.VISIBLE);
        doneBtn.setText("完成");
        doneBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hides the keyboard through the main handler before validating, so the toast from
                // a failed check is not covered.
                setSoftInputStatus(passwordEt, false);
                String password = passwordEt.getText().toString().trim();
                // Only the new password goes through this check; the old one is sent as typed
                // after trimming.
                if (!MyChildModifyChildPasswordActivity.validatePassword(SubContentActivity.this, password))
                {
                    return;
                }
                Map<String, String> map = new HashMap<String, String>();
                try
                {
                    // 与孩子密码相同的加密方式
                    if (passwordSet)
                    {
                        // Both passwords are encrypted with the same call and the same key
                        // argument.
                        map.put("oldPassword", SecurityUtils.encrypt(oldPasswordEt.getText().toString().trim(), "YOUR_16_CHAR_KEY"));
                    }
                    map.put("newPassword", SecurityUtils.encrypt(password, "YOUR_16_CHAR_KEY"));
                }
                catch (Exception e)
                {
                    // If encryption throws, the stack trace is printed and nothing is sent or
                    // shown. doneBtn stays enabled because postForm is never reached.
                    e.printStackTrace();
                    return;
                }
                // postForm adds userId, osVersion and netType, sends the current ticket, and keeps
                // doneBtn disabled while the request runs.
                postForm("/user/modifyPassword.htm", map, doneBtn, new AsyncTaskSuccessCallback()
                {
                    @Override
                    public void successCallback(Results result)
                    {
                        // Marks the current user's passwordSet as 0 and stores that user as the
                        // last login user.
                        getLoginedUser().setPasswordSet(0);
                        ApplicationConfigHelper.setLastLoginUserInfo(getLoginedUser());
                        ToastUtils.displayTextLong(SubContentActivity.this, title.getText() + "成功");
                        // RESULT_OK tells the opening screen that the change went through.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }
}
