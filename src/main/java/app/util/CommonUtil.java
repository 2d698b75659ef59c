/*
 * Shared helpers: logging under the QdasSdk. tag prefix, manifest meta-data, device ids from the
 * provider that ensureInit publishes, network and HTTP setup, and the upload of stored records.
 * The id getters return null, or the fallbacks below, until idProvider is set. triggerUpload runs
 * the upload on the SDK's executor or inline. upload reads the store through EventSender and posts
 * it as one form built by AppActiveManager.buildLog. It drops what it sent once the server answers
 * 200.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.active.AppActiveManager;
import app.active.EventReporter;
import app.event.EventSender;
import device.identifier.provider.IdProvider;

import java.io.Closeable;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

public final class CommonUtil {

    private static final String TAG = "CommonUtil";
    /**
     * Returned by getAndroidId when the provider is unset or gives an empty id.
     */
    public static final String UNKNOWN_ANDROID_ID = "0000000000000000";

    /**
     * The device identifier SDK that QdasSdk.ensureInit started.
     */
    public static volatile IdProvider idProvider;

    private CommonUtil() {
    }

    public static void logDebug(String tag, String message) {
        // Debug output depends on the log level bits that QdasSdk.setLogEnable sets; warnings and
        // errors always print.
        if (isLogLevelEnabled(SdkConstants.getLogLevel(), SdkConstants.LOG_DEBUG)) {
            Log.d("QdasSdk." + tag, message);
        }
    }

    public static void logWarn(String tag, String message, Throwable t) {
        Log.w("QdasSdk." + tag, message, t);
    }

    public static void logError(String tag, String message, Throwable t) {
        Log.e("QdasSdk." + tag, message, t);
    }

    /**
     * @return a value of the host app's manifest meta-data, or null when it has none
     */
    public static String getMetaData(Context context, String key) {
        // A null context, as SdkSettings passes before ensureInit, yields null and so the caller's
        // default.
        if (context == null) {
            return null;
        }
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            // String.valueOf turns integer and boolean meta-data into text, such as 5000 into
            // "5000".
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppKey(Context context) {
        return getMetaData(context, "QDAS_APPKEY");
    }

    public static String getChannel(Context context) {
        return getMetaData(context, "QDAS_CHANNEL");
    }

    /**
     * @return the Android ID, or 16 zeros when it is unknown
     */
    public static String getAndroidId() {
        String androidId = idProvider == null ? null : idProvider.getAndroidId();
        return TextUtils.isEmpty(androidId) ? UNKNOWN_ANDROID_ID : androidId;
    }

    public static String getImei() {
        return idProvider == null ? null : idProvider.getImei();
    }

    public static String getLdid() {
        return idProvider == null ? null : idProvider.getLdId();
    }

    /**
     * @return a device key made of the device's ids, or "" when none of them is known
     */
    public static String getM2(Context context) {
        if (idProvider == null) {
            return "";
        }
        StringBuilder ids = new StringBuilder();
        // The raw Android ID is used here, not the 16-zero fallback, so an unknown id adds
        // nothing.
        for (String id : new String[]{idProvider.getImei(), idProvider.getAndroidId(), idProvider.getSerialNumber()}) {
            ids.append(TextUtils.isEmpty(id) ? "" : id);
        }
        // With no IMEI, Android ID "abc" and no serial, the joined text is "abc" and its MD5 hex
        // is returned. If all three are empty, the result is "" without hashing.
        return ids.length() == 0 ? "" : Md5Util.md5(ids.toString());
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Opens the connection and sends the params as its body; the caller reads the answer.
     */
    public static HttpURLConnection openConnection(String url, String method, String params, String charset)
            throws java.io.IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // 10 s each to connect and to read; a slower server ends in a SocketTimeoutException for
        // the caller.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestMethod(method);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = conn.getOutputStream();
        // The body is sent and the stream closed here. The caller's getResponseCode then reads the
        // answer.
        out.write(params.getBytes(charset));
        out.close();
        return conn;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }

    /**
     * True when any frame has exactly this class and method name; a null stack gives false.
     */
    public static boolean isCalledFrom(StackTraceElement[] stack, String className, String methodName) {
        if (stack != null) {
            for (StackTraceElement element : stack) {
                if (className.equals(element.getClassName()) && methodName.equals(element.getMethodName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isLogLevelEnabled(int level, int flag) {
        // A bit test. With level LOG_DEBUG | LOG_ERROR both flags pass; with LOG_ERROR alone,
        // LOG_DEBUG fails.
        return (level & flag) != 0;
    }

    /**
     * Posts the stored records to the collection server, and drops them once it answers 200.
     *
     * @param async true posts them on the SDK's executor, after the records queued before
     */
    public static void triggerUpload(final Context context, boolean async) {
        Runnable upload = new Runnable() {
            @Override
            public void run() {
                upload(context);
            }
        };
        // When async is false, the upload runs inline and blocks the caller for the whole post, up
        // to the 10 s timeouts.
        if (async) {
            EventReporter.getExecutor(context).submit(upload);
        } else {
            upload.run();
        }
    }

    private static void upload(Context context) {
        HttpURLConnection conn = null;
        try {
            List<String> records = EventSender.read(context);
            // An empty store or no connection ends the run quietly, and the records stay for a
            // later upload.
            if (records.isEmpty() || !isNetworkAvailable(context)) {
                logDebug(TAG, "nothing to upload, or no network");
                return;
            }
            // Each stored line is a JSON object, so joining them with commas inside brackets gives
            // one JSON array. Lines {a} and {b} become [{a},{b}].
            String form = AppActiveManager.buildLog("[" + TextUtils.join(",", records) + "]", "e");
            conn = openConnection(SdkConstants.UPLOAD_URL, "POST", form, "UTF-8");
            // Any other status keeps the records, so the next upload sends them again.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                logWarn(TAG, "upload failed: " + conn.getResponseCode(), null);
                return;
            }
            // Records are dropped before the answer is read. A missing or bad answer body is
            // therefore only logged and does not cause a resend.
            EventSender.drop(context, records.size());
            // With "\\A" as the delimiter, next() returns the whole body. An empty body throws
            // NoSuchElementException, which the catch below logs.
            JSONObject answer = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
            if (answer.has("p")) {
                // Permissions change only when the answer carries p; otherwise the saved ones
                // stay.
                SdkConstants.savePermissions(context, answer.getLong("p"));
            }
        } catch (Exception e) {
            logError(TAG, "upload", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
