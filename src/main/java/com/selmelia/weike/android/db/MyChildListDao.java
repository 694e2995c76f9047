/*
 * Stores a parent's children as plain columns (id, name and avatar), one row per parent and child.
 * getAllChildList rebuilds MyChildList objects through a JSONObject and adds the parent's userId.
 * addOneChildList replaces on conflict. removeOneChildList deletes one child for one parent.
 * updateOneChildHeadIcon changes the avatar of a child under every parent.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.entity.MyChildList;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地家长的孩子列表（表 my_child_list：userId、孩子 id、姓名、头像）。注意各方法参数顺序不同。
 */
public class MyChildListDao {

    MyChildListDao() {
    }

    /** 该家长的全部孩子，按加入顺序。行的列按属性名 childId、childName、avatarUrl、userId 转成 MyChildList。 */
    public List<MyChildList> getAllChildList(String userId) {
        List<MyChildList> list = new ArrayList<MyChildList>();
        Cursor cursor = DBManager.getDatabase().rawQuery(
                "SELECT child_id, child_name, avatar_url FROM my_child_list WHERE user_id = ? ORDER BY rowid",
                new String[]{userId});
        try {
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                row.put("childId", cursor.getString(0));
                row.put("childName", cursor.getString(1));
                row.put("avatarUrl", cursor.getString(2));
                // userId is not selected from the row; it is copied from the argument, which every
                // matching row shares.
                row.put("userId", userId);
                list.add(row.toJavaObject(MyChildList.class));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Deletes only this parent's row for the child; the same child listed under another parent
     * stays.
     */
    public void removeOneChildList(String userId, String childId) {
        DBManager.getDatabase().delete("my_child_list", "user_id = ? AND child_id = ?", new String[]{userId, childId});
    }

    /** 修改孩子在各家长列表中的头像。 */
    public void updateOneChildHeadIcon(String childId, String headUrl) {
        ContentValues values = new ContentValues();
        values.put("avatar_url", headUrl);
        // The filter is child id alone, so every parent's row for this child gets the new avatar.
        DBManager.getDatabase().update("my_child_list", values, "child_id = ?", new String[]{childId});
    }

    /** 加入一个孩子；已有同一孩子时替换。 */
    public void addOneChildList(String childId, String childName, String avatarUrl, String userId) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("child_id", childId);
        values.put("child_name", childName);
        values.put("avatar_url", avatarUrl);
        DBManager.getDatabase().insertWithOnConflict("my_child_list", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
