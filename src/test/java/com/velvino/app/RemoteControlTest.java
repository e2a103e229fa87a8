/*
 * Tests the remote_control channel under Robolectric while only MainActivity and its inline
 * platform views are running. Each test starts a fresh Dart harness and destroys its activity
 * afterwards, and the player test serves media from a MediaServer that try-with-resources closes.
 */
package com.velvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** com.velvino.app/remote_control with no fullscreen player in front. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private static final String REMOTE = "com.velvino.app/remote_control";
    private Dart dart;

    @Before
    public void start() {
        dart = Dart.start();
    }

    @After
    public void end() {
        dart.controller.pause().stop().destroy();
    }

    @Test
    public void playerCallsActOnTheInlinePlayers() throws Exception {
        try (MediaServer server = new MediaServer()) {
            NativeVideoPlayer tv = (NativeVideoPlayer) dart.createView("native_video_player", 1, args(server, "/tv.wav", false));
            NativeVideoPlayerMobile casting = (NativeVideoPlayerMobile) dart.createView("native_video_player_mobile", 2, args(server, "/cast.wav", true));
            NativeVideoPlayerMobile userPaused = (NativeVideoPlayerMobile) dart.createView("native_video_player_mobile", 3, args(server, "/m.wav", false));
            // Pauses view 3 through its own channel first (the reply is false), so that it stands
            // for a player the user paused.
            assertEquals(false, dart.call("native_video_player_mobile_3", "togglePause", null).value);

            // player_pause replies null and stops the TV player and the casting one alike.
            assertNull(dart.call(REMOTE, "player_pause", null).value);
            assertFalse(tv.mediaPlayer.getPlayWhenReady() || casting.mediaPlayer.getPlayWhenReady());
            dart.call(REMOTE, "player_play", null);
            assertTrue(tv.mediaPlayer.getPlayWhenReady() && casting.mediaPlayer.getPlayWhenReady());
            // player_play resumes the other two but leaves the player the user paused alone.
            assertFalse(userPaused.mediaPlayer.getPlayWhenReady());
            dart.call(REMOTE, "player_toggle", null);
            assertFalse(tv.mediaPlayer.getPlayWhenReady() || casting.mediaPlayer.getPlayWhenReady());
        }
    }

    @Test
    public void injectKeyRefusesUnknownKeys() {
        // The key name must be one the channel knows; others come back as an UNKNOWN_KEY error.
        Dart.Reply unknown = dart.call(REMOTE, "inject_key", Collections.singletonMap("key", "center"));
        assertEquals("UNKNOWN_KEY", unknown.errorCode);
        assertEquals("Unknown key: center", unknown.errorMessage);
        // With no key argument at all, the message shows the key as null.
        assertEquals("Unknown key: null", dart.call(REMOTE, "inject_key", new HashMap<>()).errorMessage);
    }

    /**
     * Gives each created view its url on the server and its casting flag.
     */
    private static Map<String, Object> args(MediaServer server, String path, boolean casting) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", server.url(path));
        args.put("isCasting", casting);
        return args;
    }
}
