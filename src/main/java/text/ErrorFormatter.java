package text;

/** String helper that the compiler made for the error paths. */
public final class ErrorFormatter {
    private ErrorFormatter() {
    }

    public static String causeDescription(String prefix, Object cause, String middle, String stackTrace) {
        return prefix + cause + middle + stackTrace;
    }
}
