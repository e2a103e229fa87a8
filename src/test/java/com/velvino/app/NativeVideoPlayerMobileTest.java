/*
 * Drives the inline mobile player the way the Dart side does: views are created through
 * MainActivity's registry, and methods go over native_video_player_mobile_<id>. Events the player
 * sends back are recorded as text. Each test gets a fresh MediaServer and Dart harness; streams
 * are long WAVs or ffmpeg-made MPEG-2, and server paths are given status codes to force failures.
 * Some tests reach into the player's own fields (retry counters, render view type, fallback flags)
 * to see which recovery path it took. tearDown disposes every player still listed, then stops the
 * server.
 */
package com.velvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The inline mobile player, created through MainActivity's view registry and driven over its
 * channels as the Dart side does, with streams from MediaServer on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeVideoPlayerMobileTest {
    private MediaServer server;
    private Dart dart;
    /** The calls the players made on their event channels, as "method=arguments". */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        dart = Dart.start();
    }

    @After
    public void tearDown() {
        // Iterates a copy, so disposing a player can take it off mobilePlayers without disturbing
        // the loop.
        for (Object p : new ArrayList<Object>(MainActivity.mobilePlayers)) {
            ((NativeVideoPlayerMobile) p).dispose();
        }
        server.close();
    }

    /**
     * The event handler is registered before the view exists, so events sent during creation are
     * recorded too. Each event is kept as method=arguments, for example buffering=true.
     */
    private NativeVideoPlayerMobile open(int viewId, String url, boolean casting) {
        dart.executor.dartSetMethodCallHandler("native_video_player_mobile_events_" + viewId,
                (call, result) -> events.add(call.method + "=" + call.arguments));
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        args.put("isCasting", casting);
        dart.createView("native_video_player_mobile", viewId, args);
        return (NativeVideoPlayerMobile) MainActivity.mobilePlayersByViewId.get(viewId);
    }

    private Dart.Reply call(int viewId, String method, Object args) {
        return dart.call("native_video_player_mobile_" + viewId, method, args);
    }

    /**
     * Only STATE_READY counts, not ENDED, so tests that wait on this use longStream paths. A short
     * clip could run to its end between two checks.
     */
    private static boolean ready(NativeVideoPlayerMobile p) {
        return p.mediaPlayer != null && p.mediaPlayer.getPlaybackState() == Player.STATE_READY;
    }

    @Test
    public void playsTheUrlAndReportsBuffering() {
        // The first two recorded events must be the start and end of buffering, in that order.
        NativeVideoPlayerMobile p = open(1, server.longStream("/movie.wav"), false);
        assertTrue(MainActivity.mobilePlayers.contains(p));
        assertTrue(Dart.waitFor(() -> ready(p), 20_000));
        assertEquals("buffering=true", events.get(0));
        assertEquals("buffering=false", events.get(1));
        assertTrue(server.count("/movie.wav") > 0);
    }

    @Test
    public void pauseSeekAndPosition() {
        NativeVideoPlayerMobile p = open(2, server.longStream("/movie.wav"), false);
        assertTrue(Dart.waitFor(() -> ready(p), 20_000));
        // togglePause answers the new playing state: false right after pausing.
        assertEquals(false, call(2, "togglePause", null).value);
        assertFalse(p.mediaPlayer.getPlayWhenReady());
        assertEquals(null, call(2, "seekTo", 12_000).value);
        assertTrue(Dart.waitFor(() -> ready(p), 20_000));
        // An exact 12000, because playback stays paused from the first togglePause until the last
        // one.
        assertEquals(12_000L, call(2, "getPosition", null).value);
        assertEquals(true, call(2, "togglePause", null).value);
        assertTrue(p.mediaPlayer.getPlayWhenReady());
    }

    /** getAudioTracks lists the stream's track; setAudioTrack takes it, and answers false to a bad group. */
    @Test
    public void audioTracks() {
        NativeVideoPlayerMobile p = open(3, server.longStream("/movie.wav"), false);
        assertTrue(Dart.waitFor(() -> ready(p), 20_000));
        List<?> tracks = (List<?>) call(3, "getAudioTracks", null).value;
        assertEquals(1, tracks.size());
        Map<?, ?> track = (Map<?, ?>) tracks.get(0);
        assertEquals(true, track.get("selected"));
        assertEquals("Audio 1 (unknown)", track.get("label"));
        Map<String, Object> choice = new HashMap<>();
        choice.put("group", track.get("group"));
        choice.put("track", track.get("track"));
        assertEquals(true, call(3, "setAudioTrack", choice).value);
        assertNotNull(p.audioOverride);
        // The accepted choice shows up as exactly one override in the track selection parameters.
        assertEquals(1, p.mediaPlayer.getTrackSelectionParameters().overrides.size());
        // Group 7 does not exist for this one-track stream, so the same call now answers false.
        choice.put("group", 7);
        assertEquals(false, call(3, "setAudioTrack", choice).value);
    }

    /** Fullscreen lifts the 854x480 cap of the inline view; leaving it restores the cap and a user pause. */
    @Test
    public void fullscreenLiftsTheVideoSizeCap() {
        NativeVideoPlayerMobile p = open(4, server.longStream("/movie.wav"), false);
        assertTrue(Dart.waitFor(() -> ready(p), 20_000));
        call(4, "setFullscreen", true);
        assertEquals(Integer.MAX_VALUE, p.mediaPlayer.getTrackSelectionParameters().maxVideoWidth);
        assertEquals(Integer.MAX_VALUE, p.mediaPlayer.getTrackSelectionParameters().maxVideoHeight);
        // Pauses while in fullscreen, so the checks below show that leaving fullscreen clears
        // pausedByUser and plays again.
        call(4, "togglePause", null);
        call(4, "setFullscreen", false);
        assertEquals(854, p.mediaPlayer.getTrackSelectionParameters().maxVideoWidth);
        assertEquals(480, p.mediaPlayer.getTrackSelectionParameters().maxVideoHeight);
        assertFalse(p.pausedByUser);
        assertTrue(p.mediaPlayer.getPlayWhenReady());
    }

    /** A network error retries through FallbackTask kind 6, telling Dart of the attempt on the proxied source. */
    @Test
    public void retriesAfterANetworkError() {
        // MediaServer checks the status before the body, so longStream below still gets a 404
        // until the entry is removed.
        server.statusByPath.put("/live.wav", 404);
        NativeVideoPlayerMobile p = open(5, server.longStream("/live.wav"), false);
        assertTrue(Dart.waitFor(() -> p.retryPending, 30_000));
        // After the first failure exactly one retry is pending; once the path serves again, both
        // the flag and the count are cleared.
        assertEquals(1, p.retryCount);
        server.statusByPath.remove("/live.wav");
        assertTrue(Dart.waitFor(() -> ready(p), 20_000));
        // The whole event list is the failure message, so a mismatch shows every event that was
        // sent.
        assertTrue(events.toString(), events.contains("onPrivacyAttempt={attempt=2, relay=false}"));
        assertFalse(p.retryPending);
        assertEquals(0, p.retryCount);
    }

    /** Only the players that are not casting pause when MainActivity goes to the background; onStop pauses all. */
    @Test
    public void castingPlayerKeepsPlayingWhenTheActivityPauses() {
        NativeVideoPlayerMobile inline = open(6, server.url("/a.wav"), false);
        NativeVideoPlayerMobile casting = open(7, server.url("/b.wav"), true);
        assertTrue(inline.mediaPlayer.getPlayWhenReady() && casting.mediaPlayer.getPlayWhenReady());
        // dart.controller drives the activity lifecycle: pause runs onPause and stop runs onStop.
        dart.controller.pause();
        assertFalse(inline.mediaPlayer.getPlayWhenReady());
        assertTrue(casting.mediaPlayer.getPlayWhenReady());
        dart.controller.stop();
        assertFalse(casting.mediaPlayer.getPlayWhenReady());
    }

    /**
     * A .ts URL is tried as .m3u8 first; a 403 there falls back to the .ts, remembered for the channel,
     * so the next view starts on the .ts; when that fails the memory goes and the .m3u8 is asked again.
     * The channel key leaves out loopback hosts, so the stream host is reached through 127.0.0.1 as proxy.
     */
    @Test
    public void tsAndM3u8FallBackToEachOther() {
        // System properties are global to the JVM, so they are cleared in finally.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", server.url("").replaceAll(".*:", ""));
        try {
            // Only the playlist is refused. The .ts serves ten minutes of audio, so the first view
            // settles on the .ts.
            server.statusByPath.put("/live/ch1.m3u8", 403);
            server.longStream("/live/ch1.ts");
            NativeVideoPlayerMobile first = open(8, "http://tv.example/live/ch1.ts", false);
            assertTrue(Dart.waitFor(() -> ready(first), 30_000));
            assertTrue(first.tsFallbackTried);
            assertTrue(first.currentUrl.endsWith("/live/ch1.ts"));
            // Shows that the .m3u8 was asked for before the fallback.
            assertTrue(server.count("/live/ch1.m3u8") > 0);
            first.dispose();

            // Clears the hits so the counts below see only requests from the second view.
            server.hits.clear();
            // Now the remembered .ts fails too, while the .m3u8 still answers 403.
            server.statusByPath.put("/live/ch1.ts", 404);
            NativeVideoPlayerMobile second = open(9, "http://tv.example/live/ch1.ts", false);
            // Checked right after creation: the second view starts on the remembered .ts.
            assertTrue(second.usingRememberedTs);
            assertTrue(Dart.waitFor(() -> server.count("/live/ch1.m3u8") > 0, 30_000));
            // The move back to .m3u8 comes from the format fallback, not the retry path, so
            // retryCount stays 0.
            assertEquals("asked again without a retry", 0, second.retryCount);
            assertTrue(second.currentUrl.endsWith("/live/ch1.m3u8"));
            assertFalse(second.usingRememberedTs);
            // A third view finds the memory gone and does not start on the .ts.
            open(10, "http://tv.example/live/ch1.ts", false);
            assertFalse(((NativeVideoPlayerMobile) MainActivity.mobilePlayersByViewId.get(10)).usingRememberedTs);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /**
     * A decoder that fails to start moves the video from the SurfaceView to a TextureView and
     * prepares again; once Android hands the TextureView its surface, the first frame reaches Dart.
     * The stream is MPEG-2 video made by ffmpeg; Robolectric's MediaCodec stand-in "decodes" it.
     */
    @Test
    public void decoderErrorSwitchesToTextureViewAndFirstFrameShows() throws Exception {
        // ffmpeg writes a 2 s, 160x120 MPEG-2 TS to a temp file. The file becomes the body of
        // /clip and is then deleted.
        File ts = File.createTempFile("clip", ".ts");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi",
                "-i", "testsrc2=size=160x120:rate=25", "-t", "2", "-c:v", "mpeg2video", "-f", "mpegts",
                ts.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        server.bodyByPath.put("/clip", Files.readAllBytes(ts.toPath()));
        ts.delete();
        // Starting at 1 makes only the first configure throw: getAndDecrement returns 1, then 0,
        // -1 and so on.
        AtomicInteger failures = new AtomicInteger(1);
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "video/mpeg2");
        // Registers a decoder named test.mpeg2 for video/mpeg2, so the player finds a codec for
        // this stream.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mpeg2").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false).setColorFormats(new int[] {21}).build())
                .build());
        // The two sizes are the codec's input and output buffer sizes. process copies each input
        // buffer straight to output.
        ShadowMediaCodec.addDecoder("test.mpeg2", new ShadowMediaCodec.CodecConfig(200_000, 200_000,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                        if (failures.getAndDecrement() > 0) {
                            throw new IllegalStateException("decoder failed to start");
                        }
                    }
                }));

        NativeVideoPlayerMobile p = open(11, server.url("/clip"), false);
        assertTrue(Dart.waitFor(() -> p.renderViewType == NativeVideoPlayerMobile.RenderViewType.TEXTURE_VIEW, 20_000));
        // Exactly one decoder error led to the switch.
        assertEquals(1, p.decoderErrorCount);
        // The player's view holds a container whose first child is the render view.
        View texture = ((ViewGroup) ((ViewGroup) p.getView()).getChildAt(0)).getChildAt(0);
        assertTrue(texture instanceof TextureView);
        assertTrue(Dart.waitFor(() -> ready(p), 20_000));
        // No first frame is reported yet, because the TextureView gets no surface until the
        // listener call below.
        assertFalse(events.contains("onFirstFrame=null"));
        ((TextureView) texture).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120);
        // The 2 s clip may be past its frames by now, so seeking to 0 decodes it again onto the
        // new surface.
        p.mediaPlayer.seekTo(0);
        assertTrue(events.toString(), Dart.waitFor(() -> events.contains("onFirstFrame=null"), 20_000));
        assertTrue(p.firstFrameRendered);
    }

    /**
     * Dropped frames switch to a TextureView only at 10 frames or more with the previous drop less than
     * 3 s before; the renderer's reports are delivered through the player's own analytics collector.
     */
    @Test
    public void droppedFramesSwitchToTextureView() {
        NativeVideoPlayerMobile p = open(12, server.longStream("/movie.wav"), false);
        assertTrue(Dart.waitFor(() -> ready(p), 20_000));
        // 12 frames is at least 10, but there is no earlier drop within 3 s, so the view stays a
        // SurfaceView. Dart.idle lets the posted callbacks run.
        p.mediaPlayer.getAnalyticsCollector().onDroppedFrames(12, 1000);
        Dart.idle();
        assertEquals(NativeVideoPlayerMobile.RenderViewType.SURFACE_VIEW, p.renderViewType);
        // Three more right after: 12 + 3 = 15 frames, with the previous drop under 3 s before, so
        // the view switches.
        p.mediaPlayer.getAnalyticsCollector().onDroppedFrames(3, 1000);
        Dart.idle();
        assertEquals(NativeVideoPlayerMobile.RenderViewType.TEXTURE_VIEW, p.renderViewType);
        assertTrue(((ViewGroup) ((ViewGroup) p.getView()).getChildAt(0)).getChildAt(0) instanceof TextureView);
        // The drop count starts over at 0 after the switch.
        assertEquals(0, p.droppedFrames);
    }
}
