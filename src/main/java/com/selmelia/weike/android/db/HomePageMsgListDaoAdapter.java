/*
 * Keeps one home-page message row per user, group and message type, holding the last time in
 * milliseconds and a preview text. modifyModifyTime updates the row first and inserts only when
 * nothing matched. removeMsgListIfExists clears a whole type for a user across all groups.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

/**
 * 首页消息列表（表 home_page_msg_list）：每个 (userId, 群组 id, 消息类型) 一行，记录最后时间和预览文字。
 * msgType 取 NewMsgTypeEnum.getValue()。
 */
public class HomePageMsgListDaoAdapter {

    HomePageMsgListDaoAdapter() {
    }

    /** 删除该用户这一类型的全部消息行。 */
    public void removeMsgListIfExists(int msgType, String userId) {
        DBManager.getDatabase().delete("home_page_msg_list", "msg_type = ? AND user_id = ?",
                new String[]{String.valueOf(msgType), userId});
    }

    /** 更新群组消息行的时间和预览文字；还没有这一行时新建。 */
    public void modifyModifyTime(String groupId, int msgType, String userId, Date modifyTime, String content) {
        SQLiteDatabase db = DBManager.getDatabase();
        ContentValues values = new ContentValues();
        // getTime gives epoch milliseconds; a null modifyTime throws here, before anything is
        // written.
        values.put("modify_time", modifyTime.getTime());
        values.put("content", content);
        int rows = db.update("home_page_msg_list", values, "group_id = ? AND msg_type = ? AND user_id = ?",
                new String[]{groupId, String.valueOf(msgType), userId});
        // Zero updated rows means no row exists yet, so the key columns are added to the same
        // values and the insert carries time, preview and key together.
        if (rows == 0) {
            values.put("group_id", groupId);
            values.put("msg_type", msgType);
            values.put("user_id", userId);
            db.insert("home_page_msg_list", null, values);
        }
    }
}
