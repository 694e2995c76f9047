/*
 * Saves learning-circle shares as JSON text keyed by share id. Each save overwrites the stored
 * copy, so it follows the latest send state.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.selmelia.weike.android.entity.learning.LearningCircle;

/**
 * 本地学习圈分享（表 learning_circle）：按分享 id 存一行，内容为 LearningCircle 的 JSON。
 */
public class LearningCircleDao {

    LearningCircleDao() {
    }

    /** 插入，已有同 id 的行时替换（发送中、成功、失败都用它写入最新状态）。 */
    public void addLearningCircle(LearningCircle learningCircle) {
        ContentValues values = new ContentValues();
        values.put("id", learningCircle.getId());
        values.put("data", JSON.toJSONString(learningCircle));
        // CONFLICT_REPLACE deletes the conflicting row and inserts a new one, so the whole JSON is
        // replaced, never merged.
        DBManager.getDatabase().insertWithOnConflict("learning_circle", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
