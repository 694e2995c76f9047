/*
 * Dialog that lists the user's identities in a ListView backed by LoginDialogListAdapter. The
 * adapter is built in the constructor and receives the dialog itself along with the caller's
 * listener. The current user's sequence is passed to the adapter to mark the current identity.
 * onCreate only attaches the adapter to a new ListView, and notiftData passes a new current
 * sequence to the adapter.
 */
package com.selmelia.weike.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.selmelia.weike.android.adapter.LoginDialogListAdapter;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.SelectUserDto;

import java.util.List;

/**
 * 切换身份对话框，点击身份时回调listener.click(身份, 对话框)
 */
public class LoginDialog extends Dialog {
    private LoginDialogListAdapter adapter;

    public LoginDialog(Context context, int themeResId, List<SelectUserDto> identities,
                       LoginDialogListAdapter.MyClickListener listener, LoginedUser current) {
        super(context, themeResId);
        // The adapter is created here rather than in onCreate, so notiftData can be called before
        // the dialog is first shown.
        adapter = new LoginDialogListAdapter(context, identities, this, listener);
        // current is dereferenced here, so it must not be null.
        adapter.setCurrentSequence(current.getSequence());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(getContext());
        listView.setAdapter(adapter);
        setContentView(listView);
    }

    /**
     * 刷新列表，标记当前身份
     */
    public void notiftData(LoginedUser current) {
        adapter.setCurrentSequence(current.getSequence());
    }
}
