/*
 * Writes to android.util.Log under one tag. debug and info are gated by the volatile enabled flag,
 * while warn and error always write.
 */
package e.f.a.a.util;

import android.util.Log;

import java.util.Locale;

/**
 * The identifier SDK's log, under one tag. debug and info are written only while enabled.
 */
public final class Logger {

    private static final String TAG = "DeviceIdentifier";

    public static volatile boolean enabled;

    private Logger() {
    }

    public static void debug(String format, Object... args) {
        if (enabled) {
            Log.d(TAG, format(format, args));
        }
    }

    public static void info(String format, Object... args) {
        if (enabled) {
            Log.i(TAG, format(format, args));
        }
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String message, Throwable t) {
        Log.e(TAG, String.valueOf(message), t);
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is used as it is, so a message containing % is not parsed as
        // a format. With arguments, Locale.US keeps the output the same whatever the device
        // locale.
        return args == null || args.length == 0 ? String.valueOf(format) : String.format(Locale.US, format, args);
    }
}
