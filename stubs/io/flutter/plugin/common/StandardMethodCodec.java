// Stand-in for the Flutter engine (not the real one): io.flutter.plugin.common.StandardMethodCodec.
// A method call passes as the MethodCall object itself; a result passes as a small envelope object
// that says success (with the value) or error (with code, message and details).
package io.flutter.plugin.common;

public final class StandardMethodCodec implements MethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {
    }

    @Override
    public Object encodeMethodCall(MethodCall methodCall) {
        return methodCall;
    }

    @Override
    public MethodCall decodeMethodCall(Object methodCall) {
        if (methodCall instanceof MethodCall) {
            return (MethodCall) methodCall;
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    @Override
    public Object encodeSuccessEnvelope(Object result) {
        return new Envelope(true, result, null, null, null);
    }

    @Override
    public Object encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return new Envelope(false, null, errorCode, errorMessage, errorDetails);
    }

    @Override
    public Object decodeEnvelope(Object envelope) {
        if (!(envelope instanceof Envelope)) {
            throw new IllegalArgumentException("Envelope corrupted");
        }
        Envelope e = (Envelope) envelope;
        if (e.success) {
            return e.result;
        }
        throw new FlutterException(e.code, e.message, e.details);
    }

    private static final class Envelope {
        final boolean success;
        final Object result;
        final String code;
        final String message;
        final Object details;

        Envelope(boolean success, Object result, String code, String message, Object details) {
            this.success = success;
            this.result = result;
            this.code = code;
            this.message = message;
            this.details = details;
        }
    }
}
