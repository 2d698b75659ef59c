/*
 * Connects a Flutter method channel named "qdas_sdk_plugin" to the native QdasSdk analytics calls.
 * Attaching to the engine opens the channel, makes this object its handler and stores the
 * application context in a static field that most handlers pass to QdasSdk. onMethodCall switches
 * on the method name, reads positional arguments from a list and forwards them. Only
 * getPlatformVersion answers through result, and exceptions raised inside the dispatch are logged
 * rather than returned to Dart.
 */
package qdas.flutter.plugin;

import android.app.Application;
import android.content.Context;

import app.QdasSdk;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.List;
import java.util.Map;

/**
 * QdasSdkPlugin
 */
public class QdasSdkPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Static, so it is shared by every instance. It is set on attach and is not cleared on detach.
     */
    private static Context context;
    /**
     * Tag used when onMethodCall logs a failed dispatch.
     */
    private static String logTag = "QHStatAgent_Flutter_SDK";

    /**
     * The MethodChannel that will the communication between Flutter and native Android
     * 该通道用作 Flutter 与 Android 通信
     * This local reference serves to register the plugin with the Flutter Engine and unregister it when the Flutter Engine is detached from the Activity
     * 保持对它的本地引用是为了在 Flutter 引擎连接时注册插件，以及在 Flutter 引擎脱离时解除插件的注册。
     */
    private MethodChannel channel;

    /**
     * Gives the plugin its context before the engine attaches it; an app calls it in
     * Application.onCreate().
     */
    public static void setContext(Context context) {
        QdasSdkPlugin.context = context;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "qdas_sdk_plugin");
        channel.setMethodCallHandler(this);
        // Replaces any context given earlier through setContext with the binding's application
        // context.
        context = binding.getApplicationContext();
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Only the handler is removed, so calls that arrive after detach are no longer routed
        // here.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // This check sits outside the try block, so the exception is not logged and swallowed like
        // the others but propagates out of onMethodCall.
        if (null == context) {
            throw new RuntimeException(" context is null  please call QdasSdkPlugin.setContext(this) in Application.onCreate()");
        }
        try {
            // Arguments are read as a positional list. Methods that take no arguments never touch
            // args, so a null argument is harmless for them.
            List<Object> args = (List<Object>) call.arguments;

            switch (call.method) {
                case "registerActivity": {
                    registerActivity(context);
                    break;
                }
                case "initCommon": {
                    // do nothing
                    break;
                }
                case "onEvent": {
                    onEvent(args);
                    break;
                }
                case "setPageCollectionModeAuto": {
                    setPageCollectionModeAuto();
                    break;
                }
                case "setPageCollectionModeManual": {
                    setPageCollectionModeManual();
                    break;
                }
                case "onPageStart": {
                    onPageStart(args);
                    break;
                }
                case "onPageEnd":
                    onPageEnd(args);
                    break;
                case "onAccountLogin": {
                    accountLogin(args);
                    break;
                }
                case "onAccountLoginWithProvider": {
                    accountLoginWithProvider(args);
                    break;
                }
                case "onAccountLogout": {
                    accountLogout();
                    break;
                }
                case "onError": {
                    onError(args);
                    break;
                }
                case "upload": {
                    upload();
                    break;
                }
                case "setLogEnable":
                    setLogEnable(args);
                    break;
                case "getPlatformVersion":
                    // The only branch that replies, sending the OS release string prefixed with
                    // "Android ".
                    result.success("Android " + android.os.Build.VERSION.RELEASE);
                    break;
                // Unknown method names are ignored without any reply.
                default:
                    break;
            }
        } catch (Exception e) {
            // Catches cast failures and IndexOutOfBoundsException from argument lists that are too
            // short; the Dart caller receives no error.
            io.flutter.Log.e(logTag, "onMethodCall", e);
        }
    }

    private void setLogEnable(List<Object> args) {
        // Expects a Boolean at index 0; an empty list throws here and is logged by onMethodCall.
        Boolean enabled = (Boolean) args.get(0);
        QdasSdk.setLogEnable(enabled);
    }

    private void upload() {
        QdasSdk.upload(context);
    }


    private void onError(List<Object> args) {
        // Requires two strings: the error message at index 0 and the stack trace at index 1.
        String ex = (String) args.get(0);
        String stackTrace = (String) args.get(1);
        QdasSdk.onError(context, ex, stackTrace);
    }

    private void accountLogout() {
        QdasSdk.onAccountLogout();
    }

    private void accountLoginWithProvider(List<Object> args) {
        // The uid is read from index 0 and the provider from index 1.
        String uid = (String) args.get(0);
        String provider = (String) args.get(1);
        QdasSdk.onAccountLoginWithProvider(uid, provider);
    }

    private void accountLogin(List<Object> args) {
        String uid = (String) args.get(0);
        QdasSdk.onAccountLogin(uid);
    }

    private void onPageEnd(List<Object> args) {
        String pageName = (String) args.get(0);
        QdasSdk.onPageEnd(context, pageName);
    }

    private void onPageStart(List<Object> args) {
        String pageName = (String) args.get(0);
        QdasSdk.onPageStart(context, pageName);
    }

    /**
     * Manual and automatic modes call the same QdasSdk setter and differ only in the flag.
     */
    private void setPageCollectionModeManual() {
        QdasSdk.setAutoPageCollection(context, false);
    }

    private void setPageCollectionModeAuto() {
        QdasSdk.setAutoPageCollection(context, true);
    }

    private void onEvent(List<Object> args) {
        String eventId = (String) args.get(0);
        Map<String, Object> param = null;
        // The parameter map is optional. For ["click"], param stays null and QdasSdk.onEvent
        // receives null; for ["click", {"id": 3}], the map is passed through.
        if (args.size() > 1) {
            param = (Map<String, Object>) args.get(1);
        }
        QdasSdk.onEvent(context, eventId, param);
    }

    private void registerActivity(Context context) {
        // The parameter shadows the static field, but onMethodCall passes that field in. The
        // application context from getApplicationContext is the app's Application object, so this
        // cast holds.
        Application app = (Application) context.getApplicationContext();
        QdasSdk.registerActivityLifecycle(app);
    }
}
