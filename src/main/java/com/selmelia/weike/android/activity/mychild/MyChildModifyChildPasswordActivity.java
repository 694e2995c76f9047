/*
 * Lets the user set a new password for the child whose id arrives in the CHILDID extra. onCreate
 * reads the id, sets up the title bar with return and done buttons, and wires a toggle that shows
 * or hides the password. Done closes the keyboard, checks the trimmed text with validatePassword,
 * then sends it through BaseHttpTask. The done button stays disabled while the request runs, and
 * either callback enables it again. Success shows a toast and closes the screen.
 */
package com.selmelia.weike.android.activity.mychild;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.ToastUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.asynctask.BaseHttpTask;
import com.selmelia.weike.android.entity.Params;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.interfaces.AsyncTaskDataCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskFailCallback;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;
import com.selmelia.weike.android.interfaces.NoDoubleClickListener;
import com.selmelia.weike.android.util.JsonEntityUtils;
import com.selmelia.weike.android.util.NetWorkUtils;
import com.selmelia.weike.android.util.SecurityUtils;
import com.selmelia.weike.android.util.StringUtil;
import com.selmelia.weike.android.view.DelEditText;

import java.util.HashMap;
import java.util.Map;

public class MyChildModifyChildPasswordActivity extends BaseActivity
{

    /**
     * Intent extra key under which callers pass the child id.
     */
    public final static String CHILDID = "child_id";
    
    @InjectView(R.id.title)
    private TextView title;
    @InjectView(R.id.returnBtn)
    private RelativeLayout returnBtn;
    @InjectView(R.id.rightBtn2)
    private TextView doneBtn;
    
    @InjectView(R.id.passwordEt)
    private DelEditText passwordEt;
    @InjectView(R.id.togglePwd)
    private ToggleButton togglePwd;
    
    
    private String childId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_child_modify_password);

        initData();
        initTitle();
        initView();
    }

    private void initData()
    {
        childId = getIntent().getStringExtra(CHILDID);
    }

    private void initTitle()
    {
        title.setText("修改孩子密码");
        
        returnBtn.setVisibility(View.VISIBLE);
        returnBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        doneBtn.setVisibility(View.VISIBLE);
        doneBtn.setText("完成");
        // NoDoubleClickListener keeps repeated taps on done from each starting a request.
        doneBtn.setOnClickListener(new NoDoubleClickListener(){
            @Override
            public void onNoDoubleClick(View v)
            {
                completeModify();
            }
        });
    }

    private void initView()
    {
        passwordEt.setFilters(getPasswordInputFilter());
        passwordEt.updateOffSet(50);
        passwordEt.setNeedRightBound(true);

        togglePwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Checked shows the password as plain text; unchecked masks it.
                if (isChecked)
                {
                    passwordEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else
                {
                    passwordEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                // 切换后保证光标在最后
                passwordEt.requestFocus();
                passwordEt.requestFocusFromTouch();
                // Changing the transformation moves the cursor, so it is put back at the end of
                // the trimmed text.
                passwordEt.setSelection(passwordEt.getText().toString().trim().length());
            }
        });
    }

    private void completeModify()
    {
        setSoftInputStatus(passwordEt, false);
        // Trimmed, so leading and trailing spaces do not count toward the length.
        String password = passwordEt.getText().toString().trim();

        if (!validatePassword(this, password))
        {
            return;
        }

        try
        {
            modifyPasswordTask(password);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Static so other screens can reuse it. Rules run in order, and the first failure shows a
     * toast and returns false. Example: "abc12" has 5 characters and fails the 6–16 length rule;
     * an empty string fails the first rule.
     */
    public static boolean validatePassword(Context context, String password)
    {
        if (Validators.isEmpty(password))
        {
            ToastUtils.displayTextShort(context, "请输入新密码");
            return false;
        }
        // 长度6-16个字符
        if (password.length() > 16 || password.length() < 6)
        {
            ToastUtils.displayTextShort(context, "新密码长度应为6-16字符");
            return false;
        }
        // Rejected whenever StringUtil.isSimpleChinese returns true for the text.
        if (StringUtil.isSimpleChinese(password))
        {
            ToastUtils.displayTextShort(context, "新密码不允许中文");
            return false;
        }

        return true;
    }

    private void modifyPasswordTask(String password)
            throws Exception
    {
        // Disabled before the request so the user cannot resend it while it runs.
        doneBtn.setEnabled(false);

        BaseHttpTask task = new BaseHttpTask(this, true);
        task.setAsyncTaskSuccessCallback(new AsyncTaskSuccessCallback()
        {
            @Override
            public void successCallback(Results result)
            {
                doneBtn.setEnabled(true);

                ToastUtils.displayTextLong(MyChildModifyChildPasswordActivity.this, "修改成功");
                finish();
            }
        });
        task.setAsyncTaskFailCallback(new AsyncTaskFailCallback()
        {
            @Override
            public void failCallback(Results result)
            {
                doneBtn.setEnabled(true);

                // An empty server message shows no toast, but the button is still enabled again.
                if (!Validators.isEmpty(result.getMessage()))
                {
                    ToastUtils.displayTextShort(MyChildModifyChildPasswordActivity.this, result.getMessage());
                }
            }
        });
        task.setAsyncTaskDataCallback(new AsyncTaskDataCallback()
        {
            @Override
            public Object dataCallback(JSONObject data)
                    throws JSONException
            {
                // Turns the response data into the result object via
                // JsonEntityUtils.modifyClassName.
                return JsonEntityUtils.modifyClassName(data);
            }
        });

        // Each request carries the logged-in user's ticket, and the task is given ticket, URL and
        // body params in that order.
        Params ticketParams = new Params(getLoginedUser().getTicket());

        String url = getLoginedUser().getWebsiteConfig().getEtohUrl() + "/group/2/modifyChildPwd.htm";

        Params urlParams = new Params(url);

        Map<String, String> map = new HashMap<String, String>();
        map.put("childId", childId);
        // The password is sent only after SecurityUtils.encrypt has processed it.
        map.put("newPassword", SecurityUtils.encrypt(password, "YOUR_16_CHAR_KEY"));
        map.put("userId", getLoginedUser().getUserId());
        map.put("osVersion", Build.VERSION.RELEASE);
        map.put("netType", NetWorkUtils.getNetType(this));

        Params bodyParams = new Params(map);

        task.execute(ticketParams, urlParams, bodyParams);
    }

}
