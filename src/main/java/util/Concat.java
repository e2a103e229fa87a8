package util;

/** String concatenation that the compiler made for ChannelAdapter's episode label. */
public final class Concat {
    private Concat() {
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
