/*
 * Serves device IDs through a DeviceIdManager, a CloudConfigUpdater and an ActionDispatcher, all
 * created in init, which must run before any other method because each one reads config or
 * deviceManager. Android ID, serial number and IMEI first return null when config or the OS level
 * rules the ID out. Those three and LDID then return the static cache field in DeviceIdManager if
 * it is non-empty, and otherwise fetch the value and store it into that field. Any throwable in
 * these getters is logged and rethrown as a RuntimeException that carries only the method's name.
 * getOaid answers through its callback, with its checks on the caller's thread and the lookup on a
 * shared executor, while onAction refreshes cloud config or resets config when the dispatcher
 * reports an action.
 */
package device.identifier.provider;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import device.identifier.DeviceConfig;
import device.identifier.IdCallback;
import e.f.a.a.util.AppConfig;
import e.f.a.a.util.Logger;
import e.f.a.a.util.ThreadPools;

import java.util.concurrent.ExecutorService;

public final class IdProviderImpl implements ActionDispatcher.StateListener, IdProvider {

    private DeviceConfig config;
    private Context context;

    private ActionDispatcher actionDispatcher;

    private DeviceIdManager deviceManager;

    private CloudConfigUpdater cloudConfigUpdater;

    /**
     * Static, so every instance shares this one pool for OAID lookups.
     */
    private static ExecutorService executor = ThreadPools.newExecutor();

    /**
     * 获取LDId
     */
    @Override
    public String getLdId() {
        try {
            // Null and empty both count as a miss, so an empty result from fetchLdId is stored but
            // fetched again on the next call.
            if (!TextUtils.isEmpty(DeviceIdManager.ldIdCache)) {
                Logger.debug(" user memory cache LDId");
                return DeviceIdManager.ldIdCache;
            }
            // The assignment stores the fetched value in DeviceIdManager's static field and
            // returns it in one step, so the cache is shared by every IdProviderImpl instance.
            return DeviceIdManager.ldIdCache = deviceManager.fetchLdId(deviceManager.context, IdType.LDID);
        } catch (Throwable t) {
            Logger.error("getLDId", t);
            throw new RuntimeException("getLDId");//为了三方崩溃拦截可以拦截到
        }
    }

    @Override
    public void init(Context context, DeviceConfig config) {
        this.context = context;
        this.config = config;
        //添加了包名
        AppConfig.spName = context.getPackageName()+AppConfig.spNameSuffix;
        this.deviceManager = new DeviceIdManager(this.context, this.config);
        this.cloudConfigUpdater = new CloudConfigUpdater(context,config);
        this.actionDispatcher = new ActionDispatcher();
        // The listener is added before register, so it is already in the list once the dispatcher
        // is registered with the context.
        actionDispatcher.listeners.add(this);
        actionDispatcher.register(this.context);
        cloudConfigUpdater.updateCloudConfig();
    }

    @Override
    public String getAndroidId() {
        try {
            // The permanent disable is checked before safe mode; in safe mode Android ID is still
            // served if config allows it explicitly. A null return here is never written to the
            // cache.
            if (config.isAndroidIdDisabled()) {
                Logger.warn("has set androidId is disable always");
                return null;
            }
            if (config.isSafeMode() && !config.isAndroidIdAllowedInSafeMode()) {
                Logger.warn("getAndroidId is disable in safe mode");
                return null;
            }
            if (!TextUtils.isEmpty(DeviceIdManager.androidIdCache)) {
                Logger.debug(" user memory cache androidID");
                return DeviceIdManager.androidIdCache;
            }
            // Whatever fetchId returns, including null, is written to the cache, and by the
            // emptiness check above a null or empty value is fetched again next time.
            return DeviceIdManager.androidIdCache = deviceManager.fetchId(deviceManager.context, IdType.ANDROID_ID, 3L);
        } catch (Throwable t) {
            Logger.error("getAndroidId", t);
            throw new RuntimeException("getAndroidId");
        }
    }



    @Override
    public String getSerialNumber() {
        try {
            // Serial number and IMEI have no per-ID allowance, so safe mode alone makes them
            // return null.
            if (config.isSafeMode()) {
                Logger.warn("getSerial now is safe mode");
                return null;
            }
            // API level 29 is Android 10; from there null is returned without reading or writing
            // the cache.
            if (Build.VERSION.SDK_INT >= 29) {
                Logger.warn("current os version is not support serNo");
                return null;
            }
            if (!TextUtils.isEmpty(DeviceIdManager.serialCache)) {
                Logger.debug(" user memory cache serNo");
                return DeviceIdManager.serialCache;
            }
            return DeviceIdManager.serialCache = deviceManager.fetchId(deviceManager.context, IdType.SERIAL_NO, 2L);
        } catch (Throwable t) {
            Logger.error("getSerial", t);
            throw new RuntimeException("getSerial");
        }
    }

    @Override
    public String getImei() {
        try {
            if (config.isSafeMode()) {
                Logger.warn("getDeviceId now is safe mode");
                return null;
            }
            if (Build.VERSION.SDK_INT >= 29) {
                Logger.warn("current os version is not support imei");
                return null;
            }
            if (!TextUtils.isEmpty(DeviceIdManager.imeiCache)) {
                Logger.debug(" user memory cache imei/meid");
                return DeviceIdManager.imeiCache;
            }
            return DeviceIdManager.imeiCache = deviceManager.fetchId(deviceManager.context, IdType.IMEI, 2L);
        } catch (Throwable t) {
            Logger.error("getDeviceId", t);
            throw new RuntimeException("getDeviceId");
        }
    }


    @Override
    public void onAction(int type) {
        try {
            Logger.debug("onActive:type %d ", type);
            // Types 1 and 2 both refresh cloud config, 3 resets config, and any other type is only
            // logged.
            if (type == 1 || type == 2) {
                cloudConfigUpdater.updateCloudConfig();

            }else if (type == 3){
                config.reset();
            }
        } catch (Throwable t) {
            // Unlike the getters, errors are swallowed here, so a failing action does not
            // propagate back into the dispatcher.
            Logger.error("onActive", t);
        }
    }

    @Override
    public void getOaid(final IdCallback callback) {
        try {
            // A null callback ends the call without doing any work, since no result could be
            // delivered.
            if (callback == null) {
                Logger.warn("getOAID callback is null ");
                return;
            }
            // The disabled and safe-mode refusals answer null synchronously on the caller's
            // thread; all other paths answer from the executor.
            if (config.isOaidDisabled()) {
                Logger.warn("has set oaid is disable");
                callback.onResult(null);
                return;
            }
            if (config.isSafeMode()) {
                if(!config.isOaidAllowedInSafeMode()) {
                    Logger.warn("getOAID is disable in safe mode");
                    callback.onResult(null);
                    return;
                }
            }
            // On the executor, obtain type 2 goes straight to getOaidFromLd. Otherwise MSA must be
            // enabled in config; if the fetcher exists and the library check passes, the answer is
            // MsaManager.deviceInfo when set, else the fetcher's file-locked lookup. A missing
            // fetcher or failed library check falls back to getOaidFromLd.
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    long obtainType = DeviceIdManager.getOaidObtainType(deviceManager.context);
                    Logger.debug("getOaidObtainType type: " + obtainType);
                    if (obtainType == 2L) {
                        deviceManager.getOaidFromLd(callback);
                        return;
                    }
                    if (!deviceManager.config.isMsaEnabled()) {
                        Logger.warn("getOAID msa sdk is disable ");
                        callback.onResult(null);
                        return;
                    }
                    if (deviceManager.oaidFetcher != null && MsaManager.isLibraryLoaded()) {
                        try {
                            // A fresh IdListCallback bound to deviceManager replaces the error
                            // listener on each request, before any of the early returns below.
                            deviceManager.oaidFetcher.errorListener = new IdListCallback(deviceManager);
                            if (!MsaManager.libraryLoaded) {
                                callback.onResult(null);
                                Logger.debug("load msa so failed");
                                return;
                            }
                            if (MsaManager.deviceInfo != null) {
                                Logger.debug(" user memory cache oaid");
                                callback.onResult(MsaManager.deviceInfo);
                                return;
                            }
                            deviceManager.oaidFetcher.getIdWithFileLock(deviceManager.context, callback, IdType.OAID);
                            return;
                        } catch (Throwable t) {
                            Logger.error("DeviceManager.getOAID occur  exception", t);
                            // The MSA path still answers null on an exception, so its caller is
                            // not left waiting.
                            callback.onResult(null);
                            return;
                        }
                    }
                    Logger.debug("getOAIDFromLDInner");
                    deviceManager.getOaidFromLd(callback);
                }
            });

        } catch (Throwable t) {
            // Only failures while submitting the task are caught here, and the callback gets
            // nothing on this path.
            Logger.error("getOAID", t);
        }
    }
}
