package com.selmelia.weike.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库管理：应用唯一的 SQLite 数据库（weike.db）及各表的 DAO 单例。
 * AppApplication.onCreate 先调用 {@link #init(Context)}，之后 Activity/Service 的字段初始化才能取 DAO。
 */
public class DBManager {
    private static final String DB_NAME = "weike.db";
    private static final int DB_VERSION = 1;

    private static final String[] CREATE_TABLES = {
            "CREATE TABLE IF NOT EXISTS login_user (region_id TEXT NOT NULL, username TEXT NOT NULL, data TEXT,"
                    + " modify_time INTEGER, PRIMARY KEY (region_id, username))",
            "CREATE TABLE IF NOT EXISTS start_data (id INTEGER PRIMARY KEY AUTOINCREMENT, pic_url TEXT, init_url TEXT,"
                    + " start_time INTEGER, end_time INTEGER)",
            "CREATE TABLE IF NOT EXISTS school_launch (school_id TEXT PRIMARY KEY, url TEXT, version INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS my_child_info (user_id TEXT NOT NULL, child_id TEXT NOT NULL, data TEXT,"
                    + " PRIMARY KEY (user_id, child_id))",
            "CREATE TABLE IF NOT EXISTS my_child_in_class (user_id TEXT NOT NULL, child_id TEXT NOT NULL,"
                    + " class_id TEXT NOT NULL, class_name TEXT, PRIMARY KEY (user_id, child_id, class_id))",
            "CREATE TABLE IF NOT EXISTS my_child_list (user_id TEXT NOT NULL, child_id TEXT NOT NULL, child_name TEXT,"
                    + " avatar_url TEXT, PRIMARY KEY (user_id, child_id))",
            "CREATE TABLE IF NOT EXISTS etoh_user (user_id TEXT PRIMARY KEY, head_icon TEXT)",
            "CREATE TABLE IF NOT EXISTS home_page_msg_list (user_id TEXT NOT NULL, group_id TEXT NOT NULL,"
                    + " msg_type INTEGER NOT NULL, modify_time INTEGER, content TEXT, PRIMARY KEY (user_id, group_id, msg_type))",
            "CREATE TABLE IF NOT EXISTS friend (user_id TEXT NOT NULL, friend_user_id TEXT NOT NULL,"
                    + " PRIMARY KEY (user_id, friend_user_id))",
            "CREATE TABLE IF NOT EXISTS contact_class_member (class_id TEXT NOT NULL, user_id TEXT NOT NULL,"
                    + " head_icon TEXT, PRIMARY KEY (class_id, user_id))",
            "CREATE TABLE IF NOT EXISTS my_clazz_list (user_id TEXT NOT NULL, class_id TEXT NOT NULL, msg_id TEXT,"
                    + " name TEXT, PRIMARY KEY (user_id, class_id))",
            "CREATE TABLE IF NOT EXISTS learning_circle (id TEXT PRIMARY KEY, data TEXT)",
            "CREATE TABLE IF NOT EXISTS learning_user_center (id TEXT PRIMARY KEY, data TEXT)",
            "CREATE TABLE IF NOT EXISTS group_share (share_id TEXT NOT NULL, user_id TEXT NOT NULL, type INTEGER NOT NULL,"
                    + " data TEXT, PRIMARY KEY (share_id, user_id, type))",
            "CREATE TABLE IF NOT EXISTS circle_share (id TEXT PRIMARY KEY, data TEXT)",
            "CREATE TABLE IF NOT EXISTS circle_list (circle_id TEXT PRIMARY KEY, owner_user_id TEXT, last_time INTEGER,"
                    + " summary TEXT)"
    };

    private static volatile DatabaseHelper helper;

    private static final StartDataDaoAdapter startDataDaoAdapter = new StartDataDaoAdapter();
    private static final SchoolLaunchDao schoolLaunchDao = new SchoolLaunchDao();
    private static final LoginUserDaoAdapter loginUserDaoAdapter = new LoginUserDaoAdapter();
    private static final MyChildInfoDao myChildInfoDao = new MyChildInfoDao();
    private static final MyChildInClassDao myChildInClassDao = new MyChildInClassDao();
    private static final MyChildListDao myChildListDao = new MyChildListDao();
    private static final EtohUserDaoAdapter etohUserDaoAdapter = new EtohUserDaoAdapter();
    private static final HomePageMsgListDaoAdapter homePageMsgListDaoAdapter = new HomePageMsgListDaoAdapter();
    private static final FriendDaoAdapter friendDaoAdapter = new FriendDaoAdapter();
    private static final ContactClassMemberDao contactClassMemberDao = new ContactClassMemberDao();
    private static final ContactSchoolMemberDao contactSchoolMemberDao = new ContactSchoolMemberDao();
    private static final MyClazzListDao myClazzListDao = new MyClazzListDao();
    private static final LearningCircleDao learningCircleDao = new LearningCircleDao();
    private static final LearningUserCenterDao learningUserCenterDao = new LearningUserCenterDao();
    private static final GroupShareDaoAdapter groupShareDaoAdapter = new GroupShareDaoAdapter();
    private static final CircleShareDao circleShareDao = new CircleShareDao();
    private static final CircleListDao circleListDao = new CircleListDao();

    /**
     * 打开数据库。由 AppApplication.onCreate 调用；再次调用（新的 Application）时关闭旧库重新打开。
     */
    public static synchronized void init(Context context) {
        if (helper != null) {
            helper.close();
        }
        helper = new DatabaseHelper(context.getApplicationContext());
    }

    public static StartDataDaoAdapter getStartDataDaoAdapter() {
        return startDataDaoAdapter;
    }

    public static SchoolLaunchDao getSchoolLaunchDao() {
        return schoolLaunchDao;
    }

    public static LoginUserDaoAdapter getLoginUserDaoAdapter() {
        return loginUserDaoAdapter;
    }

    public static MyChildInfoDao getMyChildInfoDao() {
        return myChildInfoDao;
    }

    public static MyChildInClassDao getMyChildInClassDao() {
        return myChildInClassDao;
    }

    public static MyChildListDao getMyChildListDao() {
        return myChildListDao;
    }

    public static EtohUserDaoAdapter getEtohUserDaoAdapter() {
        return etohUserDaoAdapter;
    }

    public static HomePageMsgListDaoAdapter getHomePageMsgListDaoAdapter() {
        return homePageMsgListDaoAdapter;
    }

    public static FriendDaoAdapter getFriendDaoAdapter() {
        return friendDaoAdapter;
    }

    public static ContactClassMemberDao getContactClassMemberDaoAdapter() {
        return contactClassMemberDao;
    }

    public static ContactSchoolMemberDao getContactSchoolMemberDaoAdapter() {
        return contactSchoolMemberDao;
    }

    public static MyClazzListDao getMyClazzListDao() {
        return myClazzListDao;
    }

    public static LearningCircleDao getLearningCircleDao() {
        return learningCircleDao;
    }

    public static LearningUserCenterDao getLearningUserCenterDao() {
        return learningUserCenterDao;
    }

    public static GroupShareDaoAdapter getGroupShareDaoAdapter() {
        return groupShareDaoAdapter;
    }

    public static CircleShareDao getCircleShareDao() {
        return circleShareDao;
    }

    public static CircleListDao getCircleListDao() {
        return circleListDao;
    }

    /** 当前打开的数据库；DAO 每次操作都经这里取，所以 init 重新打开后旧的 DAO 引用仍然可用。 */
    static SQLiteDatabase getDatabase() {
        DatabaseHelper current = helper;
        if (current == null) {
            throw new IllegalStateException("DBManager.init(Context) has not been called");
        }
        return current.getWritableDatabase();
    }

    /** 建表；版本 1 是第一版，没有升级步骤。 */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : CREATE_TABLES) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }
}
