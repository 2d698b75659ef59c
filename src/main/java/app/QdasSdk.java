/*
 * Static entry points for the app. ensureInit starts everything once and keeps the application
 * context, and every other call either runs it or relies on it having run. Events and page ends go
 * to EventReporter. Errors are built here with EventBuilder and appended through EventSender on
 * the SDK's executor. upload asks CommonUtil to post the store. Page start times live in
 * pageStarts and the account lives in EventBuilder, so both are shared by every caller and thread.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import app.active.AppActiveManager;
import app.active.EventReporter;
import app.event.EventSender;
import app.util.CommonUtil;
import app.util.EventBuilder;
import app.util.OaidProvider;
import app.util.SdkConstants;
import device.identifier.DeviceConfig;
import device.identifier.provider.IdProviderImpl;
import e.f.a.a.util.DeviceInfo;
import e.f.a.a.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK that apps call: events, pages, account, errors and uploads.
 */
public final class QdasSdk {

    private static final String TAG = "QdasSdk";

    public enum DataUploadLevel {
        L5, L9
    }

    public enum SamplingPlan {
        NONE
    }

    /**
     * The application context, kept by ensureInit.
     */
    static volatile Context appContext;

    /**
     * Start times in milliseconds, keyed by page name. A second onPageStart for the same name
     * replaces the first, and onPageEnd removes the entry.
     */
    private static final Map<String, Long> pageStarts = new ConcurrentHashMap<String, Long>();
    /**
     * Written by setAutoPageCollection from any thread and read by PageCollector in the lifecycle
     * callbacks, hence volatile.
     */
    private static volatile boolean autoPageCollection;

    private QdasSdk() {
    }

    /**
     * Runs once: keeps the application context, starts the device identifier SDK, asks it for the
     * OAID, and starts the activation log.
     */
    public static synchronized void ensureInit(Context context) {
        // Because this check runs under the class lock, initialisation happens once, and later
        // calls keep the first context whatever they pass.
        if (appContext != null) {
            return;
        }
        Context app = SdkConstants.getAppContext(context);
        // Set before the rest, so SdkSettings getters that read appContext see the manifest from
        // here on.
        appContext = app;
        DeviceConfig config = new DeviceConfig(CommonUtil.getAppKey(app), app.getPackageName(),
                DeviceInfo.getAndroidId(app), app.getFilesDir().getPath(), SdkSettings.isSafeMode(app));
        IdProviderImpl idProvider = new IdProviderImpl();
        idProvider.init(app, config);
        // Published before getOaid and AppActiveManager.init. CommonUtil's id getters return null
        // or fallbacks until this field is set.
        CommonUtil.idProvider = idProvider;
        // The OAID arrives later through the callback, and OaidProvider.getOaid returns null until
        // then.
        idProvider.getOaid(new OaidProvider());
        AppActiveManager.init(app);
        AppActiveManager.startUpload();
    }

    public static void onEvent(Context context, String name, String label, int duration,
                               DataUploadLevel level, SamplingPlan samplingPlan) {
        EventReporter.reportEvent(context, name, label, null, duration, level, samplingPlan, null, null);
    }

    public static void onEvent(Context context, String name, Map<String, Object> values) {
        EventReporter.reportEvent(context, name, "", values, 0, DataUploadLevel.L5, SamplingPlan.NONE, null, null);
    }

    /**
     * The SDK's own error, a record sent with the next upload.
     */
    public static void reportError(Context context, String error, String type) {
        // The type travels beside the error. ExecutorWrapper passes "dcsdk" for throwables that
        // escape the SDK's tasks.
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("error", error);
        values.put("type", type);
        sendError(context, values);
    }

    /**
     * The app's error, a record sent with the next upload.
     */
    public static void onError(Context context, String error, String stackTrace) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("error", error);
        values.put("stackTrace", stackTrace);
        sendError(context, values);
    }

    private static void sendError(Context context, Map<String, Object> values) {
        ensureInit(context);
        try {
            // async true keeps the file write off the caller's thread. A JSON failure while
            // building is logged, and that error is not stored.
            EventSender.send(appContext, EventBuilder.build(appContext, "$error", "", values, 0, null, null,
                    System.currentTimeMillis()), true, DataUploadLevel.L5);
        } catch (Exception e) {
            CommonUtil.logError(TAG, "sendError", e);
        }
    }

    public static void onPageStart(Context context, String page) {
        ensureInit(context);
        pageStarts.put(page, System.currentTimeMillis());
    }

    /**
     * Records the page with the time since its onPageStart.
     */
    public static void onPageEnd(Context context, String page) {
        // remove pairs one start with one end, so a second onPageEnd for the same page lands in
        // the warning. No ensureInit is needed here, since a stored start means onPageStart
        // already ran it.
        Long start = pageStarts.remove(page);
        if (start == null) {
            CommonUtil.logWarn(TAG, "onPageEnd without onPageStart: " + page, null);
            return;
        }
        // The elapsed milliseconds are cast to int. A start at 10,000 and an end at 12,500 give
        // 2500.
        EventReporter.reportEvent(context, "$page", page, null, (int) (System.currentTimeMillis() - start),
                DataUploadLevel.L5, SamplingPlan.NONE, null, null);
    }

    /**
     * While on, each Activity registered through registerActivityLifecycle is recorded as a page
     * from its resume to its pause.
     */
    public static void setAutoPageCollection(Context context, boolean auto) {
        ensureInit(context);
        autoPageCollection = auto;
    }

    /**
     * Each call adds another collector. With two collectors, one pause records the page, and the
     * other finds no start and only warns.
     */
    public static void registerActivityLifecycle(Application application) {
        ensureInit(application);
        application.registerActivityLifecycleCallbacks(new PageCollector());
    }

    public static void onAccountLogin(String uid) {
        // Only records built after this carry the uid; records already built keep what they had.
        EventBuilder.setAccount(uid, null);
    }

    public static void onAccountLoginWithProvider(String uid, String provider) {
        EventBuilder.setAccount(uid, provider);
    }

    public static void onAccountLogout() {
        EventBuilder.setAccount(null, null);
    }

    /**
     * Sends the stored records now.
     */
    public static void upload(Context context) {
        ensureInit(context);
        CommonUtil.triggerUpload(appContext, true);
    }

    public static void setLogEnable(Boolean enabled) {
        // Enabled sets both the debug and error bits, so logDebug prints. Disabled leaves only
        // LOG_ERROR, which silences logDebug, while logWarn and logError print regardless.
        SdkConstants.setLogLevel(enabled ? SdkConstants.LOG_DEBUG | SdkConstants.LOG_ERROR : SdkConstants.LOG_ERROR);
        Logger.enabled = enabled;
    }

    private static final class PageCollector implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityResumed(Activity activity) {
            if (autoPageCollection) {
                // The class name is the page key, so two open instances of one Activity class
                // share one start time.
                onPageStart(activity, activity.getClass().getName());
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (autoPageCollection) {
                onPageEnd(activity, activity.getClass().getName());
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
