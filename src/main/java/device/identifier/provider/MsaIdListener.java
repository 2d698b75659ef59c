/*
 * Receives the SDK's support callback: it releases the manager's latch, then on the shared
 * executor builds an IdResult from the supplier, or falls back to memory or stored info, and
 * passes it to notifyCallbacks.
 */
package device.identifier.provider;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import device.identifier.IdResult;
import e.f.a.a.util.Logger;
import e.f.a.a.util.SafeRunnable;

final class MsaIdListener implements IIdentifierListener {
    final MsaManager manager;

    MsaIdListener(MsaManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSupport(final IdSupplier idSupplier) {
        try {
            // Counting down before the submit lets the waiting task's await succeed, so that task
            // skips its timeout notify while this result is being built.
            MsaManager.latch.countDown();
            MsaManager.executor.submit(new SafeRunnable() {
                @Override
                public final void execute() {
                    IdResult idResult;
                    Logger.info("getOAIDByMsaSDK call back interface  OnSupport is called");
                    // A null supplier falls back to getDeviceInfo, which may itself return null.
                    if (idSupplier == null) {
                        Logger.debug("getOAID OnSupport idSupplier is null");
                        idResult = manager.getDeviceInfo(IdType.OAID);
                    } else {
                        idResult = new IdResult();
                        idResult.supported = idSupplier.isSupported();
                        idResult.oaid = idSupplier.getOAID();
                        idResult.aaid = idSupplier.getAAID();
                        idResult.vaid = idSupplier.getVAID();
                        idResult.limited = idSupplier.isLimited();
                        idResult.source = 1;
                    }
                    manager.notifyCallbacks(idResult);
                }
            });
        } catch (Exception e) {
            Logger.error("OnSupport", e);
        }
    }
}
