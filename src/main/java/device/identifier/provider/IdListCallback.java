/*
 * Routes each callback from an MsaManager error report to DeviceIdManager.getOaidFromLd, one
 * request per callback.
 */
package device.identifier.provider;

import device.identifier.IdCallback;

import java.util.List;

final class IdListCallback implements MsaManager.ErrorListener {

    final DeviceIdManager manager;

    IdListCallback(DeviceIdManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onErrors(final List<IdCallback> callbacks) {
        for (final IdCallback callback : callbacks) {
            manager.getOaidFromLd(callback);
        }
    }
}
