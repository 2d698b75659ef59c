/*
 * When onWrite runs, stores the downloaded "config" JSON under KEY_C_U_RESULT_CONFIG, where
 * DeviceIdManager.getOaidObtainType reads it; unlike the cloud-config callback, it records no
 * update time.
 */
package device.identifier.provider;

import e.f.a.a.util.ConfigFileWriter;
import e.f.a.a.util.PreferenceStore;

/**
 * Successfully written to a persistent file to update preferences
 */
final class SaveOaidConfigCallback implements ConfigFileWriter.ReportCallback {

    final CloudConfigUpdater updater;
    final String value;

    SaveOaidConfigCallback(CloudConfigUpdater updater, String value) {
        this.updater = updater;
        this.value = value;
    }

    @Override
    public final void onWrite() {
        PreferenceStore.putString(updater.context, "KEY_C_U_RESULT_CONFIG", value);
    }
}
