/*
 * Stand-in for the Flutter engine's plugin interface, as QdasSdkPlugin imports it: c attaches the
 * plugin to the engine, g detaches it. Not the engine: the binding hands on the application context
 * and a plain BinaryMessenger.
 */
package io.flutter.embedding.engine.i;

import android.content.Context;

import h.a.c.a.BinaryMessenger;

public interface FlutterPlugin {

    void c(FlutterPluginBinding binding);

    void g(FlutterPluginBinding binding);

    final class FlutterPluginBinding {
        private final Context applicationContext;
        private final BinaryMessenger binaryMessenger;

        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }
}
