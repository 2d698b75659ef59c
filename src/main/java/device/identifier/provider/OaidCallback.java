/*
 * Turns the SDK's completion and error events into IdInfo values and passes them to
 * OaidManager.notifyCallbacks, which answers every queued caller. A null ID falls back to
 * OaidManager's cached value. On error, the cached value is sent, or an IdInfo with an empty ID if
 * nothing is cached, carrying the support flag from the event. Exceptions are logged and not
 * rethrown.
 */
package device.identifier.provider;

import device.identifier.IdInfo;
import e.f.a.a.i.OaidSdkCallback;
import e.f.a.a.util.Logger;

/**
 * 监听oaid结果的回调。
 */
final class OaidCallback implements OaidSdkCallback {

    final OaidManager oaidManager;

    final IdType idType;
    OaidCallback(OaidManager oaidManager, IdType idType ) {
        this.oaidManager =oaidManager;
        this.idType = idType;

    }

    @Override
    public void onIdComplete( boolean isSupport, String oaid) {
        try {
            Logger.debug("callOAIDInterface call back interface onOAIDGetComplete is called");
            if (oaid == null) {
                Logger.warn("getOAID onGetOAIDInfoComplete oaid is null");
                // With nothing cached this passes null, which still releases the waiters but
                // leaves the cache untouched.
                oaidManager.notifyCallbacks(oaidManager.getCachedInfo(idType));
                return;
            }
            final IdInfo deviceInfo = new IdInfo();
            deviceInfo.id = oaid;
            deviceInfo.supported = isSupport;
            oaidManager.notifyCallbacks(deviceInfo);
        } catch (Exception t) {
            Logger.error("onGetOAIDInfoComplete", t);
        }
    }

    @Override
    public void onIdError(boolean isSupport, int code, Exception e) {
        try {
            Logger.debug("callOAIDInterface call back interface onOAIDGetError is called e:" + e);
            Logger.debug("callOAIDInterface back cod is %d", code);
            if (oaidManager.errorMessages.containsKey(code)) {
                Logger.debug("callOAIDInterface back msg: %s", oaidManager.errorMessages.get(code));
            }
            IdInfo deviceInfo = oaidManager.getCachedInfo(idType);
            Logger.debug("info:" + deviceInfo);
            if (deviceInfo == null) {
                deviceInfo = new IdInfo();
                // An empty ID rather than a null IdInfo, so notifyCallbacks still caches and
                // persists it.
                deviceInfo.id = "";
            }
            // When a cached IdInfo was returned, this changes the shared cached instance itself.
            deviceInfo.supported = isSupport;
            oaidManager.notifyCallbacks(deviceInfo);
        } catch (Exception t) {
            Logger.error("onOAIDGetError", t);
        }
    }
}
