// Stand-in for the Flutter engine (not the real one): io.flutter.plugin.common.EventChannel.
// Only its EventSink is here, through which a stream's events and its end reach the listener.
package io.flutter.plugin.common;

public final class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
