package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * 本地"我的圈子"列表（表 circle_list）：每个圈子一行，记录最后一条话题的时间和摘要。
 */
public class CircleListDao {

    CircleListDao() {
    }

    /**
     * 更新圈子的最后发言时间和摘要；圈子还没有本地行时新建一行。
     */
    public void updateCircle(String circleId, String ownerUserId, long time, String lastMsgTitle) {
        SQLiteDatabase db = DBManager.getDatabase();
        ContentValues values = new ContentValues();
        values.put("owner_user_id", ownerUserId);
        values.put("last_time", time);
        values.put("summary", lastMsgTitle);
        int rows = db.update("circle_list", values, "circle_id = ?", new String[]{circleId});
        if (rows == 0) {
            values.put("circle_id", circleId);
            db.insert("circle_list", null, values);
        }
    }
}
