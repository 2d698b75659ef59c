/*
 * Carries the app key, app id, device id and storage folder, which are fixed at construction. It
 * also holds switches for the Android ID, OAID and MSA paths, which callers may flip at any time
 * through the public fields. Safe mode is the one value that a method changes: reset clears it,
 * and it is volatile so that readers on other threads see the change.
 */
package device.identifier;

/**
 * The settings that the app SDK hands to IdProvider.init.
 */
public final class DeviceConfig {

    private final String appKey;
    private final String appId;
    private final String deviceId;
    private final String storageDir;
    private volatile boolean safeMode;
    /**
     * Public and not volatile: tests assign these fields directly, and the getters read them on
     * every call with no synchronization.
     */
    public boolean androidIdDisabled;
    public boolean androidIdAllowedInSafeMode;
    public boolean oaidDisabled;
    public boolean oaidAllowedInSafeMode;
    /**
     * The only switch that starts on: the MSA path is used unless it is turned off.
     */
    public boolean msaEnabled = true;

    /**
     * @param storageDir folder of the lock files shared by every process of the app
     */
    public DeviceConfig(String appKey, String appId, String deviceId, String storageDir, boolean safeMode) {
        this.appKey = appKey;
        this.appId = appId;
        this.deviceId = deviceId;
        this.storageDir = storageDir;
        this.safeMode = safeMode;
    }

    /**
     * Runs on the broadcast ld.intent.action.DISABLE_SAFE_MODE: leaves safe mode.
     */
    public void reset() {
        safeMode = false;
    }

    public boolean isSafeMode() {
        return safeMode;
    }

    public String getStorageDir() {
        return storageDir;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isAndroidIdDisabled() {
        return androidIdDisabled;
    }

    public boolean isAndroidIdAllowedInSafeMode() {
        return androidIdAllowedInSafeMode;
    }

    public boolean isOaidDisabled() {
        return oaidDisabled;
    }

    public boolean isOaidAllowedInSafeMode() {
        return oaidAllowedInSafeMode;
    }

    public boolean isMsaEnabled() {
        return msaEnabled;
    }
}
