package com.selmelia.weike.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selmelia.weike.android.entity.SelectUserDto;
import com.selmelia.weike.android.enums.UserType;
import com.selmelia.weike.android.view.LoginDialog;

import java.util.List;

/**
 * 切换身份对话框的身份列表，当前身份高亮
 */
public class LoginDialogListAdapter extends BaseAdapter {
    private Context context;
    private List<SelectUserDto> list;
    private String currentSequence;
    private LoginDialog dialog;
    private MyClickListener listener;

    public LoginDialogListAdapter(Context context, List<SelectUserDto> list, LoginDialog dialog, MyClickListener listener) {
        this.context = context;
        this.list = list;
        this.dialog = dialog;
        this.listener = listener;
    }

    public void setCurrentSequence(String currentSequence) {
        this.currentSequence = currentSequence;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        final SelectUserDto data = list.get(position);
        textView.setPadding(40, 30, 40, 30);
        textView.setTextSize(16);
        textView.setText((data.getUserType() == UserType.PARENT ? "家长" : "账号") + "：" + data.getSequence());
        boolean current = Integer.toString(data.getSequence()).equals(currentSequence);
        textView.setTextColor(current ? Color.parseColor("#02c258") : Color.BLACK);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.click(data, dialog);
                }
            }
        });
        return textView;
    }

    public interface MyClickListener {
        void click(SelectUserDto data, LoginDialog clickDialog);
    }
}
