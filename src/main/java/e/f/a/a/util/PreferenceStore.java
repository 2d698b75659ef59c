/*
 * Reads and writes strings and longs in the private preferences file named by AppConfig.spName.
 * The file is looked up again on every call.
 */
package e.f.a.a.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences named AppConfig.spName.
 */
public final class PreferenceStore {

    private PreferenceStore() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(AppConfig.spName, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        // A missing key reads null.
        return preferences(context).getString(key, null);
    }

    /**
     * A missing value reads 0.
     */
    public static long getLong(Context context, String key) {
        return preferences(context).getLong(key, 0L);
    }

    public static boolean putString(Context context, String key, String value) {
        // commit writes synchronously and returns whether the write succeeded.
        return preferences(context).edit().putString(key, value).commit();
    }

    public static boolean putLong(Context context, String key, long value) {
        return preferences(context).edit().putLong(key, value).commit();
    }
}
