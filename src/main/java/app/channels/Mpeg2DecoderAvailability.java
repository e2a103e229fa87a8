/*
 * Function0 whose invoke asks Media3's MediaCodecUtil for video/mpeg2 decoders and returns the
 * answer as a Boolean; a failed query counts as no decoder.
 */
package app.channels;

import com.velvino.app.Mpeg2Native;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.Collection;

/** Indica si el sistema ofrece algún decoder para video/mpeg2. */
public final class Mpeg2DecoderAvailability implements kotlin.jvm.functions.Function0 {
    public Mpeg2DecoderAvailability() {
    }

    @Override
    public final Object invoke() {
        kotlin.Lazy systemDecoderAvailable = Mpeg2Native.systemDecoderAvailable;
        boolean found = false;
        try {
            // Both flags false: only non-secure, non-tunneling decoders are listed.
            Collection decoderInfos = MediaCodecUtil.getDecoderInfos("video/mpeg2", false, false);
            found = !decoderInfos.isEmpty();
            return found;
        } catch (MediaCodecUtil.DecoderQueryException ignored) {
            return found;
        }
    }
}
