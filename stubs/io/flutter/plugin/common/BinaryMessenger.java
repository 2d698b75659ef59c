/*
 * Stand-in for the Flutter engine's messenger between the Dart side and the platform: a plain
 * messenger that delivers a method call to the handler set for its channel, on the caller's thread,
 * and hands back what the handler answered through Result.success.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter's BinaryMessenger is an interface that passes encoded ByteBuffers with reply callbacks;
 * this class hands MethodCall objects over directly and synchronously.
 */
public final class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<String, MethodChannel.MethodCallHandler>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Sends a call as the Dart side would.
     *
     * @return what the handler answered, or null when it sent no reply
     * @throws IllegalStateException when no handler is set for the channel
     */
    public Object send(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("no handler on channel " + channel);
        }
        final Object[] reply = new Object[1];
        handler.onMethodCall(call, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }
        });
        return reply[0];
    }
}
