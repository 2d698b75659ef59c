/*
 * Callback for ConfigFileWriter that, when onWrite runs, stores the IdInfo's toString form as the
 * OAID_LD value through the manager's DeviceIdManager.
 */
package device.identifier.provider;

import device.identifier.IdInfo;
import e.f.a.a.util.ConfigFileWriter;

final class OaidReporter implements ConfigFileWriter.ReportCallback {

    final OaidManager oaidManager;

    final IdInfo info;
    OaidReporter(OaidManager oaidManager, IdInfo info) {
        this.oaidManager = oaidManager;
        this.info = info;
    }
    @Override
    public void onWrite() {
        oaidManager.deviceManager.updateCachedValue(IdType.OAID_LD,this.info.toString());
    }
}
