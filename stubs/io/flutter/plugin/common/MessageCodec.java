// Stand-in for the Flutter engine (not the real one): io.flutter.plugin.common.MessageCodec.
// Messages stay Java objects here, so encoding and decoding hand over an object, not a ByteBuffer.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
    Object encodeMessage(T message);

    T decodeMessage(Object message);
}
