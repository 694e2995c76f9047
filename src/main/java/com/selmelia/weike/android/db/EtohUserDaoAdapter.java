/*
 * Writes a new avatar address into the local user table, using the database handle returned by
 * DBManager.getDatabase.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;

/**
 * 本地用户资料（表 etoh_user：userId、头像）。
 */
public class EtohUserDaoAdapter {

    EtohUserDaoAdapter() {
    }

    /** 修改本地用户的头像地址。 */
    public void updateUserHeadIcon(String userId, String headUrl) {
        ContentValues values = new ContentValues();
        values.put("head_icon", headUrl);
        // Changes every row whose user_id matches; an unstored user changes zero rows, and no row
        // is inserted.
        DBManager.getDatabase().update("etoh_user", values, "user_id = ?", new String[]{userId});
    }
}
