package com.selmelia.weike.android.interfaces;

import com.selmelia.weike.android.tabfragment.BaseFragment;

/**
 * 回退处理
 */
public interface BackHandleInterface {
    /**
     * 选择的Fragment
     * 
     * @param selectedFragment
     */
    void onSelectedFragment(BaseFragment selectedFragment);

}
