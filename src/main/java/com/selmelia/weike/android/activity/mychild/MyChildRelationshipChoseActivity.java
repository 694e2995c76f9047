package com.selmelia.weike.android.activity.mychild;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmelia.andframe.bigapple.ioc.InjectView;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.activity.BaseActivity;
import com.selmelia.weike.android.entity.Results;
import com.selmelia.weike.android.enums.ParentsType;
import com.selmelia.weike.android.interfaces.AsyncTaskSuccessCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 选择与孩子的关系（MyChildInfoActivity、MyChildToCreateChildActivity 打开）。点选一项后以 "type_val"（ParentsType 代码）
 * 和 "type_name"（显示文字）返回；带 "modify_on_page" 时先在服务器保存孩子 "child_id" 的新关系，成功后才返回。
 */
public class MyChildRelationshipChoseActivity extends BaseActivity
{

    @InjectView(R.id.title)
    private TextView title;
    @InjectView(R.id.returnBtn)
    private RelativeLayout returnBtn;
    @InjectView(R.id.listView)
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_child_relationship_chose);
        initTitleBar(title, returnBtn, "选择关系");

        String typeVal = getIntent().getStringExtra("type_val");
        final boolean modifyOnPage = getIntent().getBooleanExtra("modify_on_page", false);
        final ParentsType[] types = ParentsType.values();
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++)
        {
            names[i] = types[i].getDescription();
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        // 当前的关系标为选中（设置 adapter 会清除选中，所以在其后）
        for (int i = 0; i < types.length; i++)
        {
            listView.setItemChecked(i, types[i].name().equals(typeVal));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                final ParentsType type = types[position];
                if (!modifyOnPage)
                {
                    choose(type);
                    return;
                }
                Map<String, String> map = new HashMap<String, String>();
                map.put("childId", getIntent().getStringExtra(MyChildInfoActivity.CHILDID));
                map.put("relationship", type.name());
                postForm("/group/2/modifyChildRelation.htm", map, listView, new AsyncTaskSuccessCallback()
                {
                    @Override
                    public void successCallback(Results result)
                    {
                        choose(type);
                    }
                });
            }
        });
    }

    private void choose(ParentsType type)
    {
        Intent data = new Intent();
        data.putExtra("type_val", type.name());
        data.putExtra("type_name", type.getDescription());
        setResult(RESULT_OK, data);
        finish();
    }
}
