/*
 * Stores which classes each of a parent's children belongs to, one row per class holding the class
 * id and name. saveAllChildClass swaps the whole set for a parent and child in one transaction.
 * getAllChildClass reads the set back in rowid order, which is the order the classes were
 * inserted, and builds each MyChildInClass through a JSONObject keyed by property names.
 */
package com.selmelia.weike.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONObject;
import com.selmelia.weike.android.entity.MyChildInClass;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地孩子所在班级（表 my_child_in_class：userId、孩子 id、班级 id、班级名）。
 * 由 JsonEntityUtils.getOneChildInfo 解析孩子详情后写入。
 */
public class MyChildInClassDao {

    MyChildInClassDao() {
    }

    /** 该家长这个孩子的全部班级。 */
    public List<MyChildInClass> getAllChildClass(String userId, String childId) {
        List<MyChildInClass> list = new ArrayList<MyChildInClass>();
        Cursor cursor = DBManager.getDatabase().rawQuery(
                "SELECT class_id, class_name FROM my_child_in_class WHERE user_id = ? AND child_id = ? ORDER BY rowid",
                new String[]{userId, childId});
        try {
            while (cursor.moveToNext()) {
                // Mapping goes through fastjson by the names classId and className, so renaming
                // those properties in MyChildInClass would leave them unset.
                JSONObject row = new JSONObject();
                row.put("classId", cursor.getString(0));
                row.put("className", cursor.getString(1));
                list.add(row.toJavaObject(MyChildInClass.class));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** 用 classes 替换该家长这个孩子的全部班级行（JsonEntityUtils.getOneChildInfo 调用）。 */
    public void saveAllChildClass(String userId, String childId, List<MyChildInClass> classes) {
        SQLiteDatabase db = DBManager.getDatabase();
        db.beginTransaction();
        try {
            // Deleting first makes the save a full replacement: classes missing from the new list
            // disappear.
            db.delete("my_child_in_class", "user_id = ? AND child_id = ?", new String[]{userId, childId});
            // A null list leaves the pair with no class rows, the same result as an empty list.
            if (classes != null) {
                for (MyChildInClass clazz : classes) {
                    ContentValues values = new ContentValues();
                    values.put("user_id", userId);
                    values.put("child_id", childId);
                    values.put("class_id", clazz.getClassId());
                    values.put("class_name", clazz.getClassName());
                    // CONFLICT_REPLACE makes a row that clashes with a unique constraint replace
                    // the old one instead of failing the batch.
                    db.insertWithOnConflict("my_child_in_class", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // This is reached only when every insert succeeds; otherwise endTransaction rolls back
            // and the old classes remain.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
