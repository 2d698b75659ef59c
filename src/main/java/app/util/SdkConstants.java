/*
 * Defines the collection server's addresses, the log-level flags and a few app-wide helpers: the
 * application context, the stored feature mask and the sampling decision. Permissions wraps the
 * long that PrefsUtil keeps under KEY_PERMISSIONS. savePermissions writes that mask from within
 * the package, and getPermissions reads it again on every call, so a new answer takes effect on
 * the next check.
 */
package app.util;

import android.content.Context;

import app.QdasSdk;

public final class SdkConstants {

    /**
     * The collection server; every address below is on it.
     */
    private static final String SERVER = "https://collect.qdas.example";
    public static final String ACTIVE_URL = SERVER + "/active";
    public static final String ACTIVE_IMEI_URL = SERVER + "/active/imei";
    public static final String RETAIN_URL = SERVER + "/retain";
    public static final String UPLOAD_URL = SERVER + "/upload";

    /**
     * Log level flags: debug logs are written, the SDK's own errors are reported.
     */
    public static final int LOG_DEBUG = 1;
    public static final int LOG_ERROR = 2;

    private static final String KEY_PERMISSIONS = "KEY_PERMISSIONS";

    /**
     * Starts at LOG_ERROR, so by default only the error flag is set. It is volatile so that a
     * level set on one thread is seen by the others.
     */
    private static volatile int logLevel = LOG_ERROR;

    private SdkConstants() {
    }

    public static Context getAppContext(Context context) {
        Context appContext = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        return appContext == null ? context : appContext;
    }

    /**
     * The features that the data center's last answer to an upload allows; every one until an
     * answer arrives.
     */
    public static Permissions getPermissions(Context context) {
        // The default -1 has every bit set, so isEnabled is true for any feature until
        // savePermissions stores a mask.
        return new Permissions(PrefsUtil.getLong(context, KEY_PERMISSIONS, -1L));
    }

    static void savePermissions(Context context, long mask) {
        PrefsUtil.putLong(context, KEY_PERMISSIONS, mask);
    }

    /**
     * @return whether an event of this sampling plan is reported: NONE samples nothing out
     */
    public static boolean shouldSample(Context context, String samplingPlan) {
        // Any other plan, and null, gives false.
        return QdasSdk.SamplingPlan.NONE.name().equals(samplingPlan);
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static final class Permissions {
        private final long mask;

        Permissions(long mask) {
            this.mask = mask;
        }

        public boolean isEnabled(int feature) {
            // feature is a bit flag. With mask ~16, isEnabled(16) is false and every other single
            // bit gives true.
            return (mask & feature) != 0;
        }
    }
}
