package device.identifier.provider;

import e.f.a.a.IdInfo;
import e.f.a.a.util.ConfigFileWriter;

final class OaidReporter implements ConfigFileWriter.ReportCallback {

    final OaidManager oaidManager;

    final IdInfo info;
    OaidReporter(OaidManager oaidManager, IdInfo info) {
        this.oaidManager = oaidManager;
        this.info = info;
    }
    @Override
    public void onComplete() {
        // Saves the result under OAID_LD in its toString() form, whatever idType the request used.
        oaidManager.deviceManager.saveId(IdType.OAID_LD,this.info.toString());
    }
}
