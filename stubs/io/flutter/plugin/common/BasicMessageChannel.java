// Stand-in for the Flutter engine (not the real one): io.flutter.plugin.common.BasicMessageChannel.
// A message sent on the channel name reaches the handler set under that name on the other side of
// the messenger; its reply comes back to the sender's Reply (null when no handler is set there).
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this(messenger, name, codec, null);
    }

    /** The task queue is accepted and not used: handlers run on the caller's thread here. */
    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec,
            BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(T message, final Reply<T> callback) {
        messenger.send(name, codec.encodeMessage(message), callback == null ? null
                : new BinaryMessenger.BinaryReply() {
                    @Override
                    public void reply(Object reply) {
                        callback.reply(codec.decodeMessage(reply));
                    }
                });
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
