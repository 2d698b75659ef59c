/*
 * Prepares each Robolectric test as a fresh app process. start sets the meta-data and Android ID
 * and sets the system property oaid, which the tests expect back as the OAID. It starts
 * StandInServer with an empty config and an all-bits permission mask and clears the SDKs' static
 * caches by reflection. The remaining helpers wait on the SDK's executor or poll StandInServer's
 * request logs, which tests then filter by path.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import app.active.EventReporter;
import stub.StandInServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app of a test: its meta-data, its device's Android ID and OAID, and the stand-in server.
 */
public final class TestHost {

    public static final String APP_KEY = "test-key";
    public static final String ANDROID_ID = "9774d56d682e549c";

    private TestHost() {
    }

    /**
     * @param metaData names and values of the app's meta-data, beside its app key
     */
    public static Application start(String... metaData) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        setMetaData(app, metaData);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        System.setProperty("oaid", "test-oaid");
        StandInServer.start();
        // Clearing the logs makes every count a test checks start from zero, whatever earlier
        // tests sent.
        StandInServer.logs().clear();
        StandInServer.setConfig(APP_KEY, "{}");
        // -1 sets every permission bit, so every feature starts allowed.
        StandInServer.setPermissions(APP_KEY, -1L);
        // a new process: the SDKs start anew
        QdasSdk.appContext = null;
        // Reflection nulls the static caches so that ids cached by one test do not answer the
        // next.
        clearStatics("device.identifier.provider.DeviceIdManager", "ldIdCache", "imeiCache", "androidIdCache", "serialCache");
        clearStatics("device.identifier.provider.OaidManager", "deviceInfoCache");
        clearStatics("device.identifier.provider.MsaManager", "deviceInfo");
        return app;
    }

    /**
     * @param metaData names and values of the app's meta-data, beside its app key
     */
    public static void setMetaData(Application app, String... metaData) {
        Bundle bundle = new Bundle();
        // Each call replaces the whole bundle, so meta-data not passed again is dropped, and
        // setMetaData(app) leaves only the app key.
        bundle.putString("QDAS_APPKEY", APP_KEY);
        // Arguments are read in name and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < metaData.length; i += 2) {
            bundle.putString(metaData[i], metaData[i + 1]);
        }
        // Changes the package info that the shadow package manager returns, so later reads of the
        // app's meta-data see the new bundle.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = bundle;
    }

    /**
     * Waits until the SDK's executor has run what was queued before: records stored, uploads
     * answered.
     */
    public static void drain(Context context) throws Exception {
        // get throws TimeoutException after 15 s, which fails the test rather than hanging it.
        EventReporter.getExecutor(context).submit(() -> { }).get(15, TimeUnit.SECONDS);
    }

    /**
     * The records that the stand-in server received in its last upload.
     */
    public static List<JSONObject> uploaded() throws Exception {
        List<JSONObject> uploads = logs("/upload");
        List<JSONObject> records = new ArrayList<JSONObject>();
        // Reads the c array of the last upload log. With no upload yet, get(-1) throws.
        JSONArray last = uploads.get(uploads.size() - 1).getJSONArray("c");
        for (int i = 0; i < last.length(); i++) {
            records.add(last.getJSONObject(i));
        }
        return records;
    }

    public static void clearStatics(String className, String... fields) throws Exception {
        for (String name : fields) {
            Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            // Works only on static fields, because set(null, ...) on an instance field throws.
            field.set(null, null);
        }
    }

    /**
     * Waits up to 15 s for the condition.
     *
     * @return whether it came true
     */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms. Once the deadline passes during a sleep, the condition is checked one
        // more time before the method gives up.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /**
     * Waits up to 15 s until the stand-in server has kept count logs sent to path.
     */
    public static List<JSONObject> awaitLogs(final String path, final int count) throws InterruptedException {
        // The result of await is ignored, so after a timeout the shorter list is returned and the
        // caller's assertion fails on it.
        await(() -> logs(path).size() >= count);
        return logs(path);
    }

    public static List<JSONObject> logs(String path) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject log : StandInServer.logs()) {
            // A log without a path field never matches.
            if (path.equals(log.optString("path"))) {
                found.add(log);
            }
        }
        return found;
    }
}
