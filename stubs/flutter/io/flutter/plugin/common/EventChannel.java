// Stand-in for the Flutter engine's io.flutter.plugin.common.EventChannel.
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

/**
 * EventSink has only success; Flutter's also has error and endOfStream.
 */
public class EventChannel {

    private final FlutterView messenger;
    private final String name;

    public EventChannel(FlutterView messenger, String name) {
        this.messenger=messenger;
        this.name=name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setStreamHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }
}
