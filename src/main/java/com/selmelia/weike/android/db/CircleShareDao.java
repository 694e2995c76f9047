package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.entity.CircleShare;

/**
 * 本地"我的圈子"话题（表 circle_share）：按话题 id 存一行，内容为 CircleShare 的 JSON。
 */
public class CircleShareDao {

    CircleShareDao() {
    }

    /** 话题 id 不存在时插入。 */
    public void addShareIfNotExists(CircleShare share) {
        ContentValues values = new ContentValues();
        values.put("id", share.getId());
        values.put("data", JSON.toJSONString(share));
        DBManager.getDatabase().insertWithOnConflict("circle_share", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** 修改话题的发送状态和时间。 */
    public void modifyCircleStatus(int status, long creationTime, String shareId) {
        SQLiteDatabase db = DBManager.getDatabase();
        db.beginTransaction();
        try {
            String data = null;
            Cursor cursor = db.rawQuery("SELECT data FROM circle_share WHERE id = ?", new String[]{shareId});
            try {
                if (cursor.moveToFirst()) {
                    data = cursor.getString(0);
                } else {
                    return;
                }
            } finally {
                cursor.close();
            }
            JSONObject json = data == null ? new JSONObject() : JSON.parseObject(data);
            json.put("status", status);
            json.put("creationTime", creationTime);
            ContentValues values = new ContentValues();
            values.put("data", json.toJSONString());
            db.update("circle_share", values, "id = ?", new String[]{shareId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
