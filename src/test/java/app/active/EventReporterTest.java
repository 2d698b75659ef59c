/*
 * Checks how QdasSdk events are kept and uploaded. Custom events need a permission bit from the
 * last upload answer, level L9 and the real-time setting send at once while L5 waits, and a
 * failing event is stored as the SDK's own error record.
 */
package app.active;

import static app.TestHost.APP_KEY;
import static app.TestHost.drain;
import static app.TestHost.logs;
import static app.TestHost.setMetaData;
import static app.TestHost.uploaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.QdasSdk;
import app.TestHost;
import app.event.EventSender;
import stub.StandInServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Every test here runs with QDAS_ADV_ACTIVE set to false.
        app = TestHost.start("QDAS_ADV_ACTIVE", "false");
    }

    @Test
    public void customEventsNeedThePermissionThatTheUploadAnswerCarries() throws Exception {
        // A mask with only bit 16 cleared. The first upload still goes out under the all-bits
        // default, and its answer stores this mask.
        StandInServer.setPermissions(APP_KEY, ~16L);
        QdasSdk.onEvent(app, "buy", null);
        QdasSdk.upload(app);
        drain(app);
        assertEquals("buy", uploaded().get(0).getString("name"));

        // Bit 16 is now clear: share is left out of the upload and $auto is sent, so one record
        // arrives.
        QdasSdk.onEvent(app, "share", null);
        QdasSdk.onEvent(app, "$auto", null);
        QdasSdk.upload(app);
        drain(app);
        List<JSONObject> records = uploaded();
        assertEquals(1, records.size());
        assertEquals("$auto", records.get(0).getString("name"));
    }

    @Test
    public void levelL9AndRealTimeUploadSendAtOnceWhileL5Waits() throws Exception {
        // L5 only stores the event, and the drain shows that no upload follows.
        QdasSdk.onEvent(app, "a", "", 0, QdasSdk.DataUploadLevel.L5, QdasSdk.SamplingPlan.NONE);
        drain(app);
        assertTrue(logs("/upload").isEmpty());
        // L9 uploads at once and takes the stored L5 event with it, giving two records.
        QdasSdk.onEvent(app, "b", "", 0, QdasSdk.DataUploadLevel.L9, QdasSdk.SamplingPlan.NONE);
        drain(app);
        assertEquals(2, uploaded().size());

        // Meta-data is replaced whole, so QDAS_ADV_ACTIVE is passed again beside
        // QDAS_REAL_TIME_UPLOAD.
        setMetaData(app, "QDAS_ADV_ACTIVE", "false", "QDAS_REAL_TIME_UPLOAD", "true");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Without a network the real-time event c is not sent, so the upload count stays at one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        QdasSdk.onEvent(app, "c", null);
        drain(app);
        assertEquals(1, logs("/upload").size());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, d triggers the second upload, and d is its second record.
        QdasSdk.onEvent(app, "d", null);
        drain(app);
        assertEquals(2, logs("/upload").size());
        assertEquals("d", uploaded().get(1).getString("name"));
    }

    @Test
    public void anEventThatFailsIsReportedAsTheSdksError() throws Exception {
        // This call fails inside the SDK. EventSender.read shows it kept as one $error record of
        // type dcsdk.
        QdasSdk.onEvent(app, "bad", "", 0, QdasSdk.DataUploadLevel.L5, null);
        drain(app);
        List<String> records = EventSender.read(app);
        assertEquals(1, records.size());
        JSONObject error = new JSONObject(records.get(0));
        assertEquals("$error", error.getString("name"));
        assertEquals("dcsdk", error.getJSONObject("values").getString("type"));
    }
}
