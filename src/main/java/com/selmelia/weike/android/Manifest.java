/*
 * Holds custom permission names as string constants, so other code can refer to them by field.
 */
package com.selmelia.weike.android;

public final class Manifest {
    /**
     * Each field holds an exact permission string; changing a value changes the permission that
     * callers check.
     */
    public final static class permission {
        public static final String C2D_MESSAGE = "com.selmelia.english.permission.C2D_MESSAGE";

        public static final String MIPUSH_RECEIVE="com.selmelia.english.permission.MIPUSH_RECEIVE";

        public static final String english = "getui.permission.GetuiService.com.selmelia.english";

        public static final String MESSAGE = "com.selmelia.english.push.permission.MESSAGE";

        public static final String INTERACT_ACROSS_USERS_FULL = "android.permission.INTERACT_ACROSS_USERS_FULL";

    }
}
