package com.selmelia.weike.android.model.user;

import android.content.Context;

import com.selmelia.weike.android.db.DBManager;
import com.selmelia.weike.android.entity.LoginUser;

import java.util.List;

/**
 * 保存的登录记录的读取。
 */
public class UserModel {
    public UserModel(Context context) {
        // 登录记录在 DBManager 打开的全局数据库里，不需要用 context 另开。
    }

    /**
     * 该地区最后保存的登录记录；没有时为一个空的 LoginUser（用户名为空），从不返回 null。
     */
    public LoginUser getLoginUser(String regionId) {
        List<LoginUser> loginUsers = DBManager.getLoginUserDaoAdapter().getLoginUsers(regionId);
        if (loginUsers.isEmpty()) {
            return new LoginUser();
        }
        return loginUsers.get(0);
    }
}
