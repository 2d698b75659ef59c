/*
 * Stand-in for the Flutter engine's log: e writes an error to android.util.Log.
 */
package io.flutter;

public final class Log {

    private Log() {
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
