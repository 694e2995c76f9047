package com.selmelia.weike.android.model;

import com.selmelia.weike.android.entity.Clazz;
import com.selmelia.weike.android.entity.LoginedUser;

import java.util.List;

/**
 * 用户所在学校，用于学校启动图。登录返回的用户资料里与学校相关的只有班级列表，
 * 所以学校以用户第一个班级的 id 为准；没有班级（或未登录的空用户）时为 ""。
 */
public class SchoolLaunchModel {
    private final String schoolId;

    public SchoolLaunchModel(LoginedUser user) {
        String id = "";
        List<Clazz> classList = user.getClassList();
        if (classList != null && !classList.isEmpty() && classList.get(0).getId() != null) {
            id = classList.get(0).getId();
        }
        this.schoolId = id;
    }

    public String getSchoolId() {
        return schoolId;
    }
}
