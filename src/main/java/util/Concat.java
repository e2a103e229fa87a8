package util;

/** String concatenations that the compiler made. */
public final class Concat {
    private Concat() {
    }

    public static String join(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /** A builder holding the prefix, the number and the suffix, for more appends. */
    public static StringBuilder builder(int number, String prefix, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix);
    }
}
