// Stand-in for the Pigeon messages of a Flutter plugin (not the real plugin): the error wrapper
// that turns a throwable into the reply list the Dart side reads.
package io.flutter.plugins.urllauncher;

import java.util.ArrayList;

public class Messages {
    public static ArrayList<Object> wrapError(Throwable exception) {
        ArrayList<Object> errorList = new ArrayList<>(3);
        errorList.add(exception.toString());
        errorList.add(exception.getClass().getSimpleName());
        errorList.add("Cause: " + exception.getCause() + ", Stacktrace: " + android.util.Log.getStackTraceString(exception));
        return errorList;
    }
    /** Error with a code, a message and details, as the Dart side receives it. */
    public static class FlutterError extends RuntimeException {
        public FlutterError(String code, String message, Object details) {
            super(message);
        }
    }
}
