/*
 * Keeps one JSON-encoded MyChildInfo per parent and child. saveOneChildInfo writes the whole
 * object with replace-on-conflict. getOneChildInfo parses every matching row and drops any that
 * parse to null. changeOneChildHead patches only the childHead property of the stored JSON, inside
 * a transaction.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.entity.MyChildInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地孩子详情（表 my_child_info）：每个 (userId, 孩子 id) 一行，内容为 MyChildInfo 的 JSON。
 * 由 JsonEntityUtils.getOneChildInfo 解析孩子详情后写入。
 */
public class MyChildInfoDao {

    MyChildInfoDao() {
    }

    /** 该家长这个孩子的详情；没有时为空列表。 */
    public List<MyChildInfo> getOneChildInfo(String userId, String childId) {
        // The result is a list, so a caller sees more than one entry only if the table holds
        // several rows for the pair.
        List<MyChildInfo> list = new ArrayList<MyChildInfo>();
        Cursor cursor = DBManager.getDatabase().rawQuery(
                "SELECT data FROM my_child_info WHERE user_id = ? AND child_id = ?", new String[]{userId, childId});
        try {
            while (cursor.moveToNext()) {
                MyChildInfo info = JSON.parseObject(cursor.getString(0), MyChildInfo.class);
                if (info != null) {
                    list.add(info);
                }
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** 修改孩子头像（参数顺序：头像、userId、孩子 id）。 */
    public void changeOneChildHead(String headUrl, String userId, String childId) {
        SQLiteDatabase db = DBManager.getDatabase();
        String[] args = new String[]{userId, childId};
        // The transaction spans the read and the update, so the patched JSON is written back as
        // one unit.
        db.beginTransaction();
        try {
            String data;
            Cursor cursor = db.rawQuery("SELECT data FROM my_child_info WHERE user_id = ? AND child_id = ?", args);
            try {
                // With no stored row, this returns without setTransactionSuccessful;
                // endTransaction in finally then ends the transaction with nothing written, and no
                // row is created.
                if (!cursor.moveToFirst()) {
                    return;
                }
                data = cursor.getString(0);
            } finally {
                cursor.close();
            }
            // Patching the parsed JSON keeps every other stored property, e.g. {"childName":"A"}
            // becomes {"childName":"A","childHead":headUrl}.
            JSONObject json = data == null ? new JSONObject() : JSON.parseObject(data);
            json.put("childHead", headUrl);
            ContentValues values = new ContentValues();
            values.put("data", json.toJSONString());
            // This updates every row for the pair, not only the one that was read.
            db.update("my_child_info", values, "user_id = ? AND child_id = ?", args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** 保存（替换）该家长这个孩子的详情（JsonEntityUtils.getOneChildInfo 调用）。 */
    public void saveOneChildInfo(String userId, String childId, MyChildInfo info) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("child_id", childId);
        values.put("data", JSON.toJSONString(info));
        DBManager.getDatabase().insertWithOnConflict("my_child_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
