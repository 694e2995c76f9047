/*
 * Writes one class entry (id, msgId and name) into a user's local class list.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * 本地"我的班级"列表（表 my_clazz_list：userId、班级 id、msgId、班级名）。
 */
public class MyClazzListDao {

    MyClazzListDao() {
    }

    /** 加入一个班级；已有同一班级时替换。MyClassCreateActivity 以返回的 logoPath 作为 msgId。 */
    public void addOneClassList(String classId, String msgId, String name, String userId) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("class_id", classId);
        values.put("msg_id", msgId);
        values.put("name", name);
        // On conflict with a unique key, CONFLICT_REPLACE swaps in a whole new row, so id, msgId
        // and name are all overwritten together.
        DBManager.getDatabase().insertWithOnConflict("my_clazz_list", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
