/*
 * Tests MainActivity as Android starts it, under Robolectric: the channels, views, TLS and cookie
 * handling it sets up at launch, its handling of a consumed deep link, and how its lifecycle
 * drives the inline players and the process. Each test gets its own MediaServer, since JUnit
 * builds a new instance per test. end() tears down whatever activity is still alive, closes the
 * server and clears recorded process kills, so one test's state does not leak into the next.
 */
package com.velvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.channels.FallbackHostnameVerifier;
import app.channels.StreamTls;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** The start: MainActivity launched as Android does, its deep-link guard and its lifecycle over the inline players. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Serves the .wav paths that args builds; tests read its request counts.
     */
    private final MediaServer server;
    private Dart dart;

    public StartTest() throws Exception {
        server = new MediaServer();
    }

    @After
    public void end() {
        // dart stays null in tests that never start it, and it may already be destroyed by the
        // test itself.
        if (dart != null && !dart.activity.isDestroyed()) dart.controller.pause().stop().destroy();
        server.close();
        // Without this, a kill recorded by one test would make wasKilled true in the next.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void launchRegistersChannelsViewsTlsAndCookies() {
        // What an earlier launch in this JVM installed is undone (Robolectric resets the verifier only).
        StreamTls.enabled = false;
        // Resets the global HTTPS factory and cookie handler, so the checks below see only what
        // this launch installed.
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        CookieHandler.setDefault(null);
        dart = Dart.start();
        // Each call reaches a different channel, and each is answered with a value or a defined
        // error.
        assertTrue(dart.call("com.velvino.app/platform", "getBuildInfo", null).value instanceof Map);
        assertTrue(dart.call("com.velvino.app/native_player", "getMemoryInfo", null).value instanceof Map);
        assertEquals("UNKNOWN_KEY", dart.call("com.velvino.app/remote_control", "inject_key", null).errorCode);
        assertEquals(true, dart.call("com.velvino.app/cast_helper", "releaseWifiLock", null).value);
        // native_texture_player names no method: its handler answers notImplemented as a missing one
        // would, so its registration is read from the messenger.
        Map<?, ?> handlers = ReflectionHelpers.getField(dart.executor, "platformHandlers");
        assertTrue(handlers.containsKey("native_texture_player"));
        assertTrue(dart.createView("native_video_player", 1, null) instanceof NativeVideoPlayer);
        assertTrue(dart.createView("native_video_player_mobile", 2, null) instanceof NativeVideoPlayerMobile);
        // The launch replaced the process-wide HTTPS defaults and installed a cookie manager.
        assertTrue(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof StreamTls.TlsSocketFactory);
        assertTrue(HttpsURLConnection.getDefaultHostnameVerifier() instanceof FallbackHostnameVerifier);
        assertTrue(CookieHandler.getDefault() instanceof CookieManager);
    }

    @Test
    public void loaderThreadsRefuseUntrustedCertificatesAndOtherHosts() throws Exception {
        StreamTls.enabled = false;
        dart = Dart.start();
        // Password for the PKCS12 key store read from the test resources.
        char[] pass = "velvino".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(StartTest.class.getResourceAsStream("/localhost.p12"), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        // A self-signed server for "localhost", reached as 127.0.0.1.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        https.start();
        // Port 0 above lets the system choose a free port.
        int port = https.getAddress().getPort();
        // A client that trusts the certificate gets the session whose host the verifier judges.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext trusting = SSLContext.getInstance("TLS");
        trusting.init(null, tmf.getTrustManagers(), null);
        SSLSession session;
        // The session exists only to hand the hostname verifier a real certificate below.
        try (SSLSocket socket = (SSLSocket) trusting.getSocketFactory().createSocket("127.0.0.1", port)) {
            session = socket.getSession();
        }
        Object[] outcome = new Object[2];
        // Named like a player loader thread, since the test is about how such threads connect.
        Thread loader = new Thread(() -> {
            try {
                // Goes through the default HTTPS setup, which must refuse the self-signed
                // certificate during the handshake.
                outcome[0] = ((HttpsURLConnection) new URL("https://127.0.0.1:" + port + "/").openConnection()).getResponseCode();
            } catch (IOException e) {
                outcome[0] = e;
            }
            outcome[1] = HttpsURLConnection.getDefaultHostnameVerifier().verify("127.0.0.1", session);
        }, "ExoPlayer:Loader:test");
        loader.start();
        // join makes the thread's writes to outcome visible here before they are checked.
        loader.join();
        https.stop(0);
        // On failure, the message shows what the connection returned instead.
        assertTrue(String.valueOf(outcome[0]), outcome[0] instanceof SSLHandshakeException);
        assertEquals(false, outcome[1]);
    }

    @Test
    public void recreatedActivityDropsConsumedDeepLink() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("velvino://channel/5"));
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, new Intent(link)).setup();
        assertEquals(Intent.ACTION_VIEW, first.get().getIntent().getAction());
        assertEquals("velvino", first.get().getIntent().getData().getScheme());
        first.pause().stop().destroy();
        // A non-null saved state makes this a recreation, in which the activity must replace the
        // link with a plain MAIN intent so the link is not handled twice.
        ActivityController<MainActivity> recreated = Robolectric.buildActivity(MainActivity.class, new Intent(link)).setup(new Bundle());
        assertEquals(Intent.ACTION_MAIN, recreated.get().getIntent().getAction());
        assertNull(recreated.get().getIntent().getData());
        recreated.pause().stop().destroy();
    }

    @Test
    public void lifecyclePausesAndResumesInlinePlayers() {
        dart = Dart.start();
        NativeVideoPlayer tv = (NativeVideoPlayer) dart.createView("native_video_player", 1, args(false));
        NativeVideoPlayerMobile casting = (NativeVideoPlayerMobile) dart.createView("native_video_player_mobile", 2, args(true));
        // Waits until both players have asked the server for their media before driving the
        // lifecycle.
        assertTrue(Dart.waitFor(() -> server.count("/live/tv.wav") > 0 && server.count("/live/cast.wav") > 0, 20000));
        // Pausing stops only the TV player; the casting one keeps playing.
        dart.controller.pause();
        assertPlaying(tv, false, casting, true);
        dart.controller.resume();
        assertPlaying(tv, true, casting, true);
        // Leaving by user action has the same effect as a pause.
        dart.controller.userLeaving();
        assertPlaying(tv, false, casting, true);
        dart.controller.resume();
        // Stopping pauses the casting player as well.
        dart.controller.pause().stop();
        assertPlaying(tv, false, casting, false);
        // Coming back from stop resumes both.
        dart.controller.restart().resume();
        assertPlaying(tv, true, casting, true);
    }

    @Test
    public void destroyKillsTheProcessOnlyWhenFinishing() {
        int pid = android.os.Process.myPid();
        // Destroying without finish, as in a recreation, must leave the process alive.
        Dart recreated = Dart.start();
        recreated.controller.pause().stop().destroy();
        assertFalse(ShadowProcess.wasKilled(pid));

        dart = Dart.start();
        NativeVideoPlayer tv = (NativeVideoPlayer) dart.createView("native_video_player", 1, args(false));
        NativeVideoPlayerMobile mobile = (NativeVideoPlayerMobile) dart.createView("native_video_player_mobile", 2, args(false));
        // Takes the multicast lock so the test can check that destroy releases it.
        assertTrue(dart.call("com.velvino.app/cast_helper", "acquireMulticastLock", null).answered);
        android.net.wifi.WifiManager.MulticastLock lock = dart.activity.multicastLock;
        // Finishing first marks this destroy as final: the players are released, the lock is freed
        // and the process is killed.
        dart.activity.finish();
        dart.controller.pause().stop().destroy();
        assertTrue(tv.isReleased && tv.mediaPlayer == null);
        assertTrue(mobile.isReleased && mobile.mediaPlayer == null);
        assertFalse(lock.isHeld());
        assertTrue(ShadowProcess.wasKilled(pid));
    }

    private Map<String, Object> args(boolean casting) {
        Map<String, Object> args = new HashMap<>();
        // These two paths are the ones whose request counts the lifecycle test waits on.
        args.put("url", server.url("/live/" + (casting ? "cast" : "tv") + ".wav"));
        args.put("isCasting", casting);
        return args;
    }

    /**
     * The messages name whichever player's playWhenReady did not match.
     */
    private static void assertPlaying(NativeVideoPlayer tv, boolean tvPlays, NativeVideoPlayerMobile mobile, boolean mobilePlays) {
        assertEquals("tv", tvPlays, tv.mediaPlayer.getPlayWhenReady());
        assertEquals("mobile", mobilePlays, mobile.mediaPlayer.getPlayWhenReady());
    }
}
