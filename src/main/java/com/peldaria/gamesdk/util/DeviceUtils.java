/*
 * Stores small settings and account values in Android SharedPreferences through static helpers
 * that use two separate stores. The generic typed get and put methods go through a lazily cached
 * default preferences instance. The app id, session, device-login flag, nickname and avatar URL
 * live in a private named file that is opened on each call. A value written through one group of
 * methods cannot be read back through the other group.
 */
package com.peldaria.gamesdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DeviceUtils {
    /**
     * Filled on the first getPreferences call and then reused, whatever context later calls pass
     * in.
     */
    private static SharedPreferences preferences = null;

    /**
     * Name of the file read and written only by the account accessors from setAppId onward; the
     * generic getters and putters never touch it.
     */
    private static final String PREFS_NAME = "com_kuaikan_gamesdk_android";
    /**
     * MODE_PRIVATE keeps the file readable only by the calling app.
     */
    public static final int PREFS_MODE = Context.MODE_PRIVATE;

    // sharedPreferences key
    private static final String KEY_APP_ID = "key_aibei_app_id";
    private static final String KEY_SESSION = "key_kk_session";
    private static final String KEY_DEVICE_LOGIN = "key_is_device_logn";
    private static final String KEY_NICKNAME = "key_account_nickname";
    private static final String KEY_AVATAR_URL = "key_account_avatar_url";

    /**
     * Lazily fetches the default preferences, so only the context given on the very first call is
     * used to obtain them.
     */
    private static final SharedPreferences getPreferences(Context context) {
        if (DeviceUtils.preferences == null) {
            DeviceUtils.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return DeviceUtils.preferences;
    }

    /**
     * Returns defaultValue when the key is absent; SharedPreferences throws ClassCastException if
     * the key holds a value of another type.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    /**
     * not guarantee the value write to disk
     */
    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory map at once, so a following get sees the value, but the disk
        // write runs asynchronously and may be lost if the process dies first.
        editor.apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * not guarantee the value write to disk
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * guarantee the value write to disk
     */
    public static void putStringNow(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread; its boolean result is ignored, so a
        // failed write goes unnoticed by the caller.
        editor.commit();
    }

    /**
     * guarantee the value write to disk
     */
    public static void putIntNow(Context context, String key, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * not guarantee the value write to disk
     */
    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    /**
     * For example, a key never written returns 0L, the same as a key that holds 0L.
     */
    public static long getLongDefaultZero(Context context, String key) {
        return getLong(context, key, 0L);
    }

    /**
     * not guarantee the value write to disk
     */
    public static void putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(Context context, String key) {
        // Default is fixed at 0, so an absent key and a stored 0 cannot be told apart.
        return getPreferences(context).getInt(key, 0);
    }

    public static void setAppId(Context context, String appId) {
        // A null context makes this a silent no-op rather than an exception; the other setters
        // below follow the same rule.
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_APP_ID, appId);
        // Synchronous write, so a getAppId call made right after returning reads the new value
        // even if the process is killed in between.
        editor.commit();
    }

    public static String getAppId(Context context) {
        if (context == null) {
            // Returns "" both for a null context and for an id that was never set, so callers
            // cannot distinguish the two.
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
        return prefs.getString(KEY_APP_ID, "");
    }

    public static void setSession(Context context, String session) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_SESSION, session);
        editor.commit();
    }

    public static String getSession(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
        return prefs.getString(KEY_SESSION, "");
    }

    public static void setDeviceLogin(Context context, boolean deviceLogin) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_DEVICE_LOGIN, deviceLogin);
        editor.commit();
    }

    public static boolean isDeviceLogin(Context context) {
        if (context == null) {
            // Defaults to false both when the context is null and when the flag was never written.
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
        return prefs.getBoolean(KEY_DEVICE_LOGIN, false);
    }

    public static void setNickname(Context context, String nickname) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_NICKNAME, nickname);
        editor.commit();
    }

    public static String getNickname(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
        return prefs.getString(KEY_NICKNAME, "");
    }

    public static void setAvatarUrl(Context context, String avatarUrl) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_AVATAR_URL, avatarUrl);
        editor.commit();
    }

    public static String getAvatarUrl(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, PREFS_MODE);
        return prefs.getString(KEY_AVATAR_URL, "");
    }
}
