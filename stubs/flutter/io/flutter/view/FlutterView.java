// Stand-in for the Flutter engine's io.flutter.view.FlutterView: holds the handlers registered on
// each channel name, through which the Dart side (the console, the tests) reaches the app.
package io.flutter.view;

import android.content.Context;
import android.view.View;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterView extends View {

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers=new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers=new HashMap<>();

    public FlutterView(Context context) {
        super(context);
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /** The Dart side's call on a method channel. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        methodHandlers.get(channel).onMethodCall(call, result);
    }

    /** The Dart side starts listening on an event channel. */
    public void listen(String channel, EventChannel.EventSink events) {
        streamHandlers.get(channel).onListen(null, events);
    }

    /** The Dart side stops listening on an event channel. */
    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }
}
