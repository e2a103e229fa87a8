/*
 * Exercises the fullscreen PlayerActivity end to end. Arguments go into launchNativePlayer, the
 * activity Intent it started is captured, and that Intent is built into a real activity, which
 * then plays from a local MediaServer. PlayerHarness keeps the shared state: server, Dart, the
 * pending launch reply, the started Intent and the activity controller. Tests then push remote
 * keys and remote_control calls, click controls and list rows, and poll with Dart.waitFor until
 * the player reaches the expected url, position or flag. Server-side hooks (status overrides, held
 * paths and request counts) stand in for stream failures, slow logos and playlist behaviour.
 */
package com.velvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import app.channels.ChannelAdapter;

import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The fullscreen player's jobs, driven as the Dart side drives them. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest extends PlayerHarness {
    @Test
    public void vodReadsExtrasPlaysFromStartAndFinishAnswersTheLaunch() {
        String url = server.url("/movie/u/p/1.wav");
        // The extras cover every kind of value Dart can send: ints, longs, doubles, booleans and a
        // nested map of UI labels.
        PlayerActivity pa = launch(map("url", url, "title", "Film", "startPosition", 12_000,
                "preferredAudioLanguage", "en", "contentType", "movie", "streamId", "1",
                "subtitleTextColor", 0xFFFFFF00L, "subtitleFontSize", 20.0,
                "labels", map("next_episode", "Siguiente")));
        assertEquals("Film", pa.mediaTitle);
        assertEquals("en", pa.preferredAudioLanguage);
        // No subtitle language is passed, so "es" here is the activity's own default.
        assertEquals("es", pa.preferredSubtitleLanguage);
        // The long 0xFFFFFF00L is expected back as the int 0xFFFFFF00 (-256), so the colour is
        // narrowed to 32 bits.
        assertEquals(0xFFFFFF00, pa.subtitleTextColor);
        assertEquals(20.0, pa.subtitleFontSize, 0);
        assertEquals("Siguiente", ((TextView) control(pa, R.id.next_episode_label)).getText().toString());
        assertEquals("Film", ((TextView) control(pa, R.id.title_text)).getText().toString());
        waitPlaying(pa, url);
        assertTrue(pa.player.getCurrentPosition() >= 12_000);
        // The launch reply stays pending while the player is open; it is only answered once the
        // activity finishes and its result reaches MainActivity.
        assertFalse(launchReply.answered);

        pa.onBackPressed();
        assertTrue(pa.isFinishing());
        // Robolectric does not deliver activity results by itself, so the player's result code and
        // Intent are handed to MainActivity here. That completes the launch call with TRUE.
        shadowOf(dart.activity).receiveResult(started.intent, shadowOf(pa).getResultCode(), shadowOf(pa).getResultIntent());
        assertEquals(Boolean.TRUE, launchReply.value);
    }

    @Test
    public void launchWithoutUrlIsRefusedAndAnEmptyIntentCloses() {
        Dart.Reply reply = dart.call(NATIVE, "launchNativePlayer", map("title", "x"));
        assertEquals("INVALID_ARGUMENT", reply.errorCode);
        assertNull(shadowOf(dart.activity).getNextStartedActivity());

        // An Intent with no extras must make the activity finish during setup without ever
        // creating a player.
        PlayerActivity pa = Robolectric.buildActivity(PlayerActivity.class, new Intent()).setup().get();
        assertTrue(pa.isFinishing());
        assertNull(pa.player);
    }

    @Test
    public void liveAdoptsTheInlinePlayerAndOpensItsOwnWhenTheHandOffFails() {
        String url = server.longStream("/live/u/p/5.wav");
        NativeVideoPlayer inline = (NativeVideoPlayer) dart.createView("native_video_player", 7, map("url", url, "title", "Cinco"));
        // The inline view has to be READY before the launch; only a prepared player is expected to
        // be handed to the fullscreen activity.
        assertTrue(Dart.waitFor(() -> inline.mediaPlayer != null && inline.mediaPlayer.getPlaybackState() == Player.STATE_READY, 20_000));
        ExoPlayer exo = inline.mediaPlayer;
        // The request count before the launch lets the test prove that adopting the player opens
        // no new connection to the stream.
        long opened = server.count("/live/u/p/5.wav");

        PlayerActivity pa = launch(map("url", url, "title", "Cinco", "isLiveTV", true));
        // The fullscreen activity takes over the same ExoPlayer instance, and the inline view's
        // reference is cleared so the two never drive one player together.
        assertSame(exo, pa.player);
        assertTrue(pa.adoptedPreviewPlayer && pa.handoffActive);
        assertNull(inline.mediaPlayer);
        assertEquals(opened, server.count("/live/u/p/5.wav"));
        controller.pause().stop().destroy();

        // a parked player that nobody claims in time is released: the player opens the url itself
        String url2 = server.longStream("/live/u/p/6.wav");
        NativeVideoPlayer inline2 = (NativeVideoPlayer) dart.createView("native_video_player", 8, map("url", url2, "title", "Seis"));
        assertTrue(Dart.waitFor(() -> inline2.mediaPlayer != null && inline2.mediaPlayer.getPlaybackState() == Player.STATE_READY, 20_000));
        ExoPlayer parked = inline2.mediaPlayer;
        launchReply = dart.call(NATIVE, "launchNativePlayer", map("url", url2, "title", "Seis", "isLiveTV", true));
        started = shadowOf(dart.activity).getNextStartedActivityForResult();
        // The main looper is advanced past PARK_TIMEOUT_MS before the activity is built, so the
        // parked player is released with nobody claiming it.
        ShadowLooper.idleMainLooper(PlayerHandoff.PARK_TIMEOUT_MS + 1, TimeUnit.MILLISECONDS);
        long opened2 = server.count("/live/u/p/6.wav");
        // Because the handoff expired, the new activity must build a different player and open
        // url2 itself, which the rising request count confirms.
        PlayerActivity pa2 = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup().get();
        assertFalse(pa2.adoptedPreviewPlayer);
        assertNotSame(parked, pa2.player);
        waitPlaying(pa2, url2);
        assertTrue(server.count("/live/u/p/6.wav") > opened2);
    }

    @Test
    public void zappingWithRemoteKeysAndTheChannelList() {
        String a = server.url("/live/u/p/11.wav");
        String b = server.url("/live/u/p/12.wav");
        String c = server.url("/live/u/p/13.wav");
        PlayerActivity pa = launch(map("url", a, "title", "A", "isLiveTV", true, "streamId", "11",
                "channelList", List.of(channel("11", "A", a), channel("12", "B", b), channel("13", "C", c))));
        waitPlaying(pa, a);
        // The controller is hidden before the DOWN key is sent, so the test covers key handling
        // with no controls on screen.
        pa.playerView.hideController();

        // A remote_control reply's toString is "success null" when the call succeeded with no
        // value.
        assertEquals("success null", remote("inject_key", map("key", "DOWN")).toString());
        waitPlaying(pa, b);
        // DOWN moves from index 0 (A, id 11) to index 1 (B). The info bar shows the new name and
        // becomes visible.
        assertEquals(1, pa.currentChannelIndex);
        assertEquals("B", pa.infoChannelName.getText().toString());
        assertEquals(View.VISIBLE, pa.infoBar.getVisibility());

        remote("inject_key", map("key", "MENU"));
        assertEquals(View.VISIBLE, pa.channelListOverlay.getVisibility());
        // MENU opens the channel overlay, and its adapter holds all 3 entries from channelList.
        assertEquals(3, pa.channelListRecycler.getAdapter().getItemCount());
        clickRow(pa.channelListRecycler, 2);
        waitPlaying(pa, c);
        assertEquals(View.GONE, pa.channelListOverlay.getVisibility());
        assertEquals("13", pa.currentChannelId);
        // The account's path (user/password) never reaches the log.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("/u/p/")));
    }

    @Test
    public void aRowReboundWithoutLogoKeepsTheDefaultLogo() {
        String a = server.url("/live/u/p/11.wav");
        // The logo body is served as raw bytes, and the path is held so that the response for row
        // 0's logo stays open while the row is rebound.
        server.bodyByPath.put("/logo.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        server.heldPaths.add("/logo.png");
        Map<String, Object> withLogo = channel("11", "A", a);
        withLogo.put("logoUrl", server.url("/logo.png"));
        PlayerActivity pa = launch(map("url", a, "title", "A", "isLiveTV", true, "streamId", "11",
                "channelList", List.of(withLogo, channel("12", "B", server.url("/live/u/p/12.wav")))));
        remote("inject_key", map("key", "MENU"));
        RecyclerView list = pa.channelListRecycler;
        // A detached holder is created and bound by hand, so the test controls exactly which rows
        // one holder shows, and in what order.
        ChannelAdapter.ChannelRowHolder row = (ChannelAdapter.ChannelRowHolder) list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        // The test waits until the logo request has reached the server; the logo load for row 0 is
        // then running.
        assertTrue(Dart.waitFor(() -> server.count("/logo.png") > 0, 10_000));
        // The same holder is rebound to row 1 while the request for row 0's logo is still pending.
        // After the hold is lifted, the late image must not replace row 1's logo.
        list.getAdapter().bindViewHolder(row, 1);
        server.heldPaths.remove("/logo.png");
        // The condition is never true, so this simply waits one second for the released logo
        // response to arrive.
        Dart.waitFor(() -> false, 1_000);
        // The holder must still show the drawable created from the resource id that the activity
        // uses by default, not the logo fetched for row 0.
        assertEquals(2131230985, shadowOf(row.logoView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void epgOverlayShowsNowAndNextFromTheEpgUrl() {
        // Timestamps are formatted in the XMLTV style, with seconds and a numeric zone offset, so
        // they parse the same in any default locale.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        long now = System.currentTimeMillis();
        // The first programme runs from an hour ago to an hour from now and the second follows it,
        // so they resolve as now and next. Both carry channel="42", which matches the streamId.
        String xml = "<tv><programme start=\"" + f.format(new Date(now - 3_600_000)) + "\" stop=\""
                + f.format(new Date(now + 3_600_000)) + "\" channel=\"42\"><title>Noticias</title></programme>"
                + "<programme start=\"" + f.format(new Date(now + 3_600_000)) + "\" stop=\""
                + f.format(new Date(now + 7_200_000)) + "\" channel=\"42\"><title>Deportes</title></programme></tv>";
        server.bodyByPath.put("/xmltv.php", xml.getBytes());
        PlayerActivity pa = launch(map("url", server.url("/live/u/p/42.wav"), "title", "Canal 42", "isLiveTV", true,
                "streamId", "42", "epgBaseUrl", server.url("/xmltv.php"), "epgNowLabel", "Ahora"));
        assertTrue(Dart.waitFor(() -> "Noticias".contentEquals(pa.epgNowTitleView.getText()), 10_000));
        assertEquals("Deportes", pa.epgNextTitleView.getText().toString());
        assertEquals("Ahora", pa.epgNowLabelView.getText().toString());
        assertEquals(View.VISIBLE, pa.topOverlay.getVisibility());
        // The guide is fetched from epgBaseUrl exactly once for this launch.
        assertEquals(1, server.count("/xmltv.php"));
    }

    @Test
    public void multiscreenButtonHandsTheStreamBackToDart() {
        MethodCall[] got = new MethodCall[1];
        // A handler is installed on the Dart side of the native_player channel, so calls that
        // native code sends back to Flutter are captured.
        dart.executor.dartSetMethodCallHandler(NATIVE, (call, result) -> got[0] = call);
        String url = server.url("/live/u/p/3.wav");
        PlayerActivity pa = launch(map("url", url, "title", "Tres", "isLiveTV", true));
        waitPlaying(pa, url);
        // Clicking multiscreen sends openMultiscreen with the current url and title back to Dart
        // and finishes the activity.
        control(pa, R.id.btn_multiscreen).performClick();
        Dart.idle();
        assertNotNull(got[0]);
        assertEquals("openMultiscreen", got[0].method);
        assertEquals(url, got[0].argument("url"));
        assertEquals("Tres", got[0].argument("title"));
        assertTrue(pa.isFinishing());
    }

    @Test
    public void stalledLiveHlsSwitchesToItsTsVariant() {
        // a live playlist that never lists a segment keeps the player buffering
        server.bodyByPath.put("/live/u/p/20.m3u8",
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n".getBytes());
        String hls = server.url("/live/u/p/20.m3u8");
        String ts = server.url("/live/u/p/20.ts");
        PlayerActivity pa = launch(map("url", hls, "title", "Veinte", "isLiveTV", true));
        // The playlist never lists a segment, so playback stalls. The activity must then switch to
        // the same path with a .ts extension and mark the format as resolved.
        waitPlaying(pa, ts);
        assertTrue(pa.formatResolved);
    }

    @Test
    public void liveWithoutPictureIsReportedUnplayable() throws Exception {
        // a minute of MPEG-4 video that no decoder here can show
        java.io.File ts = java.io.File.createTempFile("nopicture", ".ts");
        ts.deleteOnExit();
        // Needs an ffmpeg executable on the PATH. It writes 60 s of 160x120, 10 fps MPEG-4 video
        // in an MPEG-TS container, and a non-zero exit fails the test.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=10", "-t", "60", "-c:v", "mpeg4", "-f", "mpegts", ts.getPath())
                .redirectErrorStream(true).start();
        assertEquals(0, ffmpeg.waitFor());
        server.bodyByPath.put("/live/u/p/30.ts", java.nio.file.Files.readAllBytes(ts.toPath()));
        String url = server.url("/live/u/p/30.ts");
        PlayerActivity pa = launch(map("url", url, "isLiveTV", true));
        waitPlaying(pa, url);
        // The stream opens and has tracks, but with no picture decoded the activity sets
        // noPictureHandled and shows the Spanish "cannot play" toast.
        assertTrue(Dart.waitFor(() -> pa.noPictureHandled, 40_000));
        assertEquals("Este canal no se puede reproducir ahora", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveErrorIsRetriedUntilTheStreamIsBack() {
        String path = "/live/u/p/9.ts";
        // The live path answers 404 until the override is removed, which makes the player error
        // and triggers retries.
        server.statusByPath.put(path, 404);
        PlayerActivity pa = launch(map("url", server.url(path), "isLiveTV", true));
        assertTrue(Dart.waitFor(() -> pa.retryCount >= 1, 30_000));
        server.statusByPath.remove(path);
        waitPlaying(pa, server.url(path));
        // Once the stream is back and playing, the retry counter goes back to 0.
        assertTrue(Dart.waitFor(() -> pa.retryCount == 0, 10_000));
    }

    @Test
    public void vodErrorReconnectsAtTheStartPosition() {
        String path = "/movie/u/p/2.wav";
        server.statusByPath.put(path, 404);
        // The VOD path fails the same way, but it reconnects instead of retrying. After recovery
        // it must not be marked as failed, and it must resume at or past the 4 s startPosition.
        PlayerActivity pa = launch(map("url", server.url(path), "startPosition", 4_000));
        assertTrue(Dart.waitFor(() -> pa.vodReconnects >= 1, 30_000));
        server.statusByPath.remove(path);
        waitPlaying(pa, server.url(path));
        assertFalse(pa.vodFailed);
        assertTrue(pa.player.getCurrentPosition() >= 4_000);
    }

    @Test
    public void vodSeekSpeedAspectAudioAndSubtitlePickers() throws Exception {
        server.bodyByPath.put("/movie/u/p/6.mkv", Mkv.build(true));
        String url = server.url("/movie/u/p/6.mkv");
        PlayerActivity pa = launch(map("url", url, "audioMemoryKey", "movie-6"));
        waitPlaying(pa, url);
        pa.playerView.hideController();

        // Two RIGHT presses with the controller hidden seek forward, to at least 20 s.
        remote("inject_key", map("key", "RIGHT"));
        remote("inject_key", map("key", "RIGHT"));
        assertTrue(Dart.waitFor(() -> pa.player.getCurrentPosition() >= 20_000, 5_000));

        control(pa, R.id.btn_speed).performClick();
        // Rows are picked by position in the track dialog: row 5 of the speed list gives 1.5x, and
        // row 1 of the aspect list gives resize mode 3.
        pick(5);
        assertEquals(1.5f, pa.player.getPlaybackParameters().speed, 0f);

        control(pa, R.id.btn_aspect_ratio).performClick();
        pick(1);
        assertEquals(3, pa.playerView.getResizeMode());

        control(pa, R.id.btn_audio).performClick();
        pick(0);
        assertTrue(pa.player.getTrackSelectionParameters().overrides.values().stream()
                .anyMatch(o -> o.getType() == C.TRACK_TYPE_AUDIO));
        // Picking audio row 0 adds an audio override and saves its language ("es") under the
        // audioMemoryKey in the "velvino_audio_choice" preferences.
        assertEquals("es", pa.getSharedPreferences("velvino_audio_choice", 0).getString("movie-6", null));

        control(pa, R.id.btn_subtitles).performClick();
        // Subtitle row 1 selects a text track through an override. Opening the dialog again and
        // picking row 0 disables the text track type instead.
        pick(1);
        assertTrue(pa.player.getTrackSelectionParameters().overrides.values().stream()
                .anyMatch(o -> o.getType() == C.TRACK_TYPE_TEXT));
        control(pa, R.id.btn_subtitles).performClick();
        pick(0);
        assertTrue(pa.player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    /**
     * Builds one episodeList entry. Every entry is episode 1, so entries differ only by id,
     * season, url and start position.
     */
    static Map<String, Object> episode(String id, int season, String url, int start) {
        return map("id", id, "name", "Ep " + id, "season", season, "episode", 1, "streamUrl", url, "startPosition", start);
    }

    @Test
    public void nextEpisodeAndEpisodeList() {
        String e1 = server.longStream("/series/u/p/31.wav");
        String e2 = server.longStream("/series/u/p/32.wav");
        String e3 = server.longStream("/series/u/p/33.wav");
        PlayerActivity pa = launch(map("url", e1, "contentType", "series", "streamId", "31",
                "nextEpisodeUrl", e2, "nextEpisodeTitle", "Ep 32", "nextEpisodeStreamId", "32",
                "episodeList", List.of(episode("31", 1, e1, 0), episode("32", 1, e2, 0), episode("33", 2, e3, 7_000))));
        waitPlaying(pa, e1);
        View next = control(pa, R.id.btn_next_episode);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        waitPlaying(pa, e2);
        assertEquals("Ep 32", pa.mediaTitle);
        // After moving to Ep 32, the next-episode url is taken from the entry after 32 in
        // episodeList, which is e3.
        assertEquals(e3, pa.nextEpisodeUrl);
        assertTrue(Dart.waitFor(() -> !pa.pendingUiRefresh, 5_000));

        View episodes = control(pa, R.id.btn_episodes);
        assertEquals(View.VISIBLE, episodes.getVisibility());
        episodes.performClick();
        assertEquals(View.VISIBLE, pa.seasonPanel.getVisibility());
        // One tab per distinct season: seasons 1 and 2 give 2 tabs. Clicking the second tab lists
        // only episode 33.
        assertEquals(2, pa.seasonTabContainer.getChildCount());
        pa.seasonTabContainer.getChildAt(1).performClick();
        assertEquals(1, pa.channelListRecycler.getAdapter().getItemCount());
        clickRow(pa.channelListRecycler, 0);
        waitPlaying(pa, e3);
        // Picking the row starts that episode at its own startPosition and sets its id as the
        // current id.
        assertTrue(pa.player.getCurrentPosition() >= 7_000);
        assertEquals("33", pa.currentChannelId);
    }

    @Test
    public void remoteControlCommandsAndCastHotSwitchWhileInFront() {
        String url = server.url("/movie/u/p/40.wav");
        PlayerActivity pa = launch(map("url", url));
        waitPlaying(pa, url);
        // activeInstance points at the activity in front, which is the one that remote_control
        // commands reach.
        assertSame(pa, PlayerActivity.activeInstance);

        remote("player_pause", null);
        assertFalse(pa.player.getPlayWhenReady());
        remote("player_play", null);
        assertTrue(pa.player.getPlayWhenReady());
        remote("player_toggle", null);
        assertFalse(pa.player.getPlayWhenReady());
        remote("player_toggle", null);
        assertTrue(pa.player.getPlayWhenReady());

        String other = server.url("/movie/u/p/41.wav");
        Dart.Reply r = remote("cast_play", map("url", other, "title", "Otro", "position", 3_000L));
        assertEquals("success null", r.toString());
        // cast_play while the player is in front starts no new activity. The running player
        // switches to the new url, title and 3 s position.
        assertNull(shadowOf(dart.activity).getNextStartedActivity());
        waitPlaying(pa, other);
        assertEquals("Otro", pa.mediaTitle);
        assertTrue(pa.player.getCurrentPosition() >= 3_000);
    }
}

/** MainActivity, a stream server and the PlayerActivity that launchNativePlayer opened. */
abstract class PlayerHarness {
    /**
     * Channel names used by the harness. Method calls and remote commands are sent as Dart would
     * send them.
     */
    static final String NATIVE = "com.velvino.app/native_player";
    static final String REMOTE = "com.velvino.app/remote_control";

    MediaServer server;
    Dart dart;
    /**
     * Holds the pending launchNativePlayer reply; a test can check or replace it after the
     * activity finishes.
     */
    Dart.Reply launchReply;
    ShadowActivity.IntentForResult started;
    ActivityController<PlayerActivity> controller;

    /**
     * Each test gets a new stream server and a new Dart host before anything is launched.
     */
    @Before
    public void setUp() throws Exception {
        server = new MediaServer();
        dart = Dart.start();
    }

    @After
    public void tearDown() {
        // The controller is null when a test never launched, and a test may already have destroyed
        // it, so destroy is only called on a live activity.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        // The parked player and MainActivity's static player maps outlive a single activity. They
        // are cleared so that no test can adopt another test's player.
        PlayerHandoff.releaseParkedPlayer();
        MainActivity.tvPlayers.clear();
        MainActivity.tvPlayersByViewId.clear();
        server.close();
    }

    /**
     * Keys and values alternate. An odd count throws at kv[i + 1], a non-String key throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** launchNativePlayer, then Android starts the activity it asked for. */
    PlayerActivity launch(Map<String, Object> args) {
        launchReply = dart.call(NATIVE, "launchNativePlayer", args);
        started = shadowOf(dart.activity).getNextStartedActivityForResult();
        // Also discards the plain started-activity record of the same launch, so later
        // getNextStartedActivity checks see only new starts.
        shadowOf(dart.activity).getNextStartedActivity();
        // The player must be started for result with request code 1001, or the result would never
        // be routed back to the launch reply.
        assertEquals(1001, started.requestCode);
        controller = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup();
        return controller.get();
    }

    /** url is open and its tracks are known (READY flickers: Robolectric's audio runs ahead of the clock). */
    static boolean playing(PlayerActivity pa, String url) {
        // The checks need a player on the expected url with no error, in any state except IDLE,
        // and with tracks already known.
        ExoPlayer p = pa.player;
        return p != null && url.equals(pa.currentStreamUrl) && p.getPlayerError() == null
                && p.getPlaybackState() != Player.STATE_IDLE && !p.getCurrentTracks().isEmpty();
    }

    static void waitPlaying(PlayerActivity pa, String url) {
        // Polls for up to 20 s. On timeout the message names the url the activity is actually on.
        assertTrue("not playing " + url + " but " + pa.currentStreamUrl, Dart.waitFor(() -> playing(pa, url), 20_000));
    }

    Dart.Reply remote(String method, Object args) {
        return dart.call(REMOTE, method, args);
    }

    /** Clicks row `row` of the track dialog that is up. */
    static void pick(int row) {
        // Looks up the track list in whichever dialog Robolectric saw last, so a picker must be
        // opened just before this is called.
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.track_list);
        clickRow(list, row);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static void clickRow(RecyclerView list, int row) {
        RecyclerView.Adapter a = list.getAdapter();
        // A fresh holder of the row's view type is created and bound, then its view is clicked.
        // This works on rows that were never laid out.
        RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(row));
        a.bindViewHolder(h, row);
        h.itemView.performClick();
        // Idles after the click so that its effects have run before the caller asserts.
        Dart.idle();
    }

    static View control(PlayerActivity pa, int id) {
        // Controls are looked up inside the player view, where the controller layout holds them.
        return pa.playerView.findViewById(id);
    }

    static Map<String, Object> channel(String id, String name, String url) {
        // Builds one channelList entry with the keys the activity reads for id, name, stream and
        // logo.
        return map("id", id, "name", name, "streamUrl", url, "logoUrl", "");
    }
}
