package app.channels;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Factoría de renderers que, con softwareOnly, crea los renderers de audio con el modo de
 * extensión 2, y que añade Mpeg2VideoRenderer en {@code d}.
 */
public final class SoftwareFallbackRendererFactory extends o0.f_2 {

    public final boolean softwareOnly;

    public SoftwareFallbackRendererFactory(Context context, boolean softwareOnly) {
        super(context);
        this.softwareOnly = softwareOnly;
    }

    @Override
    public void c(
            Context context,
            int extendedRendererMode,
            x0.p_2 mediaCodecSelector,
            boolean shouldPlayWithBackgroundFrame,
            androidx.media3.exoplayer.audio.f_2 audioSink,
            Handler eventHandler,
            androidx.media3.exoplayer.c_2.b_2 eventListener,
            ArrayList out
    ) {
        super.c(
                context, softwareOnly ? 2 : extendedRendererMode, mediaCodecSelector,
                shouldPlayWithBackgroundFrame, audioSink, eventHandler, eventListener, out);
    }

    @Override
    public void d(
            Context context,
            int extendedRendererMode,
            x0.p_2 mediaCodecSelector,
            boolean shouldPlayWithBackgroundFrame,
            Handler eventHandler,
            androidx.media3.exoplayer.c_2.b_2 eventListener,
            ArrayList out
    ) {
        super.d(context, extendedRendererMode, mediaCodecSelector, shouldPlayWithBackgroundFrame, eventHandler, eventListener, out);
        out.add(
                new Mpeg2VideoRenderer(5000L, eventHandler, eventListener, 50));

    }
}
