/*
 * Periodically downloads a remote configuration and stores two parts of it. updateCloudConfig
 * queues a task on an executor shared by all instances; the task checks shouldUpdate, opens a lock
 * file so concurrent updates back off, sends a request with the app key, an hour count, app id and
 * device id, and parses a JSON response. The "ld" object and the "config" object are then handed
 * to ConfigFileWriter with callbacks whose onWrite stores them under KEY_C_U_RESULT and
 * KEY_C_U_RESULT_CONFIG, the first also recording the update time that shouldUpdate compares
 * against.
 */
package device.identifier.provider;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import device.identifier.DeviceConfig;
import e.f.a.a.util.ConfigFileWriter;
import e.f.a.a.util.FileLock;
import e.f.a.a.util.HttpRequest;
import e.f.a.a.util.Logger;
import e.f.a.a.util.PreferenceStore;
import e.f.a.a.util.SafeRunnable;
import e.f.a.a.util.ThreadPools;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * Load cloud control configuration
 */
public final class CloudConfigUpdater {

    /**
     * Supplies the safe-mode flag, storage directory, app key and ids used by the request.
     */
    private DeviceConfig config;
    /**
     * Static, so updates from every instance queue on the same executor.
     */
    private static ExecutorService executor = ThreadPools.newExecutor();
    // application sandbox environment
    Context context;

    /**
     * The context is package-visible because the save callbacks read it after the download.
     */
    public CloudConfigUpdater(Context context, DeviceConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Whether you need to update cloud control
     *
     * @return true:YES; false:NO
     */
    private boolean shouldUpdate() {
        try {
            // Safe mode blocks any update, regardless of the stored interval.
            if (config.isSafeMode()) {
                Logger.warn("update cloud now is safeMode");
                return false;
            }
            // Update cloud controls every 24 hours by default
            long cloudUpdateInterval = 24L * 3600000L;
            String cloudJsonStr = PreferenceStore.getString(context, "KEY_C_U_RESULT");
            if (!TextUtils.isEmpty(cloudJsonStr)) {
                final JSONObject cloudJsonObj = new JSONObject(cloudJsonStr);
                if (cloudJsonObj.has("cui")) {
                    // cui is in hours; e.g. cui 12 gives 12 × 3,600,000 = 43,200,000 ms. The int
                    // is multiplied by a long, so the product does not overflow. A cui of 0 makes
                    // every later call update.
                    cloudUpdateInterval = cloudJsonObj.optInt("cui") * 3600000L;
                }
            }


            // Calculate whether you need to update cloud control
            long lastCloudUpdateTime = PreferenceStore.getLong(context, "KEY_C_U_L_TIME");
            // The stored time is written only when the cloud config is saved, so a failed or
            // rejected download leaves it unchanged and the next call tries again at once. Any
            // exception, such as malformed stored JSON, ends in false.
            if ((System.currentTimeMillis()
                    - lastCloudUpdateTime) > cloudUpdateInterval) {
                return true;
            }
        } catch (Exception e) {
            Logger.error("shouldUpdate", e);
        }
        return false;
    }

    /**
     * Update cloud control configuration
     */
    public final void updateCloudConfig() {
        executor.submit(new SafeRunnable() {
                            @Override
                            protected final void execute() {
                                // The interval check runs on the executor thread, not the
                                // caller's.
                                if (!shouldUpdate()) {
                                    Logger.info("Cloud control updates are not intermittent");
                                } else {
                                    FileLock lock = null;
                                    JSONObject ldConfigJsonObj = null;
                                    JSONObject idConfigJsonObj = null;
                                    try {
                                        // The lock file sits in the configured storage directory;
                                        // the finally block below closes it on every return path.
                                        lock = FileLock.open(context,
                                                "LD_SP_LOCK_FILE_UPLOAD",
                                                config.getStorageDir());
                                        // A busy lock means an update is already running, so this
                                        // task gives up rather than waiting.
                                        if (!lock.isIdle()) {
                                            Logger.info("now is  exec cloud update ");
                                            return;
                                        }
                                        // Cloud control request address
                                        String url = new String(Base64.decode("aHR0cHM6Ly9zZGsucy4zNjAuY24vc3UvdW5pdGUucGhw", Base64.NO_WRAP));
                                        final HttpRequest.RequestBuilder builder = new HttpRequest.RequestBuilder();
                                        // The Key to differentiate different applications
                                        builder.addParam("k", config.getAppKey());

                                        // time
                                        builder.addParam("d", System.currentTimeMillis() / (3600 * 1000));

                                        // appId
                                        builder.appId = config.getAppId();
                                        builder.deviceId = config.getDeviceId();

                                        // execute request
                                        final String result = builder.url(url).execute();

                                        if (TextUtils.isEmpty(result)) {
                                            Logger.warn("updateConfigOnce result is null " + result);
                                            return;
                                        }

                                        // Only a body that starts with { and ends with } is
                                        // parsed; anything else is logged and dropped.
                                        if (result.startsWith("{") && result.endsWith("}")) {
                                            final JSONObject response = new JSONObject(result);
                                            if (!response.has("c")) {
                                                Logger.warn(" cloud data not has key c ");
                                                return;
                                            }
                                            // getJSONObject throws if c is not an object; the
                                            // exception is caught below and nothing is saved.
                                            JSONObject c = response.getJSONObject("c");
                                            if (!c.has("ld")) {
                                                Logger.warn(" cloud data not has key ld ");
                                                return;
                                            }
                                            ldConfigJsonObj = c.getJSONObject("ld");
                                            // If "config" is missing this throws after ld has been
                                            // set, so the ld part is still saved below while the
                                            // config part is skipped.
                                            idConfigJsonObj = c.getJSONObject("config");
                                        } else {
                                            Logger.warn("updateConfigOnce result is not  json ");
                                            return;
                                        }
                                    } catch (Exception e) {
                                        Logger.error("updateConfigOnce", e);
                                    } finally {
                                        if (lock != null) {
                                            try {
                                                lock.unlock();
                                                lock.close();
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }

                                    // The lock is already released here, so file writing happens
                                    // outside it.
                                    if (ldConfigJsonObj == null) {
                                        Logger.warn("cloud config is null");
                                        return;
                                    }

                                    String json = ldConfigJsonObj.toString();
                                    Logger.info("save cloud config to file");
                                    // Saving through SaveCloudConfigCallback also sets
                                    // KEY_C_U_L_TIME, which restarts the interval measured by
                                    // shouldUpdate.
                                    ConfigFileWriter
                                            .writeConfig(context, config.getStorageDir(), new SaveCloudConfigCallback(CloudConfigUpdater.this, json));

                                    if (idConfigJsonObj == null) {
                                        Logger.warn("cloud ldConfigJsonObj is null");
                                        return;
                                    }

                                    String idConfigJsonStr = idConfigJsonObj.toString();
                                    Logger.info("save oaid config to file");
                                    // Its callback stores the JSON read by
                                    // DeviceIdManager.getOaidObtainType.
                                    ConfigFileWriter
                                            .writeConfig(context, config.getStorageDir(), new SaveOaidConfigCallback(CloudConfigUpdater.this, idConfigJsonStr));
                                }
                            }
                        }
        );
    }
}
