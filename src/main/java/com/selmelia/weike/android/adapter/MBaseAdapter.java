package com.selmelia.weike.android.adapter;

import android.widget.BaseAdapter;

/**
 * 只需实现getCount和getView的适配器基类
 */
public abstract class MBaseAdapter extends BaseAdapter {

    public MBaseAdapter() {
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
