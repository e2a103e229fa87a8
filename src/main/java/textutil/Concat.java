package textutil;

/** String concatenations that the compiler made. */
public final class Concat {
    private Concat() {
    }

    public static String join(String first, String second) {
        return first + second;
    }

    /** A builder holding the prefix, the number and the suffix, for more appends. */
    public static StringBuilder builder(int number, String prefix, String suffix) {
        return new StringBuilder(prefix).append(number).append(suffix);
    }
}
