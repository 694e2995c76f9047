/*
 * Saves the user's own learning-circle shares as JSON text keyed by share id, overwriting the
 * stored copy on each save.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.selmelia.weike.android.entity.learning.LearningCircle;

/**
 * 本地"个人中心"里自己的学习圈分享（表 learning_user_center）：按分享 id 存一行，内容为 LearningCircle 的 JSON。
 */
public class LearningUserCenterDao {

    LearningUserCenterDao() {
    }

    /** 插入，已有同 id 的行时替换。 */
    public void addLearningUserCenter(LearningCircle learningCircle) {
        ContentValues values = new ContentValues();
        values.put("id", learningCircle.getId());
        values.put("data", JSON.toJSONString(learningCircle));
        // This is the same replace-on-conflict write as LearningCircleDao, but into a separate
        // table, so it leaves the learning_circle copy unchanged.
        DBManager.getDatabase().insertWithOnConflict("learning_user_center", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
