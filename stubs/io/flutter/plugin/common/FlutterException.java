// Stand-in for the Flutter engine (not the real one): io.flutter.plugin.common.FlutterException,
// the error a result envelope carries back to the side that made the call.
package io.flutter.plugin.common;

public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
