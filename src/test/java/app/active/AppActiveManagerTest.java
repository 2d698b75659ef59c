/*
 * Checks the activation and retention reporting of app.active against StandInServer. It covers
 * three things: activation is sent once with the device ids and the MD5 of the Android ID, certain
 * settings and stored times block an upload, and only certain day offsets since the first call
 * count as retention days.
 */
package app.active;

import static app.TestHost.ANDROID_ID;
import static app.TestHost.APP_KEY;
import static app.TestHost.awaitLogs;
import static app.TestHost.drain;
import static app.TestHost.logs;
import static app.TestHost.setMetaData;
import static app.TestHost.uploaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import app.QdasSdk;
import app.TestHost;
import app.util.Md5Util;
import app.util.PrefsUtil;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActiveManagerTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application app;

    @Before
    public void setUp() throws Exception {
        // QDAS_CHANNEL becomes the channel parameter that the activation log is checked for.
        app = TestHost.start("QDAS_CHANNEL", "store");
    }

    @Test
    public void theActivationLogIsSentOnceWithTheDeviceIds() throws Exception {
        QdasSdk.ensureInit(app);
        // Each log wraps the request: k carries the app key and c holds its parameters.
        JSONObject active = awaitLogs("/active", 1).get(0);
        assertEquals(APP_KEY, active.getString("k"));
        assertEquals("a", active.getString("t"));
        JSONObject params = active.getJSONObject("c");
        assertEquals("store", params.getString("channel"));
        assertEquals(APP_KEY, params.getString("appkey"));
        assertEquals("test-oaid", params.getString("oaid"));
        assertEquals(ANDROID_ID, params.getString("androidid"));
        // 36 characters is the length of a UUID string with hyphens.
        assertEquals(36, params.getString("ldid").length());
        assertEquals(Md5Util.md5(ANDROID_ID), params.getString("m2"));

        // once the first run has ended, and let go of its lock
        assertTrue(TestHost.await(() -> PrefsUtil.getLong(app, "KEY_UPLOAD_SUCCESS_TIME", 0L) > 0));
        // Gives the first run time to release its lock after it stores the time.
        Thread.sleep(300);
        // A second run in the same process sends nothing, because a success time is now stored.
        new ActiveUploadTask().execute();
        assertEquals(1, logs("/active").size());
    }

    @Test
    public void theActivationChecks() throws Exception {
        setMetaData(app, "QDAS_ADV_ACTIVE", "false");
        QdasSdk.ensureInit(app);
        // Right after init, with only QDAS_ADV_ACTIVE set, both checks pass.
        assertTrue(AppActiveManager.canUpload());
        assertTrue(AppActiveManager.checkPeriodWithImei());

        setMetaData(app, "QDAS_MANUAL_MODE", "true");
        assertFalse(AppActiveManager.canUpload());
        // This call drops QDAS_MANUAL_MODE, so the next assertions show that safe mode alone
        // blocks both checks.
        setMetaData(app, "QDAS_SAFE_MODE", "true");
        assertFalse(AppActiveManager.canUpload());
        assertFalse(AppActiveManager.checkPeriodWithImei());
        // Restores the bare app key so that the network and stored-time checks are tested alone.
        setMetaData(app);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network blocks the upload. The saved NetworkInfo is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(AppActiveManager.canUpload());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // A recent IMEI success time blocks the IMEI check, and a recent general success time then
        // blocks canUpload.
        PrefsUtil.putLong(app, "KEY_UPLOAD_HAS_IMEI_SUCCESS_TIME", System.currentTimeMillis());
        assertFalse(AppActiveManager.checkPeriodWithImei());
        PrefsUtil.putLong(app, "KEY_UPLOAD_SUCCESS_TIME", System.currentTimeMillis());
        assertFalse(AppActiveManager.canUpload());
    }

    @Test
    public void withNoAndroidIdNothingIsSentUnlessAllowedAndThenAnM2IsStillNeeded() throws Exception {
        setMetaData(app, "QDAS_ADV_ACTIVE", "false");
        // Storing null models a device without an Android ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        QdasSdk.ensureInit(app);
        assertFalse(AppActiveManager.canUpload());
        setMetaData(app, "QDAS_ADV_ACTIVE", "false", "QDAS_ALLOW_EMPTY_AID", "true");
        // on Android 10 and above, the Android ID is the only id that the m2 can be made of
        assertFalse(AppActiveManager.canUpload());
        // A first call one day ago is retention day 1 elsewhere, but here, with no Android ID, no
        // retention day is reported either.
        PrefsUtil.putLong(app, "KEY_FIRST_CALL_TIME", System.currentTimeMillis() - DAY);
        assertEquals(0, AppActiveManager.checkRetainPeriod());
    }

    @Test
    public void eachRetainDayIsReportedOnceAsALogAndAnEvent() throws Exception {
        setMetaData(app, "QDAS_ADV_ACTIVE", "false");
        QdasSdk.ensureInit(app);
        // Stores a success time, as after a sent activation, before the retention checks run.
        PrefsUtil.putLong(app, "KEY_UPLOAD_SUCCESS_TIME", System.currentTimeMillis());
        long now = System.currentTimeMillis();
        // The expected checkRetainPeriod for a first call that many days ago. Only offsets 1, 2, 6
        // and 13 count, and each returns its own offset.
        long[] due = {0, 1, 2, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 13, 0};
        for (int day = 0; day < due.length; day++) {
            PrefsUtil.putLong(app, "KEY_FIRST_CALL_TIME", now - day * DAY);
            assertEquals("day " + day, due[day], AppActiveManager.checkRetainPeriod());
        }

        // The runs for day 1 and then day 2 each send one /retain log. Offset 2 is reported as
        // $retain3.
        PrefsUtil.putLong(app, "KEY_FIRST_CALL_TIME", now - DAY);
        new ActiveUploadTask().execute();
        PrefsUtil.putLong(app, "KEY_FIRST_CALL_TIME", now - 2 * DAY);
        new ActiveUploadTask().execute();
        // Waits until the queued upload is answered so that uploaded() sees it.
        drain(app);
        List<JSONObject> retains = logs("/retain");
        assertEquals(2, retains.size());
        assertEquals("$retain1", retains.get(0).getJSONObject("c").getString("event"));
        assertEquals("$retain3", retains.get(1).getJSONObject("c").getString("event"));
        assertEquals(ANDROID_ID, retains.get(1).getJSONObject("c").getString("androidid"));
        assertEquals("$retain3", uploaded().get(0).getString("name"));

        // After reporting, both day 2 and day 1 give 0, so each retention day is reported only
        // once.
        assertEquals(0, AppActiveManager.checkRetainPeriod());
        PrefsUtil.putLong(app, "KEY_FIRST_CALL_TIME", now - DAY);
        assertEquals(0, AppActiveManager.checkRetainPeriod());
    }
}
