/*
 * Reads the friend user ids stored for one user and returns them as a list, in the order SQLite
 * yields the rows.
 */
package com.selmelia.weike.android.db;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地好友关系（表 friend：userId、好友 userId）。
 */
public class FriendDaoAdapter {

    FriendDaoAdapter() {
    }

    /** 该用户全部好友的 userId。 */
    public List<String> getFriendUserIdListByUserId(String userId) {
        List<String> list = new ArrayList<String>();
        Cursor cursor = DBManager.getDatabase().rawQuery("SELECT friend_user_id FROM friend WHERE user_id = ?",
                new String[]{userId});
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws; an unknown user
            // yields an empty list.
            cursor.close();
        }
        return list;
    }
}
