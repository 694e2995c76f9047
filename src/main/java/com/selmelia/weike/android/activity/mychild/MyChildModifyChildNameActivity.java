package com.selmelia.weike.android.activity.mychild;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.andframe.bigapple.utils.ToastUtils;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改孩子姓名（MyChildInfoActivity 的姓名一栏打开）：保存到 modifyChildName.htm，成功后以 "child_name" 返回新姓名。
 */
public class MyChildModifyChildNameActivity extends BaseActivity
{

    @InjectView(R.id.title)
    private TextView title;
    @InjectView(R.id.returnBtn)
    private RelativeLayout returnBtn;
    @InjectView(R.id.rightBtn2)
    private TextView doneBtn;

    @InjectView(R.id.nameEt)
    private EditText nameEt;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_child_modify_name);
        initTitleBar(title, returnBtn, "修改孩子姓名");
        nameEt.setText(getIntent().getStringExtra(MyChildInfoActivity.CHILDNAME));

        doneBtn.setVisibility(View.VISIBLE);
        doneBtn.setText("完成");
        doneBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setSoftInputStatus(nameEt, false);
                final String name = nameEt.getText().toString().trim();
                if (Validators.isEmpty(name))
                {
                    ToastUtils.displayTextShort(MyChildModifyChildNameActivity.this, "孩子姓名不能为空!");
                    return;
                }
                Map<String, String> map = new HashMap<String, String>();
                map.put("childId", getIntent().getStringExtra(MyChildInfoActivity.CHILDID));
                map.put("realName", name);
                postForm("/group/2/modifyChildName.htm", map, doneBtn, new AsyncTaskSuccessCallback()
                {
                    @Override
                    public void successCallback(Results result)
                    {
                        Intent data = new Intent();
                        data.putExtra(MyChildInfoActivity.CHILDNAME, name);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
        });
    }
}
