/*
 * Records one event. After initialising the SDK, it drops the event when permission 16 is missing
 * for names not starting with '$', or when sampling rejects it. Otherwise it hands a built event
 * to EventSender and may trigger an immediate upload. A lazily created single-thread executor is
 * also offered through getExecutor, and failures inside the main block are logged and optionally
 * reported rather than thrown.
 */
package app.active;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import app.EventCallback;
import app.QdasSdk;
import app.SdkSettings;
import app.concurrent.ExecutorWrapper;
import app.event.EventSender;
import app.util.CommonUtil;
import app.util.EventBuilder;
import app.util.EventOrigin;
import app.util.PrefsUtil;
import app.util.SdkConstants;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * event上报逻辑处理
 */
public class EventReporter {

    private static final String TAG = "Event";

    private static volatile ExecutorService singleExecutor;

    /**
     * Double-checked locking on the volatile field creates the executor only once, even when
     * several threads call this method at the same time.
     */
    public static ExecutorService getExecutor(Context context) {
        if (null == singleExecutor) {
            synchronized (EventReporter.class) {
                if (null == singleExecutor) {
                    ExecutorWrapper.init(context);
                    singleExecutor = ExecutorWrapper.wrap(Executors.newSingleThreadExecutor());
                }
            }
        }
        return singleExecutor;
    }

    public static void reportEvent(Context context, String name, String label,
                                                    Map<String, Object> values, int duration, QdasSdk.DataUploadLevel dataUploadLevel, QdasSdk.SamplingPlan samplingPlan,
                                                    String anonymousId, EventCallback callback) {
        CommonUtil.logDebug(TAG, "onEvent:" + name + ",DataUploadLevel:" + dataUploadLevel.name());
        // ensureInit runs before the try block, so anything it throws reaches the caller.
        QdasSdk.ensureInit(context);

        Context appContext = SdkConstants.getAppContext(context);
        boolean fromService = false;
        boolean fromActivity = context instanceof Activity;
        boolean fromFragment = false;
        if (context instanceof Service) {
            fromService = true;
        }

        // 从 Activity & Service 不用解析堆栈
        StackTraceElement[] stackTraceElements = null;
        // The stack is captured only when the context is neither an Activity nor a Service; it is
        // used below to check whether QdasSdk.onEvent is on the call path.
        if (!fromActivity && !fromService) {
            stackTraceElements = Thread.currentThread().getStackTrace();
        }

        // The timestamp is taken before the checks, so the event keeps the moment of the call.
        long currentTime = System.currentTimeMillis();
        try {

            // 事件名以'$'开头，默认采集，其他事件判断是否开通'自定义事件'权限(16)
            if (!SdkConstants.getPermissions(appContext).isEnabled(16) && !name.startsWith("$")) {
                CommonUtil.logWarn(TAG, "Qdas SDK  没有开通'自定义事件'权限，如需开通，请联系数据中心", null);
                return;
            }

            boolean shouldReport = SdkConstants.shouldSample(appContext, samplingPlan.name());
            if (!shouldReport) {
                CommonUtil.logWarn(TAG, "Qdas SDK  '自定义事件'设置了'采样'，如有问题，请联系数据中心", null);
                return;
            }
            CommonUtil.logDebug(TAG, "SamplingPlan:" + samplingPlan.name() + ",shouldReport:" + shouldReport);

            // fromFragment is never set to true here, so the flag comes from fromService or the
            // stack check.
            EventOrigin.setFromApi(appContext, fromService || fromFragment || CommonUtil.isCalledFrom(stackTraceElements,
                    QdasSdk.class.getName(), "onEvent"));

            // The event is always sent at level L5; the caller's dataUploadLevel only decides the
            // immediate upload below.
            EventSender.send(appContext, EventBuilder.build(appContext, name, label, values, duration, anonymousId, callback, currentTime), true, QdasSdk.DataUploadLevel.L5);

            // 数据采集策略
            if (dataUploadLevel == QdasSdk.DataUploadLevel.L9 || (SdkSettings.isRealTimeUpload(appContext) && CommonUtil.isNetworkAvailable(appContext))) {
                PrefsUtil.saveUploadLevel(appContext,QdasSdk.DataUploadLevel.L9.name());
                CommonUtil.triggerUpload(appContext, true);
            }

        } catch (Throwable e) {
            // Reporting is itself guarded, so a failure while reporting the error is swallowed
            // rather than thrown from reportEvent.
            try {
                if (CommonUtil.isLogLevelEnabled(SdkConstants.getLogLevel(), SdkConstants.LOG_ERROR)) {
                    QdasSdk.reportError(appContext, CommonUtil.getStackTraceString(e), "dcsdk");
                }
                CommonUtil.logError(TAG, "", e);
            } catch (Throwable ex) {
            }
        }
    }
}
