package device.identifier.provider;

import e.f.a.a.util.ConfigFileWriter;
import e.f.a.a.util.PreferenceStore;

/**
 * After the persistence file is successfully written to the preferences, configuration information is updated
 */
final class SaveCloudConfigCallback implements ConfigFileWriter.ReportCallback {

    final CloudConfigUpdater updater;
    final String value;

    SaveCloudConfigCallback(CloudConfigUpdater updater, String value) {
        this.updater = updater;
        this.value = value;
    }

    @Override
    public final void onWrite() {
        // shouldUpdate, getTypeByDataType and isIdExpired all read this JSON.
        PreferenceStore.putString(updater.context, "KEY_C_U_RESULT", value);
        // The time is recorded at save, not at request, so the update interval counts from the
        // last stored config.
        PreferenceStore.putLong(updater.context, "KEY_C_U_L_TIME", System.currentTimeMillis());
    }
}
