/*
 * Provides thin wrappers over the platform calls for device ids. The permission check is a
 * separate method, so callers decide whether to ask for a permission before a call.
 */
package e.f.a.a.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * The platform's own calls for the device's ids.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static boolean checkPermission(Context context, String permission) {
        // checkCallingOrSelfPermission also counts the caller of an IPC call that this process is
        // serving.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Gives null when the telephony service is absent.
        return telephony == null ? null : telephony.getDeviceId();
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSerialNo() {
        // From Android O, Build.getSerial replaces the SERIAL field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // Returns the secure setting as stored. A test stores null there to model a device without
        // an Android ID.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
