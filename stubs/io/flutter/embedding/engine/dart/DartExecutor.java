// Stand-in for the Flutter engine (not the real one): io.flutter.embedding.engine.dart.DartExecutor.
// There is no Dart VM. The executor is the Android side's BinaryMessenger and holds, in the same
// process, the "Dart side": another BinaryMessenger that tests and the start example use, through
// the dart* methods, in place of Dart code. A message sent on one side reaches the handler set under the
// same channel name on the other side, at once and on the sender's thread; the reply goes back to the
// sender's callback. With no handler there, the reply is null (a MethodChannel caller then gets
// notImplemented()). Each reply may be given once.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCodec;
import io.flutter.plugin.common.StandardMethodCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DartExecutor implements BinaryMessenger {
    /** Handlers set on the Android side, for messages coming from Dart. */
    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    /** Handlers set on the Dart side, for messages coming from Android. */
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();

    private final BinaryMessenger dartMessenger = new BinaryMessenger() {
        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            deliver(platformHandlers, channel, message, callback);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            setHandler(dartHandlers, channel, handler);
        }
    };

    public DartExecutor() {
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** Android to Dart. */
    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        deliver(dartHandlers, channel, message, callback);
    }

    /** Sets the Android-side handler for messages from Dart on this channel. */
    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        setHandler(platformHandlers, channel, handler);
    }

    // ---- Dart side (stand-in only) ----

    /** Dart calls a method on a channel; result gets success, error or notImplemented (may be null). */
    public void dartInvokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        new MethodChannel(dartMessenger, channel).invokeMethod(method, arguments, result);
    }

    /** Dart sets (or, with null, removes) its handler for the methods Android invokes on a channel. */
    public void dartSetMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        new MethodChannel(dartMessenger, channel).setMethodCallHandler(handler);
    }

    /**
     * Dart listens on an EventChannel: the stream's events reach events.success/error, its end
     * events.endOfStream. A failed "listen" call also reaches events.error; with no stream handler
     * on the channel, the code is "MissingPluginException".
     */
    public void dartListen(final String channel, Object arguments, final EventChannel.EventSink events) {
        final MethodCodec codec = StandardMethodCodec.INSTANCE;
        dartMessenger.setMessageHandler(channel, new BinaryMessageHandler() {
            @Override
            public void onMessage(Object message, BinaryReply reply) {
                reply.reply(null);
                if (message == null) {
                    events.endOfStream();
                    return;
                }
                Object event;
                try {
                    event = codec.decodeEnvelope(message);
                } catch (io.flutter.plugin.common.FlutterException e) {
                    events.error(e.code, e.getMessage(), e.details);
                    return;
                }
                events.success(event);
            }
        });
        dartInvokeMethod(channel, "listen", arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                events.error(errorCode, errorMessage, errorDetails);
            }

            @Override
            public void notImplemented() {
                events.error("MissingPluginException", "No implementation found for listen on channel " + channel, null);
            }
        });
    }

    private static void setHandler(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(Map<String, BinaryMessageHandler> handlers, String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            if (callback != null) {
                callback.reply(null);
            }
            return;
        }
        OnceReply reply = new OnceReply(callback);
        try {
            handler.onMessage(message, reply);
        } catch (RuntimeException e) {
            Log.e("DartMessenger", "Uncaught exception in binary message listener", e);
            if (!reply.done.get()) {
                reply.reply(null);
            }
        }
    }

    private static final class OnceReply implements BinaryReply {
        private final BinaryReply callback;
        final AtomicBoolean done = new AtomicBoolean(false);

        OnceReply(BinaryReply callback) {
            this.callback = callback;
        }

        @Override
        public void reply(Object reply) {
            if (done.getAndSet(true)) {
                throw new IllegalStateException("Reply already submitted");
            }
            if (callback != null) {
                callback.reply(reply);
            }
        }
    }
}
