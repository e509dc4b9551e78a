/*
 * Stand-in for the Flutter engine's BinaryMessenger (the host is not rebuilt here). It joins each
 * channel name to the handler a plugin sets on it. The host side calls that handler by name, as
 * Dart's invokeMethod would, and receives what the plugins invoke back on a channel. Messages are
 * handed on directly on the calling thread; nothing is encoded.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> hostReceivers =
            new ConcurrentHashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Host side: calls the platform handler of channel; with none set, notImplemented. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** Host side: receiver gets each call a plugin invokes on channel. */
    public void setHostReceiver(String channel, MethodChannel.MethodCallHandler receiver) {
        hostReceivers.put(channel, receiver);
    }

    void invokeOnHost(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.MethodCallHandler receiver = hostReceivers.get(channel);
        MethodChannel.Result reply = callback != null ? callback : IGNORED_REPLY;
        if (receiver == null) {
            reply.notImplemented();
        } else {
            receiver.onMethodCall(call, reply);
        }
    }

    private static final MethodChannel.Result IGNORED_REPLY = new MethodChannel.Result() {
        @Override public void success(Object result) {}
        @Override public void error(String errorCode, String errorMessage, Object errorDetails) {}
        @Override public void notImplemented() {}
    };
}
