package app.channels;

import com.velvino.app.Mpeg2Native;

import java.util.Collection;

/** Indica si el sistema ofrece algún decoder para video/mpeg2. */
public final class Mpeg2DecoderAvailability implements f6.a_2 {
    public Mpeg2DecoderAvailability() {
    }

    @Override
    public final Object b() {
        R5.k_2 decoderFactory = Mpeg2Native.decoderFactory;
        boolean found = false;
        try {
            // A query failure counts as no decoder and returns false instead of propagating.
            Collection decoderInfos = x0.r_2.d("video/mpeg2", false, false);
            found = !decoderInfos.isEmpty();
            return found;
        } catch (x0.r_2.b_2 ignored) {
            return found;
        }
    }
}
