package transforms;

import kotlin.jvm.functions.Function1;

/**
 * Lambda that the compiler made for AppSignatures. Kind 2, the only one constructed in the project,
 * writes a byte as two lowercase hex digits ("%02x").
 */
public final class CaseFunction implements Function1<Byte, CharSequence> {
    public CaseFunction(int kind) {
    }

    @Override
    public final CharSequence invoke(Byte b) {
        return String.format("%02x", b);
    }
}
