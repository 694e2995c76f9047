/*
 * Reads a school's launch image address and sets its version, with both operations matching rows
 * by school id.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 学校启动图（表 school_launch：学校 id、图片地址、版本）。版本为 0 表示需要重新下载。
 */
public class SchoolLaunchDao {

    SchoolLaunchDao() {
    }

    /** 学校的启动图地址；没有时为 null。 */
    public String findUrl(String schoolId) {
        Cursor cursor = DBManager.getDatabase().rawQuery("SELECT url FROM school_launch WHERE school_id = ?",
                new String[]{schoolId});
        try {
            if (cursor.moveToFirst()) {
                // If several rows match, only the first one is read.
                return cursor.getString(0);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    public void updateVersion(String schoolId, long version) {
        ContentValues values = new ContentValues();
        values.put("version", version);
        // Writing 0 marks the image for a new download; if the school has no row, nothing is
        // created.
        DBManager.getDatabase().update("school_launch", values, "school_id = ?", new String[]{schoolId});
    }
}
