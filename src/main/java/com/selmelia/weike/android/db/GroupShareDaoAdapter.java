/*
 * Stores class-circle shares as JSON text in group_share, keyed by share id, user id and type.
 * Inserts keep any row that conflicts, while every modify method touches all rows matching the
 * three-part key. Single-field changes go through modifyField, which loads each matching row's
 * JSON, sets one property and writes it back by rowid inside one transaction. modifyShareDataBatch
 * instead replaces the whole JSON with the given object, so it overwrites fields that modifyField
 * set earlier if that object does not carry them.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.entity.GroupShare;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地班级圈分享（表 group_share）：按 (分享 id, userId, type) 存行，内容为 GroupShare 的 JSON。
 * type 是 GroupShare.getType() 的分类。各 modify 方法修改所有匹配的行。
 */
public class GroupShareDaoAdapter {
    /**
     * Shared by the plain updates and by modifyField's select, so the arguments must always be in
     * the order share id, user id, type.
     */
    private static final String WHERE_SHARE = "share_id = ? AND user_id = ? AND type = ?";

    GroupShareDaoAdapter() {
    }

    /** (id, userId, type) 不存在时插入。 */
    public void addShareDataIfNotExists(GroupShare share, String userId, int type) {
        ContentValues values = new ContentValues();
        values.put("share_id", share.getId());
        values.put("user_id", userId);
        values.put("type", type);
        values.put("data", JSON.toJSONString(share));
        // CONFLICT_IGNORE leaves an existing row and its data untouched; what counts as a conflict
        // depends on the table's unique constraints.
        DBManager.getDatabase().insertWithOnConflict("group_share", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** 修改发送状态。 */
    public void modifyShareStatusMayBatch(int status, String shareId, String userId, int type) {
        modifyField("status", status, shareId, userId, type);
    }

    /** 创建时间改为当前时间。 */
    public void modifyCreationTimeBatch(String shareId, String userId, int type) {
        // The JSON property receives a Long of epoch milliseconds, autoboxed from
        // currentTimeMillis.
        modifyField("creationTime", System.currentTimeMillis(), shareId, userId, type);
    }

    /** 发送时间改为当前时间。 */
    public void modifySendTimeBatch(String shareId, String userId, int type) {
        modifyField("sendTime", System.currentTimeMillis(), shareId, userId, type);
    }

    /** 用 share 的当前内容重写数据。 */
    public void modifyShareDataBatch(GroupShare share, String userId, int type) {
        ContentValues values = new ContentValues();
        values.put("data", JSON.toJSONString(share));
        DBManager.getDatabase().update("group_share", values, WHERE_SHARE,
                new String[]{share.getId(), userId, String.valueOf(type)});
    }

    /** 读出匹配行的 JSON，改一个属性后写回。 */
    private void modifyField(String property, Object value, String shareId, String userId, int type) {
        // The type is converted to a string because rawQuery binds only String arguments.
        String[] args = new String[]{shareId, userId, String.valueOf(type)};
        SQLiteDatabase db = DBManager.getDatabase();
        // One transaction around the read and all write-backs means the batch commits together or
        // is rolled back together if any step throws.
        db.beginTransaction();
        try {
            // All rows are collected before any update, so the cursor is closed before the table
            // is written.
            List<Long> rowIds = new ArrayList<Long>();
            List<String> datas = new ArrayList<String>();
            Cursor cursor = db.rawQuery("SELECT rowid, data FROM group_share WHERE " + WHERE_SHARE, args);
            try {
                while (cursor.moveToNext()) {
                    rowIds.add(cursor.getLong(0));
                    datas.add(cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
            for (int i = 0; i < rowIds.size(); i++) {
                // A null data column starts from an empty object, so that row ends up holding only
                // the one property.
                JSONObject json = datas.get(i) == null ? new JSONObject() : JSON.parseObject(datas.get(i));
                json.put(property, value);
                ContentValues values = new ContentValues();
                values.put("data", json.toJSONString());
                // Writing back by rowid targets exactly the row that was read; for example,
                // matching rows with rowids 7 and 9 get two separate updates.
                db.update("group_share", values, "rowid = ?", new String[]{String.valueOf(rowIds.get(i))});
            }
            // Without this call, endTransaction rolls every update back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
