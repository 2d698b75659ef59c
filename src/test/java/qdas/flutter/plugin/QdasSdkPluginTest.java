package qdas.flutter.plugin;

import static app.TestHost.drain;
import static app.TestHost.logs;
import static app.TestHost.uploaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import app.TestHost;
import app.event.EventSender;
import app.util.SdkConstants;
import e.f.a.a.util.Logger;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import stub.StandInServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QdasSdkPluginTest {

    private Application app;
    private BinaryMessenger messenger;

    @Before
    public void setUp() throws Exception {
        app = TestHost.start("QDAS_ADV_ACTIVE", "false");
        messenger = new BinaryMessenger();
        // Attaching registers the plugin's handler on this messenger. Without it, every call would
        // throw IllegalStateException from BinaryMessenger.send.
        new QdasSdkPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
    }

    /**
     * A call as the Dart side sends it.
     */
    private Object call(String method, Object... arguments) {
        // Arguments travel as a List in call order, so the plugin reads them by position. The
        // return is what the plugin passed to Result.success, or null when it never answered.
        return messenger.send("qdas_sdk_plugin", new MethodCall(method, Arrays.asList(arguments)));
    }

    @Test
    public void eventsCarryTheAccountAndGoWithErrorsToTheServerOnUpload() throws Exception {
        call("onAccountLoginWithProvider", "user-1", "wechat");
        call("onEvent", "buy");
        call("onAccountLogin", "user-2");
        call("onEvent", "share", Collections.singletonMap("target", "moments"));
        call("onAccountLogout");
        call("onEvent", "leave");
        call("onError", "StateError", "#0 main");
        call("upload");
        drain(app);

        List<JSONObject> records = uploaded();
        // There are four records in call order: buy, share, leave and the $error. The plain
        // onAccountLogin leaves no provider from the earlier login, and after onAccountLogout the
        // event carries no account at all.
        assertEquals(4, records.size());
        assertEquals("buy", records.get(0).getString("name"));
        assertEquals("user-1", records.get(0).getString("account"));
        assertEquals("wechat", records.get(0).getString("accountProvider"));
        assertEquals("moments", records.get(1).getJSONObject("values").getString("target"));
        assertEquals("user-2", records.get(1).getString("account"));
        assertFalse(records.get(1).has("accountProvider"));
        assertFalse(records.get(2).has("account"));
        assertEquals("$error", records.get(3).getString("name"));
        assertEquals("#0 main", records.get(3).getJSONObject("values").getString("stackTrace"));
        assertTrue("dropped once sent", EventSender.read(app).isEmpty());
    }

    @Test
    public void anUploadThatFailsKeepsTheRecords() throws Exception {
        call("onEvent", "buy");
        // With the server stopped, the upload's connection is refused, so the record has to stay
        // stored. The restart binds a new port, which LocalHandler reads again at each connection.
        StandInServer.stop();
        call("upload");
        drain(app);
        assertEquals(1, EventSender.read(app).size());

        StandInServer.start();
        call("upload");
        drain(app);
        assertEquals("buy", uploaded().get(0).getString("name"));
        assertTrue(EventSender.read(app).isEmpty());
    }

    @Test
    public void pagesByHandAndEachActivityWhileCollectionIsAuto() throws Exception {
        call("onPageStart", "home");
        // The sleep is what makes the recorded duration at least 30, which the duration assert
        // below relies on.
        Thread.sleep(30);
        call("onPageEnd", "home");
        call("registerActivity");
        call("setPageCollectionModeAuto");
        // setup brings the activity to resumed, and the pause under automatic collection yields
        // the second $page record, labelled with the activity class. The resume and pause after
        // switching to manual must add nothing, which the count of 2 checks.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.pause();
        call("setPageCollectionModeManual");
        screen.resume().pause();
        call("upload");
        drain(app);

        List<JSONObject> records = uploaded();
        assertEquals(2, records.size());
        assertEquals("$page", records.get(0).getString("name"));
        assertEquals("home", records.get(0).getString("label"));
        assertTrue(records.get(0).getInt("duration") >= 30);
        assertEquals(Activity.class.getName(), records.get(1).getString("label"));
    }

    @Test
    public void platformVersionLoggingAndCallsThatThePluginIgnores() throws Exception {
        assertEquals("Android 15", call("getPlatformVersion"));
        assertNull(call("initCommon"));
        call("setLogEnable", true);
        assertTrue(Logger.enabled);
        // Enabling logging sets the level to the bitwise OR of the debug and error flags.
        assertEquals(SdkConstants.LOG_DEBUG | SdkConstants.LOG_ERROR, SdkConstants.getLogLevel());
        call("setLogEnable", false);
        assertFalse(Logger.enabled);

        // An unknown method, a missing event name and a non-string account are each answered with
        // null and store nothing. That is why the later upload finds nothing to send and
        // logs("/upload") stays empty.
        assertNull(call("noSuchMethod"));
        assertNull(call("onEvent"));
        assertNull(call("onAccountLogin", 42));
        call("upload");
        drain(app);
        assertTrue(EventSender.read(app).isEmpty());
        assertTrue(logs("/upload").isEmpty());
    }
}
