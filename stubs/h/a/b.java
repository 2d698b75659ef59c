/*
 * Stand-in for the Flutter engine's log: c writes an error to android.util.Log.
 */
package h.a;

import android.util.Log;

public final class b {

    private b() {
    }

    public static void c(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
