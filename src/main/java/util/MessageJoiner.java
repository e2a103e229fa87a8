package util;

/** String join that the compiler made for MainActivity's log lines. */
public final class MessageJoiner {
    private MessageJoiner() {
    }

    public static String join(String first, int firstCount, String second, int secondCount, String last) {
        return first + firstCount + second + secondCount + last;
    }
}
