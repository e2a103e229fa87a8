package util;

/** String concatenation that the compiler made for ChannelAdapter's episode label. */
public final class IntText {
    private IntText() {
    }

    /** Returns prefix followed by the number, e.g. ("E", 3) gives "E3". */
    public static String prefixed(int number, String prefix) {
        return prefix + number;
    }
}
