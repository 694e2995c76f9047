package com.selmelia.weike.android.db;

import android.content.ContentValues;

/**
 * 本地班级成员通讯录（表 contact_class_member：班级 id、成员 userId、头像）。
 */
public class ContactClassMemberDao {

    ContactClassMemberDao() {
    }

    /** 修改该用户在所有班级通讯录中的头像。 */
    public void updateOneUserIcon(String userId, String headUrl) {
        ContentValues values = new ContentValues();
        values.put("head_icon", headUrl);
        DBManager.getDatabase().update("contact_class_member", values, "user_id = ?", new String[]{userId});
    }
}
