/*
 * Keeps saved login records as LoginUser JSON, one per region and username, each with a
 * modification time used for ordering. getLoginUsers reads a region's records newest first and
 * skips rows whose JSON parses to null. modifyLoginUser stamps the current time and replaces the
 * row for the current region. currentRegionId takes that region from the logged-in user's website
 * config, or else from the stored selected-region preference.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.selmelia.andframe.bigapple.utils.Validators;
import com.selmelia.andframe.bigapple.utils.sharepreference.PreferenceModel;
import com.selmelia.andframe.bigapple.utils.sharepreference.helper.Types;
import com.selmelia.weike.android.AppApplication;
import com.selmelia.weike.android.entity.LoginedUser;
import com.selmelia.weike.android.entity.LoginUser;
import com.selmelia.weike.android.helper.ApplicationConfigHelper;
import com.selmelia.weike.android.util.AreaPackageConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存的登录记录（表 login_user）：每个 (地区, 用户名) 一行，内容为 LoginUser 的 JSON，按修改时间排序。
 */
public class LoginUserDaoAdapter {

    LoginUserDaoAdapter() {
    }

    /** 该地区的登录记录，最近修改的在前。 */
    public List<LoginUser> getLoginUsers(String regionId) {
        List<LoginUser> list = new ArrayList<LoginUser>();
        // rowid DESC breaks ties when two records share a modify_time, so the one inserted later
        // comes first.
        Cursor cursor = DBManager.getDatabase().rawQuery(
                "SELECT data FROM login_user WHERE region_id = ? ORDER BY modify_time DESC, rowid DESC",
                new String[]{regionId});
        try {
            while (cursor.moveToNext()) {
                LoginUser loginUser = JSON.parseObject(cursor.getString(0), LoginUser.class);
                if (loginUser != null) {
                    list.add(loginUser);
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * 保存登录记录：按 (当前地区, 用户名) 更新，没有时新增；保存后它成为该地区最近的一条。
     * 当前地区取当前登录用户站点配置的地区，没有时取启动页选中的地区。
     */
    public void modifyLoginUser(LoginUser loginUser) {
        // A null username is stored as an empty string, so all such records fall on the same
        // (region, "") pair.
        String username = loginUser.getUsername() == null ? "" : loginUser.getUsername();
        ContentValues values = new ContentValues();
        values.put("region_id", currentRegionId());
        values.put("username", username);
        values.put("data", JSON.toJSONString(loginUser));
        // A fresh timestamp on every save is what moves this record to the top of getLoginUsers.
        values.put("modify_time", System.currentTimeMillis());
        DBManager.getDatabase().insertWithOnConflict("login_user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The region is resolved on every call, so if the region changes between saves, later records
     * are filed under the new region.
     */
    private static String currentRegionId() {
        LoginedUser user = ApplicationConfigHelper.getLastLoginedUserInfo();
        if (user.getWebsiteConfig() != null && !Validators.isEmpty(user.getWebsiteConfig().getRegionId())) {
            return user.getWebsiteConfig().getRegionId();
        }
        // This fallback reads the preference key weike.selectedRegion, defaulting to
        // AreaPackageConfig.getDefaultRegion(), when the website config or its region id is
        // missing or empty.
        return (String) PreferenceModel.instance(AppApplication.getApplication())
                .getSystemProperties("weike.selectedRegion", AreaPackageConfig.getDefaultRegion(), Types.STRING);
    }
}
