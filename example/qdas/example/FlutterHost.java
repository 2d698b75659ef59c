package qdas.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import qdas.flutter.plugin.QdasSdkPlugin;
import stub.StandInServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Flutter host's part, run under Robolectric: gives the app its meta-data and the device its
 * Android ID, attaches the plugin, sends the calls of the file that -Dcalls names through the
 * channel as the Dart side would, and prints every log that the stand-in server kept.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("QDAS_APPKEY", System.getProperty("appkey"));
        metaData.putString("QDAS_CHANNEL", System.getProperty("channel"));
        // The meta-data goes into the shadowed package info, so the package manager's application
        // info carries QDAS_APPKEY and QDAS_CHANNEL where CommonUtil.getMetaData looks for them.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("androidid"));
        StandInServer.start();

        BinaryMessenger messenger = new BinaryMessenger();
        new QdasSdkPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.trim().isEmpty()) {
                JSONObject call = new JSONObject(line);
                // Each line is a JSON object with a method name and optional arguments. opt gives
                // null when arguments are absent, and toJava returns that unchanged. Arrays and
                // objects become Lists and HashMaps, as in a decoded channel call.
                Object reply = messenger.send("qdas_sdk_plugin", new MethodCall(call.getString("method"), toJava(call.opt("arguments"))));
                System.out.println(call.getString("method") + " -> " + reply);
            }
        }

        // waits until the stand-in server has received nothing new for 7 s, 60 s at the most
        int kept = -1;
        // kept starts at -1, so the first check always passes. Counts of 0, 3, 3 end the wait
        // after two sleeps, about 14 s. The deadline is checked only before each 7 s sleep, so the
        // wait can reach about 67 s.
        for (long end = System.currentTimeMillis() + 60000; kept != StandInServer.logs().size() && System.currentTimeMillis() < end; ) {
            kept = StandInServer.logs().size();
            Thread.sleep(7000);
        }
        for (JSONObject log : StandInServer.logs()) {
            System.out.println(log.toString(2));
        }
    }

    /**
     * Converts JSON into plain Java values, recursing into arrays and objects. JSONObject.NULL
     * becomes null, and strings, numbers and booleans are returned as they are.
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
