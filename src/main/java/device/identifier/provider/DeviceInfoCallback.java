/*
 * Invoked once the config file write reports completion; stores the delivered result's string form
 * as the cached OAID through the manager's device manager.
 */
package device.identifier.provider;

import device.identifier.IdResult;
import e.f.a.a.util.ConfigFileWriter;

final class DeviceInfoCallback implements ConfigFileWriter.ReportCallback {
    final MsaManager manager;
    final IdResult result;

    DeviceInfoCallback(MsaManager manager, IdResult result) {
        this.manager = manager;
        this.result = result;
    }

    @Override
    public final void onWrite() {
        manager.deviceManager.updateCachedValue(IdType.OAID, result.toString());
    }
}
