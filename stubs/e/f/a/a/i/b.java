/*
 * Stand-in for the LD OAID SDK, that is the device's OAID service: it answers with the OAID that
 * the run gives it in the system property "oaid", or with error 102 (unsupported maker) when the
 * run gives none.
 */
package e.f.a.a.i;

import android.content.Context;

public final class b {

    private b() {
    }

    public static void setDebug(boolean debug) {
    }

    public static void requestOaid(Context context, OaidSdkCallback callback) {
        String oaid = System.getProperty("oaid");
        if (oaid == null || oaid.isEmpty()) {
            callback.onIdError(false, 102, new IllegalStateException("no OAID on this device"));
        } else {
            callback.onIdComplete(true, oaid);
        }
    }
}
