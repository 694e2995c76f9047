/*
 * Defines the kinds of refresh and status events, and each constant answers two questions through
 * its own overrides. getNameValue returns a readable label taken from one of the private string
 * constants below, and getValue returns an integer code. The codes are fixed per constant and do
 * not follow declaration order (0, 5, 7, 8, 14, 15, then 18 to 22). Code that stores or compares
 * these events must therefore use getValue, not ordinal(). A new constant has to implement both
 * abstract methods in its own body.
 */
package com.selmelia.weike.android.enums;

/**
 * 网络请求类型
 */
public enum CommandEnum {
    /**
     * 刷新全部页脚数字
     */
    ALL_NEW {
        @Override
        public String getNameValue() {
            return ALL_NEW_TYPE;
        }

        // The integer codes are written by hand in each constant and leave gaps between them.
        // Nothing here checks that two constants do not share a code, so a new constant must pick
        // a value that is not already taken.
        public int getValue() {
            return 0;
        }
    },
    /**
     * 刷新我的信息
     */
    MY_INFO {
        @Override
        public String getNameValue() {
            return MY_INFO_TYPE;
        }

        public int getValue() {
            return 5;
        }
    },
    /**
     * socket连接成功
     */
    SOCKET_READY {
        @Override
        public String getNameValue() {
            return SOCKET_READY_TYPE;
        }

        public int getValue() {
            return 7;
        }
    },
    /**
     * socket连接失败
     */
    SOCKET_ERROR {
        @Override
        public String getNameValue() {
            return SOCKET_ERROR_TYPE;
        }

        public int getValue() {
            return 8;
        }
    },
    /**
     * 刷新页脚皮肤
     */
    REFRESH_SKIN {
        @Override
        public String getNameValue() {
            return REFRESH_SKIN_TYPE;
        }

        public int getValue() {
            return 14;
        }
    },
    /**
     * 刷新公告
     */
    REFRESH_NOTICE {
        @Override
        public String getNameValue() {
            return REFRESH_NOTICE_TYPE;
        }

        public int getValue() {
            return 15;
        }
    },
    /** 督办列表刷新 */
    DUBAN_PENDING {
        // The four list-refresh constants hold the consecutive codes 18 to 21, and each is paired
        // with its own list label rather than a _TYPE constant.
        @Override
        public String getNameValue() {
            return DUBAN_LIST;
        }

        public int getValue() {
            return 18;
        }
    },
    /** 阅办列表刷新 */
    YUEBAN_PENDING {
        @Override
        public String getNameValue() {
            return YUEBAN_LIST;
        }

        public int getValue() {
            return 19;
        }
    },
    /** 签收列表刷新 */
    SIGN_PENDING {
        @Override
        public String getNameValue() {
            return SIGN_LIST;
        }

        public int getValue() {
            return 20;
        }
    },
    /** 转发列表刷新 */
    FORWORD_PENDING {
        @Override
        public String getNameValue() {
            return FORWORD_LIST;
        }

        public int getValue() {
            return 21;
        }
    },
    /**
     * 退出登录
     */
    SIGN_OUT {
        @Override
        public String getNameValue() {
            return SIGN_OUT_TIP;
        }

        public int getValue() {
            return 22;
        }
    };

    /**
     * The constant bodies read these labels only inside methods at call time, which is why they
     * can be declared after the constants. Being private, they are reachable from outside only
     * through getNameValue.
     */
    private static final String ALL_NEW_TYPE = "刷新全部页脚数字";

    private static final String MY_INFO_TYPE = "刷新我的信息";

    private static final String SOCKET_READY_TYPE = "socket连接成功";

    private static final String SOCKET_ERROR_TYPE = "socket连接失败";

    private static final String REFRESH_SKIN_TYPE = "刷新页脚皮肤";

    private static final String REFRESH_NOTICE_TYPE = "刷新公告";

    private static final String DUBAN_LIST = "刷新督办列表";

    private static final String YUEBAN_LIST = "刷新阅办列表";

    private static final String SIGN_LIST = "刷新签收列表";

    private static final String FORWORD_LIST = "刷新转发列表";

    private static final String SIGN_OUT_TIP = "退出登录";

    /**
     * 得到类型名称
     * 
     * @return
     */
    public abstract String getNameValue();

    /**
     * 得到类型编号
     * 
     * @return
     */
    public abstract int getValue();
}
