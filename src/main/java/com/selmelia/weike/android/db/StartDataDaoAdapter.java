/*
 * Picks the holiday launch page active at a given instant and maps its image and link columns into
 * a StartData.
 */
package com.selmelia.weike.android.db;

import android.database.Cursor;

import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.entity.StartData;

/**
 * 节假日启动页（表 start_data：图片地址、广告链接、生效起止时间毫秒）。
 */
public class StartDataDaoAdapter {

    StartDataDaoAdapter() {
    }

    /** 在给定时刻（毫秒数字符串）生效的启动页，多条时取开始时间最晚的；没有时为 null。 */
    public StartData getStartData(String currentTimeMillis) {
        // CAST makes the string time compare numerically with the inclusive millisecond bounds;
        // e.g. time 100 matches start 100 and end 100. When several pages overlap, the latest
        // start wins, then the highest id.
        Cursor cursor = DBManager.getDatabase().rawQuery(
                "SELECT pic_url, init_url FROM start_data WHERE start_time <= CAST(? AS INTEGER) AND end_time >= CAST(? AS INTEGER)"
                        + " ORDER BY start_time DESC, id DESC LIMIT 1",
                new String[]{currentTimeMillis, currentTimeMillis});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Built through the fastjson property names picUrl and initUrl; the time columns are
            // not copied.
            JSONObject row = new JSONObject();
            row.put("picUrl", cursor.getString(0));
            row.put("initUrl", cursor.getString(1));
            return row.toJavaObject(StartData.class);
        } finally {
            cursor.close();
        }
    }
}
