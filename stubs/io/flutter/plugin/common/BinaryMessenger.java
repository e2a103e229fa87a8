// Stand-in for the Flutter engine (not the real one): io.flutter.plugin.common.BinaryMessenger.
// The real messenger carries ByteBuffers between Android and Dart; this one carries the messages as
// plain Java objects in the same process, so no codec has to turn them into bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sends a message to the other side on the named channel; the callback (may be null) gets the reply. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets (or, with null, removes) the handler for messages that reach this side on the named channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** A queue on which a channel's handler runs. Here every handler runs on the caller's thread. */
    interface TaskQueue {
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }
}
