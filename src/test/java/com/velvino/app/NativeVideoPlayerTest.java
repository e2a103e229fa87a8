/*
 * Drives the inline TV player the way the Dart side does. Views are created through MainActivity's
 * platform-view registry with a url, a title and extra key/value arguments, and methods go over
 * native_video_player_<id>. The Robolectric looper is PAUSED, so tests let posted work run with
 * Dart.waitFor or Dart.idle. Some tests make MediaServer the HTTP proxy, so an unresolvable host
 * reaches it and the per-channel memories are keyed by that host. tearDown disposes all views,
 * releases any player parked for hand-over, clears the proxy and stops the server.
 */
package com.velvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.TextureView;
import android.widget.FrameLayout;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;

import app.channels.AudioDecoderMemory;
import app.channels.StreamFormatMemory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The inline TV player, driven as the Dart side drives it: its platform view and its channel. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NativeVideoPlayerTest {
    /**
     * Each wait on the player may take up to 20 s.
     */
    private static final long WAIT = 20000;
    /** A host that is never resolved: requests for it go to the MediaServer, set as HTTP proxy. */
    private static final String REMOTE = "http://tv.invalid";

    private MediaServer server;
    private Dart dart;

    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        dart = Dart.start();
    }

    @After
    public void tearDown() {
        if (MainActivity.cachedFlutterEngine != null) {
            MainActivity.cachedFlutterEngine.getPlatformViewsController().disposeAllViews();
        }
        // Releases a player left parked by a hand-over test.
        PlayerHandoff.releaseParkedPlayer();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.close();
    }

    /**
     * Extra arguments come in key, value pairs: create(1, url, "muted", true) adds muted=true. An
     * odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    private NativeVideoPlayer create(int id, String url, Object... more) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        args.put("title", "Canal " + id);
        for (int i = 0; i < more.length; i += 2) args.put((String) more[i], more[i + 1]);
        dart.createView("native_video_player", id, args);
        return (NativeVideoPlayer) MainActivity.tvPlayersByViewId.get(id);
    }

    private NativeVideoPlayer open(int id, String url, Object... more) {
        NativeVideoPlayer p = create(id, url, more);
        awaitReady(p);
        return p;
    }

    /**
     * READY, or played on: Robolectric's audio track takes the WAV as fast as it is written, so the
     * player runs to its end within a few ms of clock and may be caught rebuffering on the way.
     */
    private static void awaitReady(NativeVideoPlayer p) {
        // On failure the message shows the playback state and the player error, or "none" when
        // there is no player.
        assertTrue("player READY " + (p.mediaPlayer == null ? "none" : p.mediaPlayer.getPlaybackState() + " " + p.mediaPlayer.getPlayerError()), Dart.waitFor(() -> {
            ExoPlayer exo = p.mediaPlayer;
            // A queued pending action is waited out before the state counts.
            if (exo == null || p.pendingActionQueued) return false;
            int state = exo.getPlaybackState();
            // BUFFERING counts only once the position has passed 0, which means playback had
            // already started.
            return state == Player.STATE_READY || state == Player.STATE_ENDED
                    || (state == Player.STATE_BUFFERING && exo.getCurrentPosition() > 0);
        }, WAIT));
    }

    private static String playing(NativeVideoPlayer p) {
        // The uri of the current media item, which shows which URL actually plays after any
        // fallback.
        return p.mediaPlayer.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private Object call(int id, String method, Object args) {
        Dart.Reply reply = dart.call("native_video_player_" + id, method, args);
        // Fails the test on no answer, an error reply or notImplemented, so callers get only real
        // values.
        assertTrue(method + " answered", reply.answered && reply.errorCode == null && !reply.notImplemented);
        return reply.value;
    }

    private Dart.Reply launch(String url, boolean live) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        args.put("title", "Canal");
        args.put("isLiveTV", live);
        // isLiveTV decides between handing the inline player over and releasing it, as the
        // lifecycle and hand-over tests show.
        return dart.call("com.velvino.app/native_player", "launchNativePlayer", args);
    }

    private void useRemoteHost() {
        String port = server.url("").substring(server.url("").lastIndexOf(':') + 1);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    /** What the player's audio renderer reports when the sink keeps finding the same small jump. */
    private static void sinkDiscontinuities(ExoPlayer exo, int count) {
        for (int i = 0; i < count; i++) {
            // The same two timestamps are sent each time. As the tests show, five reports keep the
            // player and the sixth rebuilds it.
            exo.getAnalyticsCollector().onAudioSinkError(new AudioSink.UnexpectedDiscontinuityException(1_000_000L, 1_300_000L));
        }
        // Runs the reactions posted on the paused looper.
        Dart.idle();
    }

    private static void decoderError(NativeVideoPlayer p, int code) {
        // Calls the player's own listener directly with the given error code.
        p.playerListener.onPlayerError(new PlaybackException("decoder", null, code));
        Dart.idle();
    }

    @Test
    public void viewPlaysItsUrlAndSwitchChannelPlaysTheNextOnTheSamePlayer() {
        // useTextureView makes the view's first child a TextureView.
        NativeVideoPlayer p = open(1, server.url("/a.wav"), "useTextureView", true);
        assertTrue(MainActivity.tvPlayers.contains(p));
        assertTrue(((FrameLayout) p.getView()).getChildAt(0) instanceof TextureView);
        ExoPlayer exo = p.mediaPlayer;

        // switchChannel answers true and loads on the same ExoPlayer. The server sees /b.wav
        // exactly once.
        assertEquals(Boolean.TRUE, call(1, "switchChannel", server.url("/b.wav")));
        awaitReady(p);
        assertSame(exo, p.mediaPlayer);
        assertEquals(server.url("/b.wav"), playing(p));
        assertEquals(1, server.count("/b.wav"));

        // An unknown method answers notImplemented.
        assertTrue(dart.call("native_video_player_1", "nope", null).notImplemented);
        // Disposing the view takes the player off tvPlayers and releases its ExoPlayer.
        MainActivity.cachedFlutterEngine.getPlatformViewsController().disposePlatformView(1);
        assertFalse(MainActivity.tvPlayers.contains(p));
        assertTrue(exo.isReleased());
    }

    @Test
    public void switchChannelWithoutUrlAnswersFalseAndKeepsTheChannel() {
        NativeVideoPlayer p = open(2, server.url("/a.wav"));
        int generation = p.loadGeneration;
        assertEquals(Boolean.FALSE, call(2, "switchChannel", ""));
        assertEquals(Boolean.FALSE, call(2, "switchChannel", null));
        // An unchanged loadGeneration shows that neither an empty nor a null url started a load.
        assertEquals(generation, p.loadGeneration);
        assertEquals(server.url("/a.wav"), playing(p));
        assertTrue(p.mediaPlayer.getPlayWhenReady());
    }

    @Test
    public void togglePauseAndResume() {
        NativeVideoPlayer p = open(3, server.url("/a.wav"));
        assertEquals(Boolean.FALSE, call(3, "togglePause", null));
        assertFalse(p.mediaPlayer.getPlayWhenReady());
        assertEquals(Boolean.TRUE, call(3, "togglePause", null));
        assertTrue(p.mediaPlayer.getPlayWhenReady());
        call(3, "togglePause", null);
        // resume answers null and plays even after a user pause.
        assertNull(call(3, "resume", null));
        assertTrue(p.mediaPlayer.getPlayWhenReady());
        assertTrue(p.playbackActive);
    }

    @Test
    public void mutedAtCreationThenSetMuted() {
        NativeVideoPlayer p = open(4, server.url("/a.wav"), "muted", true);
        assertEquals(0f, p.mediaPlayer.getVolume(), 0f);
        assertNull(call(4, "setMuted", false));
        assertEquals(1f, p.mediaPlayer.getVolume(), 0f);
        call(4, "setMuted", true);
        assertEquals(0f, p.mediaPlayer.getVolume(), 0f);
    }

    @Test
    public void bufferProfileFollowsThePreferenceAndChangesLive() {
        // commit writes the preference synchronously, before the view reads it.
        dart.activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.buffer_profile", "fast").commit();
        NativeVideoPlayer p = open(5, server.url("/a.wav"));
        assertEquals("fast", call(5, "getBufferProfile", null));
        // fast from the base {10000, 20000, 2000, 3000} ms: {5000, 12000, 1200, 2100}
        assertEquals(12_000_000L, p.loadControl.maxBufferUs);
        assertEquals(1_200_000L, p.loadControl.startBufferUs);

        assertEquals(Boolean.TRUE, call(5, "setBufferProfile", "stable"));
        assertEquals("stable", call(5, "getBufferProfile", null));
        // Stable from the same base, held in µs: min 16000 ms, max 40000 ms, resume 4500 ms.
        assertEquals(16_000_000L, p.loadControl.minBufferUs);
        assertEquals(40_000_000L, p.loadControl.maxBufferUs);
        assertEquals(4_500_000L, p.loadControl.resumeBufferUs);
        // An unknown profile answers false and keeps stable.
        assertEquals(Boolean.FALSE, call(5, "setBufferProfile", "huge"));
        assertEquals("stable", call(5, "getBufferProfile", null));
    }

    @Test
    public void audioTracksAreListedAndChosenUntilTheNextChannel() {
        NativeVideoPlayer p = open(6, server.url("/a.wav"));
        List<?> tracks = (List<?>) call(6, "getAudioTracks", null);
        assertEquals(1, tracks.size());
        Map<?, ?> track = (Map<?, ?>) tracks.get(0);
        assertEquals("Audio 1 (unknown)", track.get("label"));
        assertEquals(Boolean.TRUE, track.get("selected"));

        Map<String, Object> choice = new HashMap<>();
        choice.put("group", track.get("group"));
        choice.put("track", track.get("track"));
        assertEquals(Boolean.TRUE, call(6, "setAudioTrack", choice));
        assertEquals(1, p.mediaPlayer.getTrackSelectionParameters().overrides.size());
        choice.put("group", 7);
        assertEquals(Boolean.FALSE, call(6, "setAudioTrack", choice));

        call(6, "switchChannel", server.url("/b.wav"));
        // Switching channel drops the chosen audio override and clears the parameters' overrides.
        assertNull(p.audioOverride);
        assertTrue(p.mediaPlayer.getTrackSelectionParameters().overrides.isEmpty());
    }

    @Test
    public void seekToMovesThePositionThatGetPositionReports() {
        open(7, server.url("/a.wav"));
        assertNull(call(7, "seekTo", 12000));
        long position = (Long) call(7, "getPosition", null);
        // The 30 s clip plays on after the seek, so the position may have moved a little; up to 8
        // s past 12000 is allowed.
        assertTrue("position " + position, position >= 12000 && position < 20000);
        // A non-number argument must not move the position backwards.
        call(7, "seekTo", "later");
        assertTrue((Long) call(7, "getPosition", null) >= position);
    }

    @Test
    public void setMaxVideoSizeCapsTheTrackSelection() {
        NativeVideoPlayer p = open(8, server.url("/a.wav"));
        Map<String, Object> size = new HashMap<>();
        size.put("width", 640);
        size.put("height", 360);
        assertNull(call(8, "setMaxVideoSize", size));
        TrackSelectionParameters params = p.mediaPlayer.getTrackSelectionParameters();
        assertEquals(640, params.maxVideoWidth);
        assertEquals(360, params.maxVideoHeight);
        // Width 0 with no height lifts both caps to Integer.MAX_VALUE.
        size.put("width", 0);
        size.remove("height");
        call(8, "setMaxVideoSize", size);
        params = p.mediaPlayer.getTrackSelectionParameters();
        assertEquals(Integer.MAX_VALUE, params.maxVideoWidth);
        assertEquals(Integer.MAX_VALUE, params.maxVideoHeight);
    }

    @Test
    public void stalledPreviewIsPreparedAgain() {
        // Every request for this path waits until it is removed, so the player buffers with no
        // progress.
        server.heldPaths.add("/stall.wav");
        NativeVideoPlayer p = create(9, server.url("/stall.wav"));
        ExoPlayer exo = p.mediaPlayer;
        // DispatchTask 11 restarts a preview still buffering without progress after 6 s
        assertTrue(Dart.waitFor(() -> p.lastRecoveryAt > 0, WAIT));
        // At least two hits show that the stalled preview was prepared again.
        assertTrue(Dart.waitFor(() -> server.count("/stall.wav") >= 2, WAIT));
        server.heldPaths.remove("/stall.wav");
        awaitReady(p);
        // The recovery reuses the same ExoPlayer.
        assertSame(exo, p.mediaPlayer);
    }

    @Test
    public void missingPlaylistFallsBackToTheTsStream() {
        server.statusByPath.put("/live/1.m3u8", 404);
        // The player plays /live/1.ts, while videoUrl keeps the requested .m3u8.
        NativeVideoPlayer p = open(10, server.url("/live/1.m3u8"));
        assertEquals(server.url("/live/1.ts"), playing(p));
        assertEquals(server.url("/live/1.m3u8"), p.videoUrl);
        assertTrue(server.count("/live/1.m3u8") >= 1);
    }

    @Test
    public void decoderFailureRebuildsOnceWithTheSoftwareDecoder() {
        // maxRetries 0 means later failures get no retries.
        NativeVideoPlayer p = open(11, server.url("/a.wav"), "retryConfig", Map.of("maxRetries", 0));
        ExoPlayer hardware = p.mediaPlayer;
        // The first decoder failure builds a new player on the software decoder and releases the
        // hardware one.
        decoderError(p, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED);
        awaitReady(p);
        assertNotSame(hardware, p.mediaPlayer);
        assertTrue(hardware.isReleased());
        assertTrue(p.softwareDecoderUsed);

        // a second decoder failure goes to the retries, none here (retryConfig): the view waits
        ExoPlayer software = p.mediaPlayer;
        decoderError(p, PlaybackException.ERROR_CODE_DECODING_FAILED);
        assertSame(software, p.mediaPlayer);
        assertTrue(p.retryBlocked && !p.retryPending);

        // the next channel gets a new player that tries hardware again
        call(11, "switchChannel", server.url("/b.wav"));
        // The new channel gets a new player, so softwareDecoderUsed is false again.
        assertNotSame(software, p.mediaPlayer);
        assertFalse(p.softwareDecoderUsed);
        awaitReady(p);
    }

    @Test
    public void repeatedSinkDiscontinuitiesRebuildWithTheAudioWorkaround() {
        NativeVideoPlayer p = open(12, server.url("/a.wav"));
        ExoPlayer first = p.mediaPlayer;
        // Five reports leave the same player; one more triggers the rebuild with the audio
        // workaround.
        sinkDiscontinuities(first, 5);
        assertSame(first, p.mediaPlayer);
        sinkDiscontinuities(first, 1);
        awaitReady(p);
        assertNotSame(first, p.mediaPlayer);
        assertTrue(p.audioWorkaround && p.audioFallbackTried);
    }

    @Test
    public void lifecyclePausesResumesAndReleasesForFullscreen() {
        NativeVideoPlayer p = open(13, server.url("/a.wav"));
        ExoPlayer exo = p.mediaPlayer;
        // Lifecycle pause and resume flip playWhenReady on the same player.
        dart.controller.pause();
        assertFalse(exo.getPlayWhenReady());
        dart.controller.resume();
        assertTrue(exo.getPlayWhenReady());

        // A non-live launch releases the inline player for fullscreen and leaves mediaPlayer null.
        launch(server.url("/film.mp4"), false);
        assertTrue(p.releasedForFullscreen);
        assertNull(p.mediaPlayer);
        assertTrue(exo.isReleased());

        // back from fullscreen: a new player for the same channel
        dart.controller.pause();
        // The pause and resume after the launch bring a new player for the same url.
        dart.controller.resume();
        awaitReady(p);
        assertEquals(server.url("/a.wav"), playing(p));

        ExoPlayer second = p.mediaPlayer;
        dart.activity.finish();
        // Finishing and destroying the activity releases the current player.
        dart.controller.pause().stop().destroy();
        assertTrue(second.isReleased());
    }

    @Test
    public void liveTvLaunchHandsTheInlinePlayerOver() {
        // a live channel still loading: the hand-over takes a player READY or BUFFERING
        server.heldPaths.add("/live/5.ts");
        String url = server.url("/live/5.ts");
        NativeVideoPlayer p = create(14, url);
        // The held path never answers, so the player stays in BUFFERING.
        assertTrue(Dart.waitFor(() -> p.mediaPlayer.getPlaybackState() == Player.STATE_BUFFERING, WAIT));
        ExoPlayer exo = p.mediaPlayer;
        // A live launch detaches the player instead of releasing it, and PlayerHandoff.claim with
        // the same url returns it.
        launch(url, true);
        assertTrue(p.isDetachedForHandoff);
        assertNull(p.mediaPlayer);
        assertFalse(exo.isReleased());
        assertSame(exo, PlayerHandoff.claim(url));
        // Released by the test once it has been claimed.
        exo.release();
    }

    /** A channel whose .m3u8 fails but whose .ts plays starts on the .ts until the .ts fails. */
    @Test
    public void tsOnlyChannelIsRememberedAndForgotten() {
        useRemoteHost();
        String url = REMOTE + "/live/7.m3u8";
        server.statusByPath.put("/live/7.m3u8", 404);
        NativeVideoPlayer p = open(15, url);
        assertEquals(REMOTE + "/live/7.ts", playing(p));
        // Remembered under the url without its extension, with a value above 0.
        assertTrue(StreamFormatMemory.prefs(dart.activity).getLong(REMOTE + "/live/7", 0) > 0);

        call(15, "switchChannel", REMOTE + "/live/8.ts");
        awaitReady(p);
        // Counts the playlist hits before going back to channel 7; an equal count afterwards shows
        // the .m3u8 was not asked again.
        long playlistHits = server.count("/live/7.m3u8");
        call(15, "switchChannel", url);
        awaitReady(p);
        assertEquals(REMOTE + "/live/7.ts", playing(p));
        assertEquals(playlistHits, server.count("/live/7.m3u8"));

        // Once the remembered .ts fails, the channel's entry is removed.
        server.statusByPath.put("/live/7.ts", 404);
        call(15, "switchChannel", url);
        assertTrue(Dart.waitFor(() -> !StreamFormatMemory.prefs(dart.activity).contains(REMOTE + "/live/7"), WAIT));
    }

    /** A channel rescued by the audio workaround starts with it; a second failure ends the rescues. */
    @Test
    public void audioDecoderChoiceIsRememberedPerChannel() {
        useRemoteHost();
        String url = REMOTE + "/live/9.ts";
        NativeVideoPlayer p = open(16, url);
        // Six reports rebuild the player with the workaround, and the channel is remembered.
        sinkDiscontinuities(p.mediaPlayer, 6);
        awaitReady(p);
        assertTrue(AudioDecoderMemory.isRemembered(dart.activity, url));

        call(16, "switchChannel", REMOTE + "/live/8.ts");
        // Another channel starts without the workaround.
        assertFalse(p.audioWorkaround);
        awaitReady(p);
        call(16, "switchChannel", url);
        // Going back to the remembered channel starts with the workaround on.
        assertTrue(p.audioWorkaround);
        awaitReady(p);

        // the workaround does not cure it: a second rescue marks the channel, which gets no more
        sinkDiscontinuities(p.mediaPlayer, 6);
        awaitReady(p);
        assertTrue(p.audioFallbackTried);
        // A second rescue marks the channel as terminal and forgets the remembered choice.
        sinkDiscontinuities(p.mediaPlayer, 6);
        assertTrue(AudioDecoderMemory.isTerminalMarked(dart.activity, url));
        assertFalse(AudioDecoderMemory.isRemembered(dart.activity, url));
        call(16, "switchChannel", REMOTE + "/live/8.ts");
        awaitReady(p);
        call(16, "switchChannel", url);
        // A terminal-marked channel starts without the workaround.
        assertFalse(p.audioWorkaround);
        awaitReady(p);
        ExoPlayer exo = p.mediaPlayer;
        sinkDiscontinuities(exo, 6);
        // Six more reports keep the same player and queue nothing.
        assertSame(exo, p.mediaPlayer);
        assertFalse(p.pendingActionQueued);
    }
}
