/*
 * Collects permission name strings as constants in a nested permission class, read as
 * Manifest.permission.NAME; the first is scoped to this app's package, while the rest are standard
 * android.permission names.
 */
package com.selderex.aos.wowmusic;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.selderex.aos.wowmusic.permission.C2D_MESSAGE";
        public static final String GET_TASKS = "android.permission.GET_TASKS";
        public static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
        public static final String READ_PHONE_STATE = "android.permission.READ_PHONE_STATE";
        public static final String REORDER_TASKS = "android.permission.REORDER_TASKS";
        public static final String SYSTEM_ALERT_WINDOW = "android.permission.SYSTEM_ALERT_WINDOW";
        public static final String WAKE_LOCK = "android.permission.WAKE_LOCK";
        public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    }
}
