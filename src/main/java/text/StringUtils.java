package text;

/** String helper that the compiler made: the prefix followed by the number. */
public final class StringUtils {
    private StringUtils() {
    }

    public static String numbered(int number, String prefix) {
        return prefix + number;
    }
}
