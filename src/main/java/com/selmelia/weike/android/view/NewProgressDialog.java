/*
 * Dialog that cannot be cancelled by the user; its content is a single ProgressBar created in
 * onCreate.
 */
package com.selmelia.weike.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * 加载中对话框
 */
public class NewProgressDialog extends Dialog {

    public NewProgressDialog(Context context) {
        super(context);
        // The back key and outside touches do not close it, so the caller must dismiss it.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(getContext()));
    }
}
