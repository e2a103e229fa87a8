package strings;

/** Tail of a data-class toString that the compiler outlined for ChannelItem. */
public final class StringBuilders {
    private StringBuilders() {
    }

    /** Appends value and tail to sb and returns the whole text. */
    public static String appendAndBuild(StringBuilder sb, Object value, String tail) {
        return sb.append(value).append(tail).toString();
    }
}
