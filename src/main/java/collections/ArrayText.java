package collections;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

/**
 * Join of a byte array that the compiler outlined for AppSignatures: kotlin's
 * {@code joinToString(separator, transform = ...)} with its other arguments left at their defaults.
 */
public final class ArrayText {
    private ArrayText() {
    }

    /**
     * defaultsMask has one bit per joinToString argument (bit 0 separator ... bit 5 transform); a set
     * bit takes that argument's default instead of the value given.
     */
    public static String joinToText(byte[] array, CharSequence separator,
            Function1<? super Byte, ? extends CharSequence> transform, int defaultsMask) {
        return ArraysKt.joinToString(array,
                (defaultsMask & 1) != 0 ? ", " : separator,
                "", "", -1, "...",
                (defaultsMask & 32) != 0 ? null : transform);
    }
}
