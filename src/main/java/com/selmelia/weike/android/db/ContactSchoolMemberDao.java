package com.selmelia.weike.android.db;

/**
 * 本地学校成员通讯录。本工程只取得这个 DAO，不调用它的任何方法，所以它没有表也没有成员。
 */
public class ContactSchoolMemberDao {
}
