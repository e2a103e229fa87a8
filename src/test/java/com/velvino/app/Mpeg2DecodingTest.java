/*
 * Builds an MPEG-2 transport stream with ffmpeg, serves it from MediaServer and opens the inline
 * TV player on it through the Dart harness, drawing into a TextureView. Once the TextureView has a
 * surface, the test waits until the decoder counters show a rendered frame. It then checks that an
 * Mpeg2VideoRenderer with a decoder is among the player's renderers and that no system MPEG-2
 * decoder is reported.
 */
package com.velvino.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewGroup;

import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;

import app.channels.Mpeg2VideoRenderer;

import io.flutter.plugin.platform.PlatformView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * An MPEG-2 live channel, with no MediaCodec for video/mpeg2, is decoded by
 * Mpeg2VideoRenderer through libvivampeg2. The natives load in one class loader only, so every
 * MPEG-2 test stays in this class.
 */
@RunWith(RobolectricTestRunner.class)
public class Mpeg2DecodingTest {

    @Test
    public void inlinePlayerRendersMpeg2FramesThroughTheNativeDecoder() throws Exception {
        // Two seconds at 25 fps is 50 frames. -bf 2 adds B-frames and -g 12 sets a 12-frame group,
        // so the decoder must reorder frames. The TS goes to stdout.
        byte[] ts = ffmpeg("-f", "lavfi", "-i", "testsrc2=size=320x240:rate=25", "-t", "2",
                "-c:v", "mpeg2video", "-bf", "2", "-g", "12", "-f", "mpegts", "pipe:1");
        try (MediaServer server = new MediaServer()) {
            server.bodyByPath.put("/live/user/pass/9.ts", ts);
            Dart dart = Dart.start();
            Map<String, Object> args = new HashMap<>();
            args.put("url", server.url("/live/user/pass/9.ts"));
            args.put("useTextureView", true);
            PlatformView view = dart.createView("native_video_player", 9, args);
            NativeVideoPlayer inline = (NativeVideoPlayer) MainActivity.tvPlayersByViewId.get(9);
            // The window hands the TextureView its SurfaceTexture; the player draws into it.
            TextureView texture = (TextureView) ((ViewGroup) view.getView()).getChildAt(0);
            // The 320x240 size passed here matches the clip.
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);

            ExoPlayer player = inline.mediaPlayer;
            // Last frame of the stream is held back: some frames, not all 50.
            assertTrue("no MPEG-2 frame rendered", Dart.waitFor(() -> {
                // getVideoDecoderCounters is null until a video renderer is enabled, hence the
                // null check.
                DecoderCounters c = player.getVideoDecoderCounters();
                return c != null && c.renderedOutputBufferCount > 0;
            }, 60_000));
            Mpeg2VideoRenderer mpeg2 = null;
            // Scans every renderer. If there are several Mpeg2VideoRenderers, the last one wins;
            // if there is none, mpeg2 stays null for the assertion below.
            for (int i = 0; i < player.getRendererCount(); i++) {
                if (player.getRenderer(i) instanceof Mpeg2VideoRenderer) {
                    mpeg2 = (Mpeg2VideoRenderer) player.getRenderer(i);
                }
            }
            assertNotNull("SoftwareFallbackRendererFactory added no Mpeg2VideoRenderer", mpeg2);
            assertNotNull("frames came from another renderer", mpeg2.decoder);
            assertFalse((Boolean) Mpeg2Native.systemDecoderAvailable.getValue());
            assertTrue(player.getVideoDecoderCounters().queuedInputBufferCount > 0);
            view.dispose();
        }
    }

    /**
     * Runs ffmpeg with "-v error" put in front of the caller's arguments and its stderr inherited,
     * and returns what it wrote to stdout. Stdout is read to the end before waitFor, so a large
     * stream cannot fill the pipe and stall the process. A nonzero exit or empty output fails the
     * test.
     */
    static byte[] ffmpeg(String... args) throws Exception {
        String[] cmd = new String[args.length + 3];
        cmd[0] = "ffmpeg";
        cmd[1] = "-v";
        cmd[2] = "error";
        System.arraycopy(args, 0, cmd, 3, args.length);
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] out;
        try (InputStream in = p.getInputStream()) {
            out = in.readAllBytes();
        }
        assertTrue("ffmpeg failed", p.waitFor() == 0 && out.length > 0);
        return out;
    }
}
