// Stand-in for the Flutter engine (not the real one): io.flutter.plugin.common.MethodCodec.
// Method calls and result envelopes stay Java objects here instead of ByteBuffers.
package io.flutter.plugin.common;

public interface MethodCodec {
    Object encodeMethodCall(MethodCall methodCall);

    MethodCall decodeMethodCall(Object methodCall);

    Object encodeSuccessEnvelope(Object result);

    Object encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails);

    /** Returns the result of a success envelope; throws FlutterException for an error envelope. */
    Object decodeEnvelope(Object envelope);
}
