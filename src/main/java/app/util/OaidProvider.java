/*
 * Receives the device identifier SDK's result and keeps its OAID in a static field that getOaid
 * reads from any thread. The field is null until a non-empty OAID arrives.
 */
package app.util;

import android.text.TextUtils;

import device.identifier.IdCallback;
import device.identifier.IdInfo;

/**
 * The OAID that QdasSdk.ensureInit asked the device identifier SDK for, once it has arrived.
 */
public final class OaidProvider implements IdCallback {

    private static volatile String oaid;

    public static String getOaid() {
        return oaid;
    }

    @Override
    public void onResult(IdInfo info) {
        // A null or empty result leaves an OAID already kept in place.
        if (info != null && !TextUtils.isEmpty(info.getOaid())) {
            oaid = info.getOaid();
        }
    }
}
