/*
 * Reads the SDK's switches and numbers from the app's manifest meta-data through
 * CommonUtil.getMetaData, falling back to a default when a key is missing. The first three getters
 * take a context. The rest read QdasSdk.appContext, so before ensureInit they see a null context
 * and return their defaults.
 */
package app;

import android.content.Context;

import app.util.CommonUtil;

/**
 * The SDK's settings, read from the host app's manifest meta-data.
 */
public final class SdkSettings {

    private SdkSettings() {
    }

    public static boolean isSafeMode(Context context) {
        return flag(context, "QDAS_SAFE_MODE", false);
    }

    public static boolean isManualMode(Context context) {
        return flag(context, "QDAS_MANUAL_MODE", false);
    }

    public static boolean isRealTimeUpload(Context context) {
        return flag(context, "QDAS_REAL_TIME_UPLOAD", false);
    }

    /**
     * 1 default, 2 alternate, 3 manual activation.
     */
    public static int getActiveType() {
        return number(QdasSdk.appContext, "QDAS_ACTIVE_TYPE", 1);
    }

    public static boolean isAdvActiveEnabled() {
        return flag(QdasSdk.appContext, "QDAS_ADV_ACTIVE", true);
    }

    public static boolean allowEmptyAid() {
        return flag(QdasSdk.appContext, "QDAS_ALLOW_EMPTY_AID", false);
    }

    /**
     * How long the activation log waits for a device id, in milliseconds.
     */
    public static int getActiveWaitTime() {
        return number(QdasSdk.appContext, "QDAS_ACTIVE_WAIT_TIME", 5000);
    }

    private static boolean flag(Context context, String key, boolean defaultValue) {
        String value = CommonUtil.getMetaData(context, key);
        // Boolean.parseBoolean is true only for "true" in any letter case; "1" or "yes" gives
        // false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    private static int number(Context context, String key, int defaultValue) {
        String value = CommonUtil.getMetaData(context, key);
        // getMetaData turns a number into text, so an integer 3000 arrives as "3000" and returns
        // 3000. Text that is not a whole number throws NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
