/*
 * Exercises IdProviderImpl as the app SDK sets it up. It covers fetching and refreshing the cloud
 * config from StandInServer, safe mode and its reset broadcast, the OAID through the LD and MSA
 * paths, the obtain types that choose between a stored and a fetched id, and the LD id. Results
 * are checked through the provider's getters, the stored preferences and DeviceIdManager's
 * statics. TestHost.start clears the caches before every test.
 */
package device.identifier.provider;

import static app.TestHost.ANDROID_ID;
import static app.TestHost.APP_KEY;
import static app.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.TestHost;
import device.identifier.DeviceConfig;
import device.identifier.IdCallback;
import device.identifier.IdInfo;
import e.f.a.a.util.AppConfig;
import e.f.a.a.util.PreferenceStore;
import stub.StandInServer;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdProviderImplTest {

    private Application app;
    private DeviceConfig config;

    @Before
    public void setUp() throws Exception {
        app = TestHost.start();
        // Every test starts with the MSA library treated as not loaded, so the LD path answers
        // unless a test sets this flag.
        MsaManager.libraryLoaded = false;
    }

    /**
     * IdProviderImpl as the app SDK creates it.
     */
    private IdProviderImpl provider(boolean safeMode) {
        // The storage folder is the app's files folder, which holds the shared lock files.
        config = new DeviceConfig(APP_KEY, app.getPackageName(), ANDROID_ID, app.getFilesDir().getPath(), safeMode);
        IdProviderImpl provider = new IdProviderImpl();
        provider.init(app, config);
        return provider;
    }

    private static IdInfo oaid(IdProvider provider) throws InterruptedException {
        // Capacity one: a second answer would make add throw on the callback's thread.
        final BlockingQueue<Object> results = new ArrayBlockingQueue<Object>(1);
        provider.getOaid(new IdCallback() {
            @Override
            public void onResult(IdInfo info) {
                // The queue cannot hold null, so a null answer is queued as the string "null" and
                // mapped back to null below.
                results.add(info == null ? "null" : info);
            }
        });
        // Ten seconds without an answer fails the test.
        Object result = results.poll(10, TimeUnit.SECONDS);
        assertTrue("no answer", result != null);
        return result instanceof IdInfo ? (IdInfo) result : null;
    }

    private String stored(String key) {
        return PreferenceStore.getString(app, key);
    }

    /**
     * Sent as the system sends it: by a sender that holds every permission.
     */
    private void broadcast(String action) {
        // Grants the permission to the app, which is also the sender here, so that the broadcast
        // reaches the receivers that require it.
        shadowOf(app).grantPermissions(AppConfig.permission);
        app.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initFetchesTheCloudConfigAndConnectivityRefreshesItAfterItsInterval() throws Exception {
        // The ld part is stored as KEY_C_U_RESULT and the config part as KEY_C_U_RESULT_CONFIG, as
        // the checks below show.
        StandInServer.setConfig(APP_KEY, "{\"c\":{\"ld\":{\"aid\":2,\"cui\":0},\"config\":{\"oaid_s\":2}}}");
        IdProvider provider = provider(false);
        assertTrue(await(() -> stored("KEY_C_U_RESULT_CONFIG") != null));
        assertEquals(2, new JSONObject(stored("KEY_C_U_RESULT")).getInt("aid"));
        // oaid_s 2 in the stored config becomes obtain type 2.
        assertEquals(2, DeviceIdManager.getOaidObtainType(app));
        assertNull("aid type 2 disables the Android ID", provider.getAndroidId());

        // "cui" 0: due at once; the new config has no "cui", so the next is due in 24 hours
        StandInServer.setConfig(APP_KEY, "{\"c\":{\"ld\":{\"aid\":1},\"config\":{}}}");
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        // The stored ld part is the ld object exactly as it was sent.
        assertTrue(await(() -> stored("KEY_C_U_RESULT").equals("{\"aid\":1}")));
        assertEquals(ANDROID_ID, provider.getAndroidId());

        StandInServer.setConfig(APP_KEY, "{\"c\":{\"ld\":{\"aid\":2},\"config\":{}}}");
        // A screen-on broadcast inside the refresh interval fetches nothing, so the changed config
        // goes unseen.
        broadcast(Intent.ACTION_SCREEN_ON);
        // Waits long enough for a fetch that must not happen.
        Thread.sleep(1500);
        assertEquals("{\"aid\":1}", stored("KEY_C_U_RESULT"));
    }

    @Test
    public void aCloudConfigThatIsNotJsonOrLacksItsKeysIsNotStored() throws Exception {
        // The fetch at init gets text that is not JSON and stores nothing.
        StandInServer.setConfig(APP_KEY, "not json");
        provider(false);
        Thread.sleep(1500);
        // A config without ld is not stored either, neither its config part nor the fetch time.
        StandInServer.setConfig(APP_KEY, "{\"c\":{\"config\":{\"oaid_s\":2}}}");
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        Thread.sleep(1500);
        assertNull(stored("KEY_C_U_RESULT"));
        assertNull(stored("KEY_C_U_L_TIME"));

        // without "config", the "ld" part is still stored
        StandInServer.setConfig(APP_KEY, "{\"c\":{\"ld\":{\"aid\":2}}}");
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(await(() -> stored("KEY_C_U_RESULT") != null));
        // Gives a config part time to be written before the test checks that it is absent.
        Thread.sleep(500);
        assertNull(stored("KEY_C_U_RESULT_CONFIG"));

        // a stored config that is not JSON disables every id
        PreferenceStore.putString(app, "KEY_C_U_RESULT", "not json");
        // With data type 3, an unreadable config gives type 2 for the Android ID and counts it as
        // not expired.
        assertEquals(2, DeviceIdManager.getTypeByDataType(app, IdType.ANDROID_ID, 3));
        assertFalse(DeviceIdManager.isIdExpired(app, IdType.ANDROID_ID));
    }

    @Test
    public void safeModeBlocksTheIdsUntilTheBroadcastResetsIt() throws Exception {
        // Safe mode blocks both the Android ID and the OAID.
        final IdProvider provider = provider(true);
        assertNull(provider.getAndroidId());
        assertNull(oaid(provider));
        // The public flag is read on every call, so setting it lets the Android ID through at
        // once.
        config.androidIdAllowedInSafeMode = true;
        assertEquals(ANDROID_ID, provider.getAndroidId());

        config.androidIdAllowedInSafeMode = false;
        // Clears the cached id so that the value after the broadcast comes from a new read, not
        // from the read allowed above.
        DeviceIdManager.androidIdCache = null;
        broadcast("ld.intent.action.DISABLE_SAFE_MODE");
        // Polls because the flag may change only after the broadcast has been handled.
        assertTrue(await(() -> !config.isSafeMode()));
        assertEquals(ANDROID_ID, provider.getAndroidId());
    }

    @Test
    public void oaidComesFromTheLdServiceAndIsKept() throws Exception {
        IdProvider provider = provider(false);
        assertEquals("test-oaid", oaid(provider).getOaid());
        // The OAID is stored after the callback, so the test waits for the stored value.
        assertTrue(await(() -> stored("KEY_F_C_PREFIX_OAID_LD") != null));
        // The id is stored in IdInfo's JSON form.
        assertEquals("test-oaid", new IdInfo(stored("KEY_F_C_PREFIX_OAID_LD")).getOaid());

        // obtain type 3 (the default): the stored id first
        TestHost.clearStatics("device.identifier.provider.OaidManager", "deviceInfoCache");
        // The changed OAID is not seen: with the cache cleared, the stored id still answers.
        System.setProperty("oaid", "other-oaid");
        assertEquals("test-oaid", oaid(provider).getOaid());
    }

    @Test
    public void whereTheMsaLibraryLoadsItsRefusedCertificateHandsTheCallerToTheLdPath() throws Exception {
        MsaManager.libraryLoaded = true;
        IdProvider provider = provider(false);
        assertEquals("test-oaid", oaid(provider).getOaid());
        // A stored KEY_T_L_TIME_PREFIX_OAID time shows that the MSA path was tried before the LD
        // path answered.
        assertTrue("the MSA path was taken", PreferenceStore.getLong(app, "KEY_T_L_TIME_PREFIX_OAID") > 0);
        // another provider in the same process is handed to the LD path too
        assertEquals("test-oaid", oaid(provider(false)).getOaid());
    }

    @Test
    public void aStorageFolderThatCannotHoldTheLockStillAnswersTheOaidCaller() throws Exception {
        // Creates a file where the storage folder should be, so no lock file can be created in it.
        File notAFolder = new File(app.getFilesDir(), "not-a-folder");
        assertTrue(notAFolder.createNewFile());
        IdProviderImpl provider = new IdProviderImpl();
        provider.init(app, new DeviceConfig(APP_KEY, app.getPackageName(), ANDROID_ID, notAFolder.getPath(), false));
        // The caller still gets an answer, null, on the LD path and on the MSA path.
        assertNull(oaid(provider));
        MsaManager.libraryLoaded = true;
        assertNull(oaid(provider));
    }

    @Test
    public void oaidSettingsAndObtainTypes() throws Exception {
        IdProvider provider = provider(false);
        config.oaidDisabled = true;
        assertNull(oaid(provider));
        config.oaidDisabled = false;
        // With MSA off and the default obtain type, no OAID comes back.
        config.msaEnabled = false;
        assertNull(oaid(provider));
        // obtain type 2 goes to the LD path before the MSA setting is looked at
        PreferenceStore.putString(app, "KEY_C_U_RESULT_CONFIG", "{\"oaid_s\":2}");
        assertEquals("test-oaid", oaid(provider).getOaid());
        // cloud type 2 for the OAID disables it on the LD path
        TestHost.clearStatics("device.identifier.provider.OaidManager", "deviceInfoCache");
        PreferenceStore.putString(app, "KEY_C_U_RESULT", "{\"oaid\":2}");
        assertNull(oaid(provider));
    }

    @Test
    public void androidIdFollowsItsObtainTypeAndImeiAndSerialAreNoneFromAndroid10() throws Exception {
        IdProvider provider = provider(false);
        assertEquals(ANDROID_ID, provider.getAndroidId());
        // Changes the device's Android ID after the first read.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");

        // Each cache clear forces a new read under the obtain type stored at that moment.
        DeviceIdManager.androidIdCache = null;
        assertEquals("type 3 (the default): the stored id first", ANDROID_ID, provider.getAndroidId());
        PreferenceStore.putString(app, "KEY_C_U_RESULT", "{\"aid\":1}");
        DeviceIdManager.androidIdCache = null;
        assertEquals("type 1: fetched", "0123456789abcdef", provider.getAndroidId());
        PreferenceStore.putString(app, "KEY_C_U_RESULT", "{\"aid\":2}");
        DeviceIdManager.androidIdCache = null;
        assertNull("type 2: disabled", provider.getAndroidId());

        assertNull(provider.getImei());
        assertNull(provider.getSerialNumber());
    }

    @Test
    public void otherObtainTypesFetchOnlyAnExpiredIdAndAPermittedOne() throws Exception {
        provider(false);
        // A second manager on the same config lets the test call fetchId directly.
        DeviceIdManager manager = new DeviceIdManager(app, config);
        // aid and im set to 0 are obtain types other than 1, 2 and 3, so fetchId decides by expiry
        // and permission.
        PreferenceStore.putString(app, "KEY_C_U_RESULT", "{\"aid\":0,\"im\":0}");
        assertEquals("never fetched: expired", ANDROID_ID, manager.fetchId(app, IdType.ANDROID_ID, 3));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertEquals("fetched within 2880 minutes: the stored id", ANDROID_ID, manager.fetchId(app, IdType.ANDROID_ID, 3));
        PreferenceStore.putString(app, "KEY_C_U_RESULT", "{\"aid\":0,\"aid_i\":0,\"im\":0}");
        // The sleep moves the clock past the last fetch time, so an interval of 0 counts as
        // expired.
        Thread.sleep(2);
        assertEquals("an interval of 0: expired", "0123456789abcdef", manager.fetchId(app, IdType.ANDROID_ID, 3));

        // The shadow telephony service answers this IMEI, but fetchId still checks
        // READ_PHONE_STATE first.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        assertNull("no phone state permission", manager.fetchId(app, IdType.IMEI, 3));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("860000000000001", manager.fetchId(app, IdType.IMEI, 3));
    }

    @Test
    public void ldIdIsOneUuidCreatedOnceAndKept() throws Exception {
        IdProvider provider = provider(false);
        String ldId = provider.getLdId();
        // Round-tripping through UUID.fromString checks that the id is in the canonical lowercase
        // UUID form.
        assertEquals(ldId, java.util.UUID.fromString(ldId).toString());
        // With the memory cache cleared, the stored id is read back and no new one is created.
        DeviceIdManager.ldIdCache = null;
        assertEquals(ldId, provider.getLdId());
        assertEquals(ldId, stored("KEY_F_C_PREFIX_LD_ID"));
    }
}
