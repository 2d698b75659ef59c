/*
 * Coordinates OAID requests across all OaidManager instances: the cached IdInfo, the requesting
 * flag and the waiter list are static, and LOCK guards them. getId answers from the memory cache;
 * otherwise getIdWithFileLock takes a file lock, reads the configured mode, and either answers at
 * once from config or storage or queues the callback and starts a single background request.
 * Results come back through notifyCallbacks, which caches a non-null result, clears the flag,
 * answers and empties the queue, and then has ConfigFileWriter persist the result through
 * OaidReporter.
 */
package device.identifier.provider;

import android.content.Context;
import android.text.TextUtils;

import device.identifier.DeviceConfig;
import device.identifier.IdCallback;
import device.identifier.IdInfo;
import e.f.a.a.i.b;
import e.f.a.a.util.ConfigFileWriter;
import e.f.a.a.util.FileLock;
import e.f.a.a.util.Logger;
import e.f.a.a.util.SafeRunnable;
import e.f.a.a.util.ThreadPools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * 用于管理缓存OAID信息，和回调逻辑
 */
public final class OaidManager {
    /**
     * oaid的缓存
     */
    private static volatile  IdInfo deviceInfoCache;
    /**
     * 锁对象
     */
    private static final byte[] LOCK = new byte[0];
    /**
     * 是否正在请求oaid
     */
    private static volatile boolean isRequesting;
    /**
     * oaid的回调list
     */
    private static List<IdCallback> pendingCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Static and shared by every instance; it runs the background request task.
     */
    private static ExecutorService executor = ThreadPools.newExecutor();

    /**
     * 错误code对应的错误msg
     */
    final Map<Integer, String> errorMessages = new HashMap<>();
    private DeviceConfig config;

    private Context context;

    DeviceIdManager deviceManager;

    {
        // Messages are registered only when the SDK class can be loaded; this instance initializer
        // runs for each new OaidManager before the constructor body.
        if (isLdoaidSdkPresent()) {
            errorMessages.put(101, "请求错误");
            errorMessages.put(102, "不支持的厂商");
            errorMessages.put(103, "不支持的设备");
            errorMessages.put(104, "请求超时");
            b.setDebug(Logger.enabled);
        }
    }

    /**
     * Constructor
     */
    public OaidManager(Context context, DeviceIdManager deviceManager,DeviceConfig config) {
        this.context = context;
        this.config = config;
        this.deviceManager = deviceManager;

    }

    /**
     * 获取oaid。
     * @param context 上下文
     * @param callback 回调
     * @param idType 标识
     */
    public final  void getId(Context context, IdCallback callback, IdType idType) {
        // A cached result is returned without taking the file lock. callback must be non-null
        // because it is called without a check.
        if (deviceInfoCache != null) {
            Logger.debug(" user memory cache oaid_ld");
            callback.onResult(deviceInfoCache);
            return;
        }
        getIdWithFileLock(context, callback, idType);
    }

    /**
     * 获取本地缓存的oaid
     * @return oaidinfo
     */
    final IdInfo getCachedInfo(IdType idType) {
        // Lookup order is the memory cache, then the persisted value from getCachedId; a non-empty
        // persisted value is promoted into the memory cache so later calls skip storage.
        if (deviceInfoCache != null) {
            return deviceInfoCache;
        }
        final String id = DeviceIdManager.getCachedId(context, idType);
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        deviceInfoCache = new IdInfo(id);
        return deviceInfoCache;
    }

    /**
     * 回调oaid给调用方
     * @param deviceInfo  oaid
     */
    final void notifyCallbacks(final IdInfo deviceInfo) {

        synchronized (LOCK) {
            if (deviceInfo != null) {
                // A null result never clears an existing cache, but it still releases every
                // waiter.
                deviceInfoCache = deviceInfo;
            }
            isRequesting = false;
            Logger.debug("notify OAIDLD callback.list.size is %d", pendingCallbacks.size());
            // A callback that throws is logged and does not stop the rest.
            for (IdCallback callback : pendingCallbacks) {
                try {
                    callback.onResult(deviceInfo);
                } catch (Throwable t) {
                    Logger.error("callOAIDCallBack", t);
                }
            }
            // Cleared while LOCK is still held, and callbacks are only added under LOCK, so none
            // can slip in between the loop and the clear and then be dropped.
            pendingCallbacks.clear();
        }

        if (deviceInfo == null) {
            Logger.debug("complete deviceInfo is null");
            return;
        }
        // Persisting runs outside LOCK; OaidReporter stores the result once the writer calls
        // onWrite.
        ConfigFileWriter.writeConfig(context, config.getStorageDir(), new OaidReporter(this, deviceInfo));
    }

    private static boolean isLdoaidSdkPresent() {
        try {
            // Class.forName throws instead of returning null when the class is missing, so the
            // catch is what yields false.
            return Class.forName("e.f.a.a.i.b") != null;
        } catch (Throwable t) {
            Logger.error("App/SDK 没有集成LDOAID SDK。请集成对应版本的LDOAID SDK", t);
        }
        return false;
    }

    /**
     * 加文件锁，根据配置获取id
     *
     * @param context 上下文
     */
    private void getIdWithFileLock(final Context context, final IdCallback callback, final IdType idType) {
        FileLock localLock = null;
        boolean requested = false;
        try {
            // The lock is released in finally on every exit, including the early returns, while
            // the request itself runs later on the executor.
            localLock = FileLock.open(context, "LD_SP_LOCK_FILE",  config.getStorageDir());
            localLock.lock();

            // Type 1 always allows a request, 2 answers null, and 3 returns the stored ID when one
            // exists and otherwise continues like any other type.
            long type = DeviceIdManager.getTypeByDataType(this.context, IdType.OAID_LD, 3);
            Logger.debug(idType.toString()+" get id current config  type is %d", type);
            if (type == 2) {//禁用
                Logger.debug(idType.toString()+" get id  now is disable");
                callback.onResult(null);
                return;
            } else if (type == 3) {//先使用本地，本地没有在请求
                Logger.debug(idType.toString()+" get id try use local info first");
                String cachedId = DeviceIdManager.getCachedId(this.context, idType);
                if (!TextUtils.isEmpty(cachedId)) {
                    deviceInfoCache = new IdInfo(cachedId);
                    callback.onResult(deviceInfoCache);
                    return;
                }
            }
            // For example, type 3 with nothing stored and an unexpired ID gives both flags false,
            // so the caller joins a running request or gets getCachedInfo, which here returns the
            // memory cache or null.
            boolean isExpired = DeviceIdManager.isIdExpired(context, IdType.OAID_LD);
            boolean cloudEnabled = type == 1;
            Logger.debug("isCanGetAPI " + isExpired + " ,isNotLimit: " + cloudEnabled + " ,type: " + type);
            if (cloudEnabled || isExpired) {
                Logger.debug(idType.toString()+" cloud config Meet the conditions to obtain ID");
            } else {//不符合获取条件，使用本地
                synchronized (LOCK) {
                    // The flag is read under LOCK, so a callback queued here is answered by the
                    // running request's notifyCallbacks.
                    if (isRequesting) {
                        Logger.debug("now is calling interface get oaid");
                        pendingCallbacks.add(callback);
                        return;
                    }
                }
                Logger.debug("cant not get oaid from api  try use local info");
                callback.onResult(getCachedInfo(idType));
                return;
            }
            Logger.warn(idType.toString()+" get id is  has permission " + true);
            synchronized (LOCK) {
                // Rechecked under LOCK because another thread's notifyCallbacks may have filled
                // the cache after getId's unlocked check.
                if (deviceInfoCache != null) {
                    Logger.debug("getOAIDByLD  now deviceInfo is not null");
                    callback.onResult(deviceInfoCache);
                    return;
                }

                // 保存调用方的回调
                pendingCallbacks.add(callback);

                if (isRequesting) {
                    Logger.debug("getOAIDByLD  now is calling interface to get id");
                    return;
                }
                // Only one caller gets this far per request; later callers return above after
                // queueing, and the flag stays set until notifyCallbacks clears it.
                isRequesting = true;
                requested = true;
            }
            // The last-use time is updated only by the call that starts a request.
            deviceManager.updateLastUseTime(idType);
            executor.submit(new SafeRunnable() {
                @Override
                public void execute() {
                    Logger.debug(idType.toString()+" try to get id from API");
                    if(!isLdoaidSdkPresent()){
                        // Without the SDK class, waiters get the cached IdInfo or one with an
                        // empty ID, marked unsupported, and notifyCallbacks caches and persists
                        // it.
                        IdInfo deviceInfo = getCachedInfo(idType);
                        if (deviceInfo == null) {
                            deviceInfo = new IdInfo();
                            deviceInfo.id = "";
                        }
                        deviceInfo.supported = false;
                        notifyCallbacks(deviceInfo);
                        return;
                    }
                    // The outcome arrives through OaidCallback, whose handlers pass it on to
                    // notifyCallbacks.
                    b.requestOaid(context, new OaidCallback(OaidManager.this,idType));
                }
            });


        } catch (final Exception t) {
            // Exceptions are logged and not rethrown. The caller gets null, with every waiter if
            // this call had started the request.
            Logger.error("getIdWithFileLock", t);
            if (requested) {
                notifyCallbacks(null);
            } else {
                callback.onResult(null);
            }
        } finally {
            if (localLock != null) {
                try {
                    // Unlock and close failures are ignored so that cleanup cannot throw out of
                    // this method.
                    localLock.unlock();
                    localLock.close();
                } catch (Exception ignored) {
                }
            }
        }

    }

}
