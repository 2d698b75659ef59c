/*
 * Reads and writes values in the private preferences file qdas_sdk.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own SharedPreferences.
 */
public final class PrefsUtil {

    private PrefsUtil() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("qdas_sdk", Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        // defaultValue comes back when the key was never written.
        return preferences(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        // commit writes to disk before returning, so the value is stored when the call ends; its
        // success flag is ignored.
        preferences(context).edit().putLong(key, value).commit();
    }

    public static void saveUploadLevel(Context context, String level) {
        preferences(context).edit().putString("KEY_UPLOAD_LEVEL", level).commit();
    }
}
