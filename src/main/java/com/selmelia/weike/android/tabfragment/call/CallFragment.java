package com.selmelia.weike.android.tabfragment.call;

import android.app.Activity;
import android.app.Fragment;

import com.selmelia.weike.android.tabfragment.BaseFragmentActivity;

/**
 * Fragment 与宿主 Activity 之间的命令通道。
 * 宿主通过 {@link #callByActivity(int, Object...)} 向 Fragment 下发命令（CommandEnum 的值），
 * Fragment 通过 {@link #callActivity(int, Object...)} 把命令交给宿主的 callByFragment 处理。
 */
public class CallFragment extends Fragment {

    /**
     * 宿主下发的命令。基类不处理任何命令，返回 false；子类覆盖后按需处理。
     *
     * @param command 命令编号（CommandEnum.getValue()）
     * @param args 命令参数，可能为 null
     * @return 是否已处理
     */
    public boolean callByActivity(int command, Object... args) {
        return false;
    }

    /**
     * 把命令交给宿主 Activity。未挂到 BaseFragmentActivity 上时（已分离）命令无人接收，直接丢弃。
     *
     * @param command 命令编号（CommandEnum.getValue()）
     * @param args 命令参数，可能为 null
     */
    protected void callActivity(int command, Object... args) {
        Activity activity = getActivity();
        if (activity instanceof BaseFragmentActivity) {
            ((BaseFragmentActivity) activity).callByFragment(command, args);
        }
    }
}
