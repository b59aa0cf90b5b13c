/*
 * Saves upgrade details (target version code, update log text and local package path) in one
 * private SharedPreferences file, with a static save and read method for each value. Saves use
 * commit, so they write synchronously and return whether the write succeeded. Reads return -1 or
 * null when nothing has been saved.
 */
package com.calvatix.update.slient;

import android.content.Context;
import android.content.SharedPreferences;

public class UpgradeKeeper {
    private static final String FILE = "update_shared_prefs";

    private static final String KEY_UPDATE_FILE_PATH = "key_update_file_path";    //安装本地包路径
    private static final String KEY_VERSION_CODE = "key_version_code";
    private static final String KEY_UPDATE_LOG = "key_update_log";
    private static final String KEY_USE_SYSTEM = "key_has_use_system";

    public static boolean keepVersionCode(Context context, int versionCode) {
        SharedPreferences sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // commit blocks until the write is done and returns its success; a null editor gives
        // false.
        return editor != null ? editor.putInt(KEY_VERSION_CODE, versionCode).commit() : false;
    }

    public static int getVersionCode(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // -1 means no version code has been saved.
        return sp.getInt(KEY_VERSION_CODE, -1);
    }

    public static boolean keepUpdateLog(Context context, String updateLog) {
        SharedPreferences sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        return editor != null ? editor.putString(KEY_UPDATE_LOG, updateLog).commit() : false;
    }

    public static String getUpdateLog(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // null means no update log has been stored.
        return sp.getString(KEY_UPDATE_LOG, null);
    }

    public static boolean keepUpgradeFile(Context context, String file) {
        SharedPreferences sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Passing null clears the key, because SharedPreferences treats a null string as a
        // removal.
        return editor != null ? editor.putString(KEY_UPDATE_FILE_PATH, file).commit() : false;
    }

    public static String getUpdateFilePath(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        return sp.getString(KEY_UPDATE_FILE_PATH, null);
    }
}
