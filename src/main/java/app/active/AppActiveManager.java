/*
 * Sends an app activation log and day-based retention logs. init picks an activation source by the
 * configured active type, and when that source calls back, queues ActiveUploadTask on a lazily
 * built executor; startUpload asks the source to activate. The static context and advService must
 * be set by init before the other methods are used. Activation logs are built from device and app
 * fields, then encrypted, Base64-encoded, CRC-checked and posted. Success timestamps kept in
 * preferences stop repeat uploads, and retention logs go out on fixed day offsets counted from the
 * first recorded call.
 */
package app.active;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.BaseTask;
import app.QdasSdk;
import app.SdkSettings;
import app.concurrent.ExecutorWrapper;
import app.util.CommonUtil;
import app.util.Md5Util;
import app.util.OaidProvider;
import app.util.PrefsUtil;
import app.util.SdkConstants;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用激活与留存日志上报
 */
public class AppActiveManager {

    static final String TAG = "AppActiveManager";
    /**
     * These preference values are millisecond timestamps, and a value above 0 marks the step as
     * done. KEY_UPLOAD_RETAIN_TIME is used alone for day 1 and with the day appended otherwise,
     * e.g. KEY_UPLOAD_RETAIN_TIME6 for day 6.
     */
    private static final String KEY_FIRST_CALL_TIME = "KEY_FIRST_CALL_TIME";
    private static final String KEY_UPLOAD_SUCCESS_TIME = "KEY_UPLOAD_SUCCESS_TIME";
    private static final String KEY_UPLOAD_HAS_IMEI_SUCCESS_TIME = "KEY_UPLOAD_HAS_IMEI_SUCCESS_TIME";
    private static final String KEY_UPLOAD_RETAIN_TIME = "KEY_UPLOAD_RETAIN_TIME";
    private static final String CHARSET = "UTF-8";
    private static final String HTTP_METHOD_POST = "POST";
    private static final String CIPHER = "AES";

    /**
     * Created once by getExecutor and shared by the init callback and startUpload.
     */
    private static volatile ExecutorService executor;

    // 首次调用后第几天上报留存事件
    final static List<Long> retainDays = new ArrayList<Long>();
    static {
        // checkRetainPeriod only reports a day offset found in this list; any other day yields no
        // retention upload.
        retainDays.add(1L);
        retainDays.add(2L);
        retainDays.add(6L);
        retainDays.add(13L);
    }


    /**
     * Gathers the activation fields into one JSON object, and tryTimes is sent as ttimes, the
     * number of one-second waits that preceded the upload. OAID and the IMEI hash are added only
     * when non-empty, while the other identifiers are put as returned.
     */
    private static JSONObject buildParams(int tryTimes) throws JSONException {
        JSONObject appActiveParams = new JSONObject();
        String channel = CommonUtil.getChannel(context);
        // A null or empty channel falls back to DEFAULT_CHANNEL.
        if (TextUtils.isEmpty(channel)) {
            channel = "DEFAULT_CHANNEL";
        }

        appActiveParams.put("channel", channel);
        // OAID
        String oaid = OaidProvider.getOaid();
        if (!TextUtils.isEmpty(oaid)) {
            appActiveParams.put("oaid", oaid);
            appActiveParams.put("oaid_md5", Md5Util.md5(oaid));
        }

        // APPKEY
        appActiveParams.put("appkey", CommonUtil.getAppKey(context));

        // The IMEI itself is never put in the object, only its MD5 hash.
        String imei = CommonUtil.getImei();
        if (!TextUtils.isEmpty(imei)) {
            appActiveParams.put("imei_md5", Md5Util.md5(imei));
        }

        // AID
        String aid = CommonUtil.getAndroidId();
        appActiveParams.put("androidid", aid);
        // LDID
        appActiveParams.put("ldid", CommonUtil.getLdid());
        // 应用版本号
        String versionName = CommonUtil.getVersionName(context);
        appActiveParams.put("versionName", versionName);
        // 系统相关
        appActiveParams.put("fingerprint", Build.FINGERPRINT);
        appActiveParams.put("brand", Build.BRAND);
        appActiveParams.put("model", Build.MODEL);
        // 制造商
        appActiveParams.put("mf", Build.MANUFACTURER);
        appActiveParams.put("osVersion", CommonUtil.getOsVersion());
        appActiveParams.put("ttimes", tryTimes);
        appActiveParams.put("lang", Locale.getDefault().getLanguage());
        // The screen entry is skipped when no window service is returned; otherwise it reads width
        // x height, e.g. "1080x2340".
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            appActiveParams.put("screen", dm.widthPixels + "x" + dm.heightPixels);
        }
        appActiveParams.put("pkg", context.getPackageName());
        // Falls back to the current time when no first-call time is stored; ActiveUploadTask
        // normally writes it before any upload.
        long firstCallTime = PrefsUtil.getLong(context, KEY_FIRST_CALL_TIME, System.currentTimeMillis());
        appActiveParams.put("atime", firstCallTime);
        long itime = 0;
        long utime = 0;
        // If the package lookup fails, the error is logged and itime and utime are sent as 0.
        try {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            itime = packageInfo.firstInstallTime;
            utime = packageInfo.lastUpdateTime;
        } catch (Throwable e){
            CommonUtil.logError(TAG, "app time", e);
        }
        appActiveParams.put("itime", itime);
        appActiveParams.put("utime", utime);
        appActiveParams.put("os", "android");
        appActiveParams.put("m2", CommonUtil.getM2(context));

        return appActiveParams;
    }

    /**
     * Both are set by init, and startUpload returns early while either is null.
     */
    static Context context;
    static AdvActiveService advService;

    /**
     * Posts one activation log of type "a" to serverUrl. The success timestamps are stored only
     * after postLog returns, because postLog throws on a non-200 status or any I/O failure.
     * KEY_UPLOAD_SUCCESS_TIME closes canUpload. KEY_UPLOAD_HAS_IMEI_SUCCESS_TIME, written only
     * when an IMEI hash was sent, closes checkPeriodWithImei.
     */
    static void uploadLog(int tryTimes, String serverUrl) throws UnsupportedEncodingException, JSONException {
        JSONObject appActiveParams = buildParams(tryTimes);

        // optString with a null fallback gives null when imei_md5 was never added, so hasImei is
        // false then.
        boolean hasImei = !TextUtils.isEmpty(appActiveParams.optString("imei_md5", null));
        postLog(buildLog(appActiveParams.toString(), "a"), serverUrl);
        if (hasImei) {
            PrefsUtil.putLong(context, KEY_UPLOAD_HAS_IMEI_SUCCESS_TIME, System.currentTimeMillis());
        }
        PrefsUtil.putLong(context, KEY_UPLOAD_SUCCESS_TIME, System.currentTimeMillis());
        CommonUtil.logDebug(TAG, "upload app active log success");
    }

    /**
     * The k/c/t/r/rt form of every log: c is the encrypted content, r its CRC32, t the log's type.
     */
    public static String buildLog(String content, String type) throws UnsupportedEncodingException {
        // encrypt yields Base64 ASCII bytes, so decoding them as UTF-8 keeps the text unchanged; a
        // null from encrypt makes this constructor throw a NullPointerException.
        byte[] data = encrypt(content);
        String message = new String(data, CHARSET);

        // crc校验计算
        CRC32 crc32 = new CRC32();
        // The checksum covers the Base64 text, not the raw JSON.
        crc32.update(message.getBytes());

        // Result shape: k=<appkey>&c=<base64>&t=a&r=<crc>&rt=<millis>, with rt taken at build
        // time.
        StringBuilder params = new StringBuilder()
                .append("k=")
                .append(CommonUtil.getAppKey(context))
                .append("&c=")
                .append(message)
                .append("&t=").append(type).append("&r=")
                .append(crc32.getValue())
                .append("&rt=")
                .append(System.currentTimeMillis());
        return params.toString();
    }

    /**
     * Waits up to about five seconds for an OAID, polling once a second, unless an IMEI-bearing
     * activation has already succeeded. It then posts one retention event for diffDay whether or
     * not an OAID appeared, and records that day's upload time.
     */
    static void uploadRetain(long diffDay) {

        for (int i = 0; i < 5; i++) {
            try {
                CommonUtil.logDebug(TAG, "currentTime: " + i);
                // An IMEI is present now and an IMEI activation is already stored, so there is no
                // need to wait for an OAID.
                boolean hasImeiUploaded = !TextUtils.isEmpty(CommonUtil.getImei()) && PrefsUtil.getLong(context, KEY_UPLOAD_HAS_IMEI_SUCCESS_TIME,0L) > 0;
                if (hasImeiUploaded) {
                    CommonUtil.logDebug(TAG, "checkPeriodWithImei has upload success with imei ");
                }

                if (hasImeiUploaded) {
                    CommonUtil.logDebug(TAG, "imei is not null  break");
                    break;
                }
                if (!hasOaid()) {
                    CommonUtil.logDebug(TAG, "oaid is null sleep 1000 毫秒");
                    // Sleeps only while the OAID is missing, so at most five one-second sleeps
                    // happen before the post.
                    Thread.sleep(1000);
                }else {
                    CommonUtil.logDebug(TAG, "oaid   is not null  break");
                    break;
                }
            } catch (Throwable e) {
                CommonUtil.logError(TAG, "uploadReatin.getOAID()", e);
            }
        }
        try {
            // Day 1 maps to "$retain1", while other days add one: diffDay 2 gives "$retain3", 6
            // gives "$retain7", and 13 gives "$retain14".
            String eventName = diffDay == 1 ?  "$retain" + 1 : "$retain" + (1 + diffDay);
            String retainParams = RetainParams.build(context, eventName);
            postLog(retainParams, SdkConstants.RETAIN_URL);
            // The key written here must match the one checkRetainPeriod reads, or the same day's
            // retention log would be sent again.
            if (diffDay == 1) {
                PrefsUtil.putLong(context, KEY_UPLOAD_RETAIN_TIME, System.currentTimeMillis());
            } else {
                PrefsUtil.putLong(context, KEY_UPLOAD_RETAIN_TIME + diffDay, System.currentTimeMillis());
            }
            CommonUtil.logDebug(TAG, "upload Reatin  log success");
            // After the post succeeds, the same event name is also recorded as an SDK event at
            // level L9.
            QdasSdk.onEvent(context, eventName, "", 1, QdasSdk.DataUploadLevel.L9, QdasSdk.SamplingPlan.NONE);
        } catch (Throwable e) {
            CommonUtil.logError(TAG, "uploadReatin", e);
        }
    }

    /**
     * Stores the context and picks the activation source from SdkSettings.getActiveType(), where
     * 1, 2 and 3 each select one implementation. Any other value leaves advService unchanged; if
     * it is still null, the init call below throws and the catch only logs it.
     */
    public static void init(Context context) {
        try {
            AppActiveManager.context = context;
            if (SdkSettings.getActiveType() == 1) {
                AppActiveManager.advService = new DefaultAdvService();
            } else  if (SdkSettings.getActiveType() == 2) {
                AppActiveManager.advService = new AlternateAdvService();
            } else  if (SdkSettings.getActiveType() == 3) {
                AppActiveManager.advService = new ManualAdvService();
            }
            // Each callback queues a new ActiveUploadTask, and that task's file lock makes an
            // overlapping run return early.
            advService.init(AppActiveManager.context, new ActiveCallback() {
                @Override
                public void onActivated() {
                    CommonUtil.logDebug(TAG,"iAdvService.callBack");
                    CommonUtil.logDebug(TAG,"app active upload ");
                    getExecutor(AppActiveManager.context).submit(new ActiveUploadTask());
                }
            });
        } catch (Throwable e) {
            CommonUtil.logError(TAG, "init", e);
        }
    }

    /**
     * Posts params and treats any status other than HTTP 200 as failure. Each error is logged,
     * wrapped in an Exception and rethrown unchecked through sneakyThrow, so callers skip their
     * success bookkeeping.
     */
    static void postLog(String params, String serverUrl) {
        try {
            HttpURLConnection conn = null;
            try {
                conn = CommonUtil.openConnection(serverUrl, HTTP_METHOD_POST, params, CHARSET);
                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("upload failed");
                }
            } catch (Throwable e) {
                CommonUtil.logError(TAG, "readFromPath", e);
                throw new Exception(e);
            } finally {
                if (conn != null) {
                    // The response stream is closed before disconnect; exceptions from
                    // getInputStream here are ignored, so the original failure is what propagates.
                    try {
                        CommonUtil.closeQuietly(conn.getInputStream());
                    } catch (Exception ignored) {
                    }
                }
                if (conn != null)
                    conn.disconnect();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Builds the pool once under the class lock. Core size 0 and a maximum of 1 mean at most one
     * thread runs queued tasks from an unbounded FIFO queue, and with keep-alive 0 that thread
     * ends as soon as it is idle.
     */
    private static ExecutorService getExecutor(Context context) {
        synchronized (AppActiveManager.class) {
            if (executor == null) {
                ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
                ExecutorWrapper.init(context);
                executor = ExecutorWrapper.wrap(threadPoolExecutor);
            }
        }
        return executor;
    }


    /**
     * Needs init to have run first. For active type 3 nothing is queued; otherwise activate runs
     * on the executor instead of the caller's thread.
     */
    public static void startUpload() {
        if (context == null || advService == null) {
            CommonUtil.logDebug(TAG,"adver is not init");
            return;
        }

        if (!SdkSettings.isAdvActiveEnabled()) {
            CommonUtil.logDebug(TAG, "now is disable adver active");
            return;
        }


        if (SdkSettings.getActiveType() == 3) {
            CommonUtil.logDebug(TAG,"current active type is  manual mode");
        } else {
            getExecutor(context).submit(new BaseTask(false) {
                @Override
                public void execute() {
                  AppActiveManager.advService.activate();
                }
            });
        }
    }

    /**
     * Encrypts with AES in CBC mode and PKCS5 padding, using the same decoded constant as both key
     * and IV. It returns the ciphertext as Base64 without line breaks, or logs the error and
     * returns null if any step throws.
     */
    private static byte[] encrypt(String content) {
        try {

            byte[] rawSecretKey = Base64.decode("aUevHpbELgN2oUL1GSM3MZ==".getBytes(CHARSET), Base64.NO_WRAP);
            IvParameterSpec iv = new IvParameterSpec(rawSecretKey);
            SecretKeySpec skeySpec = new SecretKeySpec(rawSecretKey, CIPHER);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            byte[] encrypted = cipher.doFinal(content.getBytes(CHARSET));
            return Base64.encode(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            CommonUtil.logError(TAG, "encrypt", e);
        }
        return null;
    }

    /**
     * Gate for the first activation log. It returns false in manual or safe mode, once a success
     * time is stored, or without network. It also returns false when the Android ID equals the
     * unknown marker and empty IDs are not allowed, or when m2 is empty.
     */
    static boolean canUpload() {

        if (SdkSettings.isManualMode(context)) {
            CommonUtil.logDebug(TAG, "now is manual mode");
            return false;
        }
        if (SdkSettings.isSafeMode(context)) {
            CommonUtil.logDebug(TAG, "now is safe mode ");
            return false;
        }
        if (PrefsUtil.getLong(context, KEY_UPLOAD_SUCCESS_TIME, 0L) > 0) {
            CommonUtil.logDebug(TAG, "has upload success ");
            return false;
        }
        if (!CommonUtil.isNetworkAvailable(context)) {
            CommonUtil.logDebug(TAG, "network is not available");
            return false;
        }
        if (CommonUtil.getAndroidId().equals(CommonUtil.UNKNOWN_ANDROID_ID) && !SdkSettings.allowEmptyAid()) {
            CommonUtil.logDebug(TAG, "can not get aid");
            return false;
        }
        if (TextUtils.isEmpty(CommonUtil.getM2(context))) {
            CommonUtil.logDebug(TAG, "can not get m2");
            return false;
        }
        return true;
    }

    /**
     * Writes only on the first call; later calls keep the original value so retention days stay
     * counted from the very first pass.
     */
    static void recordFirstCallTime() {
        if (PrefsUtil.getLong(context, KEY_FIRST_CALL_TIME, 0L) > 0) {
            CommonUtil.logDebug(TAG, "has write first call time ");
            return;
        }
        PrefsUtil.putLong(context, KEY_FIRST_CALL_TIME, System.currentTimeMillis());
    }



    /**
     * Polls once a second for a device ID for up to getActiveWaitTime()/1000 seconds. It uploads
     * on the first pass that finds an ID, or on the last pass regardless. Example: 3000 ms gives
     * maxTimes 3, so passes 0 to 3 run and the latest upload carries ttimes 3 after about three
     * seconds. Any value under 1000 gives maxTimes 0 and an immediate upload.
     */
    static void uploadWithRetry() throws UnsupportedEncodingException, JSONException {
        int maxTimes = SdkSettings.getActiveWaitTime() / 1000;
        for (int i = 0; i <= maxTimes; i++) {
            // An OAID only ends the wait on API 29 and above; on older versions only an IMEI does.
            boolean hasOaid = Build.VERSION.SDK_INT >= 29 && hasOaid();
            if (hasOaid || hasImei() || i == maxTimes) {
                uploadLog(i, SdkConstants.ACTIVE_URL);
                break;
            }
            try {
                CommonUtil.logDebug(TAG, "not get deviceId sleep 1000ms");
                Thread.sleep(1000L);
            } catch (Throwable e) {
                // An interrupted sleep just moves on to the next pass, so the loop still ends
                // after maxTimes + 1 passes.
                continue;
            }
        }
    }

    /**
     * Returns the day offset whose retention log is due now. It returns 0 when no log is due, when
     * that day is already uploaded, or when any mode, ID, m2 or network check fails.
     */
    static long checkRetainPeriod() {
        String checks = "checkRetainPeriod";
        if (SdkSettings.isManualMode(context)) {
            CommonUtil.logDebug(TAG,checks + " now is manual mode");
        } else if (SdkSettings.isSafeMode(context)) {
            CommonUtil.logDebug(TAG,checks + " now is safe mode");
        } else if (CommonUtil.getAndroidId().equals(CommonUtil.UNKNOWN_ANDROID_ID) && !SdkSettings.allowEmptyAid()) {
            CommonUtil.logDebug(TAG,"can not get aid");
        } else if(TextUtils.isEmpty(CommonUtil.getM2(context))) {
            CommonUtil.logDebug(TAG,"can not get m2");
        } else if (!CommonUtil.isNetworkAvailable(context)) {
            CommonUtil.logDebug(TAG,checks + " network is not available ");
        } else {
            // With no stored first-call time this stays 0, which gives a day count far beyond any
            // entry in retainDays and so a result of 0.
            long firstCallTime = PrefsUtil.getLong(context, KEY_FIRST_CALL_TIME, 0L);
            // Both times are shifted by the zone's raw offset, without daylight saving, before
            // integer division by 86,400,000 ms, so days roll over at local standard midnight.
            // Example: a first call at 23:00 and now at 01:00 the next day give diffDay 1, even
            // though only two hours passed.
            long now = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
            firstCallTime = firstCallTime + TimeZone.getDefault().getRawOffset();
            long diffDay = now / (24 * 60 * 60 * 1000) - firstCallTime / (24 * 60 * 60 * 1000);
            CommonUtil.logDebug(TAG, "diffDay: " + diffDay);
            // diffDay is autoboxed to Long, and retainDays holds Long values, so contains compares
            // by value.
            if (!retainDays.contains(diffDay)) {
                return 0;
            }

            // Uses the same key pattern uploadRetain writes, so each listed day is reported at
            // most once after a successful post.
            String key = diffDay == 1 ? KEY_UPLOAD_RETAIN_TIME : KEY_UPLOAD_RETAIN_TIME + diffDay;
            long uploadTime = PrefsUtil.getLong(context, key, 0L);
            if (uploadTime > 0) {
                checks = "checkRetainPeriod has upload Retain log ";
                CommonUtil.logDebug(TAG, checks);
                return 0;
            }
            return diffDay;
        }
        return 0;
    }


    /**
     * Returns true only while no IMEI-bearing activation has succeeded and the same mode, ID, m2
     * and network checks as canUpload pass. Each failing branch sets one message, which is logged
     * once at the end.
     */
    static boolean checkPeriodWithImei() {
        String checks = "checkPeriodWithImei ";
        String message = null;
        if (SdkSettings.isManualMode(context)) {
            message = "now is manual mode";
        } else if (SdkSettings.isSafeMode(context)) {
            message = "now is safe mode";
        } else if (PrefsUtil.getLong(context, KEY_UPLOAD_HAS_IMEI_SUCCESS_TIME, 0L) > 0) {
            message = "has upload success with imei ";
        } else if (CommonUtil.getAndroidId().equals(CommonUtil.UNKNOWN_ANDROID_ID) && !SdkSettings.allowEmptyAid()) {
            message = "can not get aid";
        } else if(TextUtils.isEmpty(CommonUtil.getM2(context))) {
            message = "can not get m2";
        } else if (CommonUtil.isNetworkAvailable(context)) {
            return true;
        } else {
            message = "network is not available ";
        }
        CommonUtil.logDebug(TAG,checks + message);
        return false;
    }

    static boolean hasOaid() {
        return !TextUtils.isEmpty(OaidProvider.getOaid());
    }

    static boolean hasImei() {
        return !TextUtils.isEmpty(CommonUtil.getImei());
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original Throwable is thrown unchanged; the
        // RuntimeException return type only lets postLog write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
