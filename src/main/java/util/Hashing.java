package util;

/** One step of a data-class hashCode that the compiler outlined for ChannelItem. */
public final class Hashing {
    private Hashing() {
    }

    /** Returns (acc + value's hash) * multiplier; a null value counts as hash 0. */
    public static int accumulate(Object value, int acc, int multiplier) {
        return (acc + (value == null ? 0 : value.hashCode())) * multiplier;
    }
}
