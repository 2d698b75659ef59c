/*
 * Resolves a device identifier through getIdWithFileLock, which reads the configured data type
 * under a file lock and either answers at once or queues the callback. The caller that finds no
 * call in flight starts one on the executor, which initialises the certificate, calls InitSdk and
 * waits on the latch. A MsaIdListener result, the timeout or a failure all end in notifyCallbacks,
 * which answers the queue and persists non-null results. A certificate error code instead diverts
 * waiters to the ErrorListener.
 */
package device.identifier.provider;

import android.content.Context;
import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;

import device.identifier.DeviceConfig;
import device.identifier.IdCallback;
import device.identifier.IdResult;
import e.f.a.a.util.ConfigFileWriter;
import e.f.a.a.util.FileLock;
import e.f.a.a.util.Logger;
import e.f.a.a.util.SafeRunnable;
import e.f.a.a.util.ThreadPools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Most state here is static and shared by every instance: deviceInfo, callbacks, sdkCalling,
 * errorHandled and latch. So one in-flight SDK call serves all instances, and after a certificate
 * error every instance hands its callers to its error listener. certInitialized and errorCode
 * belong to each instance.
 */
public final class MsaManager {
    /**
     * Shared in-memory result; notifyCallbacks only overwrites it with non-null results, and once
     * it is set the SDK branch answers from it without a new call.
     */
    static volatile IdResult deviceInfo;
    /**
     * True from when one caller claims the SDK call until notifyCallbacks runs; meanwhile later
     * callers queue in callbacks instead of starting another call.
     */
    private static volatile boolean sdkCalling;
    /**
     * Replaced by a fresh one-count latch before each InitSdk; the listener, handleError or the
     * failure path count it down so the waiting task skips its timeout notify.
     */
    static volatile CountDownLatch latch;
    private Context context;
    DeviceIdManager deviceManager;
    private DeviceConfig config;

    /**
     * Guards sdkCalling, the deviceInfo check and callback registration together with the notify
     * loop, so a caller cannot queue between that loop and its clear.
     */
    private static final byte[] lock = new byte[0];
    /**
     * Callbacks are held until they are answered, so one that only the SDK holds is not lost.
     */
    private static List<IdCallback> callbacks = new CopyOnWriteArrayList<IdCallback>();
    /**
     * Once true, later SDK calls on this instance skip the certificate asset; a failed init leaves
     * it false, so the next call retries.
     */
    private volatile boolean certInitialized = false;
    private int errorCode = 0;
    ErrorListener errorListener;
    /**
     * Set by handleError and not cleared anywhere here, so from then on tryCallbackOnError sends
     * each new waiter to the error listener.
     */
    private static volatile boolean errorHandled = false;
    static ExecutorService executor = ThreadPools.newExecutor();

    private static final Map<Integer, String> errorMessages;

    public interface ErrorListener {
        void onErrors(List<IdCallback> callbacks);
    }

    static volatile boolean libraryLoaded;

    static {
        libraryLoaded = false;

        errorMessages = new HashMap<Integer, String>();
        errorMessages.put(1008610, "调用成功，获取接口是同步的");
        errorMessages.put(1008614, "调用成功，获取接口是异步的");
        errorMessages.put(1008616, "证书未初始化或证书无效");
        errorMessages.put(1008611, "不支持的厂商");
        errorMessages.put(1008612, "不支持的设备");
        errorMessages.put(1008613, "加载配置文件出错");
        errorMessages.put(1008615, "sdk 调用出错");

        // Native library required by the MSA SDK
        try {
            System.loadLibrary("msaoaidsec");
            libraryLoaded = true;
            MdidSdkHelper.setGlobalTimeout(2500);
        } catch (Throwable e) {
            Logger.error("load msa so failed", e);
        }
    }

    public MsaManager(Context context, DeviceIdManager deviceManager, DeviceConfig config) {
        this.context = context;
        this.config = config;
        this.deviceManager = deviceManager;
    }

    /**
     * Memory comes first, then the stored id for type, which is wrapped and kept in deviceInfo; a
     * null or empty stored id yields null and leaves deviceInfo untouched.
     */
    final IdResult getDeviceInfo(IdType type) {
        if (deviceInfo != null) {
            return deviceInfo;
        }
        String cachedId = DeviceIdManager.getCachedId(context, type);
        if (TextUtils.isEmpty(cachedId)) {
            return null;
        }

        return deviceInfo = new IdResult(cachedId);
    }

    /**
     * Each line is re-appended with a newline, so non-empty text ends in one; a failure is logged
     * and rethrown as a new IOException without the cause.
     */
    private static String readAssetText(Context context, String name) throws IOException {
        try {
            InputStream stream = context.getAssets().open(name);
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream));
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    return stringBuilder.toString();
                }
                stringBuilder.append(line);
                stringBuilder.append('\n');
            }
        } catch (IOException e) {
            Logger.error("loadPemFromAssetFile failed", e);
            throw new IOException("loadPemFromAssetFile");
        }
    }

    // 1008616: certificate not initialized or invalid; pending callbacks go to the error listener
    private void handleError(int code) {
        // Only this code with a listener set acts; any other code leaves the queue to
        // MsaIdListener or the timeout.
        if (code == 1008616 && this.errorListener != null) {
            this.errorCode = code;
            // Counting down stops the waiting task from also running its timeout notify and config
            // write.
            latch.countDown();
            List<IdCallback> list = new ArrayList<IdCallback>();
            Logger.info("handleError callback.list.size is %d", callbacks.size());
            list.addAll(callbacks);
            callbacks.clear();
            errorHandled = true;
            this.errorListener.onErrors(list);
        }
    }

    /**
     * Answers every queued callback under lock, then persists outside it. Example: a timeout with
     * nothing stored answers all with null, keeps deviceInfo and writes nothing.
     */
    final void notifyCallbacks(IdResult idResult) {
        synchronized (lock) {
            if (idResult != null) {
                deviceInfo = idResult;
            }
            // Cleared even for a null result, so the next caller that finds no result can start a
            // fresh SDK call.
            sdkCalling = false;
            Logger.info("notify OAID callback.list.size is %d", callbacks.size());
            for (IdCallback callback : callbacks) {
                try {
                    callback.onResult(idResult);
                } catch (Throwable e) {
                    Logger.error("callDeviceIdCallBack", e);
                }
            }
            callbacks.clear();
        }
        if (idResult == null) {
            Logger.info("complete deviceInfo is null");
            return;
        }
        ConfigFileWriter.writeConfig(context, config.getStorageDir(), new DeviceInfoCallback(this, idResult));
    }

    public static boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    /**
     * Returns true once errorHandled is set and hands the callback to the listener on the
     * executor, so listener code does not run under the caller's lock; with no listener it returns
     * true without answering.
     */
    private boolean tryCallbackOnError(IdCallback idCallback) {
        final int code = errorCode;
        Logger.info("handleCallbackWithErrorHandler: " + errorHandled);
        if (errorHandled) {
            if (errorListener != null) {
                final List<IdCallback> callbackList = new ArrayList<IdCallback>();
                callbackList.add(idCallback);
                executor.submit(new SafeRunnable() {
                    @Override
                    public final void execute() {
                        errorListener.onErrors(callbackList);
                    }
                });
            }
            return true;
        }
        return false;
    }

    /**
     * The file lock covers only the config read and callback registration. The SDK call is
     * submitted and runs after the finally block releases the lock. After an exception here
     * idCallback gets null, with every waiter if this call had started the SDK call.
     */
    final void getIdWithFileLock(final Context appContext, IdCallback idCallback, final IdType type) {
        FileLock fileLock = null;
        boolean requested = false;
        try {
            fileLock = FileLock.open(appContext, "LD_SP_LOCK_FILE", config.getStorageDir());
            fileLock.lock();
            // The data type picks the path: 2 answers null, 3 tries the stored id first, and 1
            // goes straight to the SDK branch. Any other value, or 3 with nothing stored, reaches
            // that branch only when the stored id has expired.
            long dataType = DeviceIdManager.getTypeByDataType(context, type, 3L);
            Logger.info(type.toString() + " get id current config  type is %d", dataType);
            if (dataType == 2) {
                Logger.info(type.toString() + " get id  now is disable");
                idCallback.onResult(null);
                return;
            }
            if (dataType == 3) {
                Logger.info(type.toString() + " get id try use local info first");
                String cachedId = DeviceIdManager.getCachedId(context, type);
                if (!TextUtils.isEmpty(cachedId)) {
                    deviceInfo = new IdResult(cachedId);
                    idCallback.onResult(deviceInfo);
                    return;
                }
            }
            boolean isExpired = DeviceIdManager.isIdExpired(appContext, type);
            boolean cloudEnabled = dataType == 1;
            // Example: type 3, nothing stored and not expired: with a call in flight the caller
            // queues, otherwise it gets getDeviceInfo, which may be null.
            if (!cloudEnabled && !isExpired) {
                synchronized (lock) {
                    if (sdkCalling) {
                        if (tryCallbackOnError(idCallback)) {
                            return;
                        }
                        Logger.info("now is calling msa sdk get oaid");
                        callbacks.add(idCallback);
                        return;
                    }
                }
                Logger.info("cant not get oaid from api  try use local info");
                idCallback.onResult(getDeviceInfo(type));
                return;
            }
            Logger.info(type.toString() + " cloud config Meet the conditions to obtain ID");
            Logger.debug(type.toString() + " get id is  has permission true");
            synchronized (lock) {
                if (deviceInfo != null) {
                    Logger.info("getOAIDByMsaSDK  now deviceInfo is not null");
                    idCallback.onResult(deviceInfo);
                    return;
                } else {
                    if (tryCallbackOnError(idCallback)) {
                        return;
                    }
                    // Queued before the in-flight check, so the caller that starts the call is
                    // answered by notifyCallbacks like every other waiter.
                    callbacks.add(idCallback);
                    if (sdkCalling) {
                        Logger.info("getOAIDByMsaSDK  now is calling msa sdk interface to get id");
                        return;
                    }
                    sdkCalling = true;
                    // requested marks that this call set sdkCalling, so the catch below must run
                    // notifyCallbacks to reset it and release the queue.
                    requested = true;
                }
            }
            deviceManager.updateLastUseTime(type);
            executor.submit(new SafeRunnable() {
                @Override
                public final void execute() {
                    Logger.info(type.toString() + " try to get id from API");
                    try {
                        if (certInitialized) {
                            Logger.debug("msa sdk is init cert");
                        } else {
                            try {
                                certInitialized = MdidSdkHelper.InitCert(appContext, readAssetText(appContext, appContext.getPackageName() + ".cert.pem"));
                                Logger.info("isCertInit: " + certInitialized);
                            } catch (Throwable certError) {
                                Logger.error("loadMsaCert", certError);
                            }
                        }
                        // The listener counts down this static latch, so the latch must exist
                        // before InitSdk can call back.
                        latch = new CountDownLatch(1);
                        int resultCode = MdidSdkHelper.InitSdk(appContext, Logger.enabled, new MsaIdListener(MsaManager.this));
                        Logger.info("msa sdk back cod is %d", resultCode);
                        if (errorMessages.containsKey(resultCode)) {
                            Logger.info("msa sdk back msg: %s", errorMessages.get(resultCode));
                        }
                        handleError(resultCode);
                    } catch (Throwable sdkError) {
                        Logger.error("callMsaSdk", sdkError);
                        // Counting down lets the wait below return at once, so waiters get this
                        // one fallback notify and not a second one after the timeout.
                        latch.countDown();
                        notifyCallbacks(getDeviceInfo(type));
                    }
                    try {
                        // Waits at most 3 seconds; on timeout waiters get the memory or stored
                        // result and sdkCalling resets. A non-null listener result arriving later
                        // still replaces deviceInfo and answers anyone queued since.
                        if (!latch.await(3L, TimeUnit.SECONDS)) {
                            Logger.info("getOAID timeout");
                            notifyCallbacks(getDeviceInfo(type));
                        }
                    } catch (Exception e) {
                        Logger.error("await", e);
                    }
                }
            });
        } catch (Exception e) {
            Logger.error("getIdWithFileLock", e);
            // Here notifyCallbacks(null) answers idCallback with every queued waiter and resets
            // sdkCalling; otherwise only idCallback is answered.
            if (requested) {
                notifyCallbacks(null);
            } else {
                idCallback.onResult(null);
            }
        } finally {
            if (fileLock != null) {
                try {
                    fileLock.unlock();
                    fileLock.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
