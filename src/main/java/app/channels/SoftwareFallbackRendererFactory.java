/*
 * Extends Media3's DefaultRenderersFactory by overriding both renderer-building hooks. When
 * softwareOnly is set, the parent builds the audio renderers with extended renderer mode 2. The
 * parent builds the video renderers as usual, and one Mpeg2VideoRenderer is added after them.
 * softwareOnly is fixed at construction, so a different setting needs a new factory.
 */
package app.channels;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;

/**
 * Factoría de renderers que, con softwareOnly, crea los renderers de audio con el modo de
 * extensión 2, y que añade Mpeg2VideoRenderer en {@code buildVideoRenderers}.
 */
public final class SoftwareFallbackRendererFactory extends DefaultRenderersFactory {

    public final boolean softwareOnly;

    public SoftwareFallbackRendererFactory(Context context, boolean softwareOnly) {
        super(context);
        this.softwareOnly = softwareOnly;
    }

    @Override
    public void buildAudioRenderers(
            Context context,
            int extendedRendererMode,
            MediaCodecSelector mediaCodecSelector,
            boolean shouldPlayWithBackgroundFrame,
            AudioSink audioSink,
            Handler eventHandler,
            AudioRendererEventListener eventListener,
            ArrayList out
    ) {
        // When softwareOnly is false, the caller's extendedRendererMode passes through unchanged.
        // Only the mode argument is replaced; the sink and listeners are the ones the caller
        // supplied.
        super.buildAudioRenderers(
                context, softwareOnly ? 2 : extendedRendererMode, mediaCodecSelector,
                shouldPlayWithBackgroundFrame, audioSink, eventHandler, eventListener, out);
    }

    @Override
    public void buildVideoRenderers(
            Context context,
            int extendedRendererMode,
            MediaCodecSelector mediaCodecSelector,
            boolean shouldPlayWithBackgroundFrame,
            Handler eventHandler,
            VideoRendererEventListener eventListener,
            long allowedVideoJoiningTimeMs,
            ArrayList out
    ) {
        // Video renderers ignore softwareOnly: the parent receives the caller's mode and joining
        // time unchanged.
        super.buildVideoRenderers(context, extendedRendererMode, mediaCodecSelector, shouldPlayWithBackgroundFrame, eventHandler, eventListener, allowedVideoJoiningTimeMs, out);
        // Appended after the parent's renderers, so it sits at the end of out. It is built with
        // the fixed values 5000 and 50 and shares the caller's event handler and listener.
        out.add(
                new Mpeg2VideoRenderer(5000L, eventHandler, eventListener, 50));

    }
}
