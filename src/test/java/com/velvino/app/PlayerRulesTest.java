/*
 * Checks PlayerActivity's stream loading and playback rules under Robolectric, launched through
 * the harness against its media server. Tests force replies per path with statusByPath or
 * bodyByPath, then read the server's per-path request counts to see how many HEAD and GET requests
 * a rule made. Upstream is a scripted DataSource that ReconnectingDataSource wraps directly, and
 * offMain runs its blocking reads on a pool thread while the test thread waits. Mkv builds the
 * in-memory Matroska file one test serves as a body.
 */
package com.velvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** The loading and playback rules that PlayerActivity starts, through that player where it can. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest extends PlayerHarness {

    /**
     * Pauses, stops and destroys the running activity before launching the next, so only one
     * PlayerActivity plays; after the launch, controller.get() returns the new one.
     */
    void relaunch(Map<String, Object> args) {
        controller.pause().stop().destroy();
        launch(args);
    }

    @Test
    public void notFoundHlsIsAskedFourTimesThenItsTsPlays() {
        String m3u8 = "/live/u/p/50.m3u8";
        // Every request for the playlist gets 404, so retrying can never reach it; the test passes
        // only once the .ts url of the same path plays.
        server.statusByPath.put(m3u8, 404);
        String ts = server.url("/live/u/p/50.ts");
        PlayerActivity pa = launch(map("url", server.url(m3u8), "isLiveTV", true));
        // The expected fallback swaps the extension: /live/u/p/50.m3u8 becomes /live/u/p/50.ts.
        waitPlaying(pa, ts);
        // one HEAD of the url resolution, then the first GET and three retries 800 ms apart
        assertEquals(5, server.count(m3u8));
    }

    @Test
    public void forbiddenLiveWatchesTheBufferWhileVodGetsOneRetry() {
        String m3u8 = "/live/u/p/51.m3u8";
        server.statusByPath.put(m3u8, 403);
        PlayerActivity live = launch(map("url", server.url(m3u8), "isLiveTV", true));
        // A live 403 must set tokenWatchArmed, and playback must still reach the .ts stream
        // afterwards.
        assertTrue(Dart.waitFor(() -> live.tokenWatchArmed, 10_000));
        waitPlaying(live, server.url("/live/u/p/51.ts"));

        String movie = "/movie/u/p/51.wav";
        server.statusByPath.put(movie, 403);
        // Without isLiveTV the same 403 goes down the VOD path, which retries and then fails.
        relaunch(map("url", server.url(movie)));
        PlayerActivity vod = controller.get();
        // Six attempts of three requests each give the 18 counted below, and the 30 s bound leaves
        // room for their delays.
        assertTrue(Dart.waitFor(() -> vod.vodFailed, 30_000));
        
        // the first try and five reconnects: each a HEAD, a GET and one courtesy retry
        assertEquals(18, server.count(movie));
        // The token watch is a live-only rule.
        assertFalse(vod.tokenWatchArmed);
    }

    @Test
    public void aResolutionOvertakenByAnotherZapIsDropped() {
        String a = server.url("/live/u/p/61.wav");
        String b = server.url("/live/u/p/62.wav");
        String c = server.url("/live/u/p/63.wav");
        PlayerActivity pa = launch(map("url", a, "isLiveTV", true, "channelList",
                List.of(channel("61", "A", a), channel("62", "B", b), channel("63", "C", c))));
        waitPlaying(pa, a);
        // Hides the controls so the two DPAD presses below go to channel zapping.
        pa.playerView.hideController();
        // two quick presses: B's HEAD still runs when C is asked for
        pa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        pa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        waitPlaying(pa, c);
        // Waiting on a condition that never holds just lets 300 ms pass, giving a late result for
        // B time to replace the current url before the check.
        Dart.waitFor(() -> false, 300);
        assertEquals(c, pa.currentStreamUrl);
        assertEquals(1, server.count("/live/u/p/62.wav")); // its HEAD only, never opened
    }

    @Test
    public void matroskaWithoutTimeScaleStillPlays() {
        // build(false) leaves out both the info element and the cues.
        server.bodyByPath.put("/movie/u/p/70.mkv", Mkv.build(false));
        String url = server.url("/movie/u/p/70.mkv");
        PlayerActivity pa = launch(map("url", url));
        waitPlaying(pa, url);
        // Playback must start without a single VOD reconnect.
        assertEquals(0, pa.vodReconnects);
        // A position past 1 s shows that time advances, not only that the player reached playing.
        assertTrue(Dart.waitFor(() -> pa.player.getCurrentPosition() > 1_000, 10_000));
    }


    /** An upstream that delivers `reads` chunks per connection and refuses `refusals` reopens. */
    static final class Upstream implements DataSource {
        /**
         * elapsedRealtime of each open, refused ones included, so the test can measure the backoff
         * gaps.
         */
        final List<Long> openedAt = Collections.synchronizedList(new ArrayList<>());
        final List<DataSpec> specs = Collections.synchronizedList(new ArrayList<>());
        /**
         * volatile because the test thread changes these while reads run on the thread offMain
         * uses.
         */
        volatile int reads;
        volatile int refusals;
        /**
         * Chunks still to deliver on the current connection; each accepted open resets it to
         * reads.
         */
        int left;

        @Override
        public long open(DataSpec spec) throws IOException {
            openedAt.add(SystemClock.elapsedRealtime());
            specs.add(spec);
            // Only reopens are refused, because the size check short-circuits before the
            // decrement; with refusals = 2, opens 2 and 3 throw and open 4 succeeds.
            if (specs.size() > 1 && refusals-- > 0) throw new IOException("refused");
            left = reads;
            // The length is left unknown, so readers rely on RESULT_END_OF_INPUT.
            return C.LENGTH_UNSET;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            // Each read gives at most 100 bytes; with reads = 1, a connection yields one 100-byte
            // chunk and then end of input.
            return left-- > 0 ? Math.min(length, 100) : C.RESULT_END_OF_INPUT;
        }

        @Override public void addTransferListener(TransferListener l) { }
        @Override public Uri getUri() { return specs.isEmpty() ? null : specs.get(specs.size() - 1).uri; }
        @Override public void close() { }
    }

    /**
     * Runs blocking work on the common pool and rethrows whatever it threw, so an IOException
     * reaches the caller unwrapped.
     */
    static <T> T offMain(java.util.concurrent.Callable<T> work) throws Exception {
        CompletableFuture<T> f = CompletableFuture.supplyAsync(() -> {
            try {
                return work.call();
            } catch (Exception e) {
                throw new java.util.concurrent.CompletionException(e);
            }
        });
        assertTrue(Dart.waitFor(f::isDone, 30_000)); // the main looper moves the clock the backoff waits on
        try {
            return f.join();
        } catch (java.util.concurrent.CompletionException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void liveTsReconnectBacksOffAndGivesUpWithoutProgress() throws Exception {
        Upstream up = new Upstream();
        up.reads = 1;
        up.refusals = 2;
        // The factory takes a supplier; here it returns the same Upstream every time, so all opens
        // land in one set of records.
        DataSource ds = new ReconnectingDataSource.Factory(() -> up, null).createDataSource();
        byte[] buf = new byte[1000];
        // The live .ts url has no query and is not loopback, so the reconnecting rules apply to
        // it.
        ds.open(new DataSpec.Builder().setUri("http://tv.invalid/live/u/p/1.ts").setPosition(500).build());
        assertEquals(100, ds.read(buf, 0, 1000));
        // the server closes: two refused reopens 1 s then 2 s apart, and the third delivers
        assertEquals(100, (int) offMain(() -> ds.read(buf, 0, 1000)));
        // The first open, two refused reopens and the one that delivered.
        assertEquals(4, up.specs.size());
        // Spec 0 started at 500 and 100 bytes were read, yet the reopen asks for position 0
        // instead of 600.
        assertEquals(0, up.specs.get(3).position);
        // Opens 1 and 2 are the refused ones, so the gaps before opens 2 and 3 show the wait
        // doubling from 1 s to 2 s.
        assertTrue(up.openedAt.get(2) - up.openedAt.get(1) >= 1_000);
        assertTrue(up.openedAt.get(3) - up.openedAt.get(2) >= 2_000);

        up.reads = 0; // reconnects that bring nothing: the fourth gives up
        try {
            offMain(() -> ds.read(buf, 0, 1000));
            fail();
        } catch (IOException e) {
            // The failure message names the count of reconnects that ended without progress.
            assertTrue(e.getMessage(), e.getMessage().contains("4 reconexiones"));
        }

        // loopback and urls with a query are passed through as they are
        for (String url : new String[] {"http://127.0.0.1/live/u/p/1.ts", "http://tv.invalid/live/u/p/1.ts?t=1"}) {
            Upstream plain = new Upstream();
            // Built directly rather than through the factory, to show that such urls pass through
            // unchanged.
            DataSource p = new ReconnectingDataSource(plain, null);
            p.open(new DataSpec(Uri.parse(url)));
            // A new Upstream has reads = 0, so the first read is already end of input and is
            // returned as it is.
            assertEquals(C.RESULT_END_OF_INPUT, p.read(buf, 0, 1000));
            // A single open means no reconnect was tried.
            assertEquals(1, plain.specs.size());
        }
    }
}

/** A small Matroska file: 30 s of 8 kHz PCM ("spa") and one UTF-8 subtitle ("eng"), one cluster a second. */
final class Mkv {
    /**
     * Each of the 30 clusters holds one 16,000-byte zero block, which is 8000 samples of 16-bit
     * mono: one second. The first cluster also carries the subtitle block group with its 30,000
     * duration. The info element and the cues exist only when withInfo is true.
     */
    static byte[] build(boolean withInfo) {
        byte[] tracks = el(0x1654AE6B,
                el(0xAE, el(0xD7, u(1)), el(0x73C5, u(1)), el(0x83, u(2)), el(0x86, "A_PCM/INT/LIT".getBytes()),
                        el(0x22B59C, "spa".getBytes()), el(0xE1, el(0xB5, f(8000)), el(0x9F, u(1)), el(0x6264, u(16)))),
                el(0xAE, el(0xD7, u(2)), el(0x73C5, u(2)), el(0x83, u(0x11)), el(0x86, "S_TEXT/UTF8".getBytes()),
                        el(0x22B59C, "eng".getBytes())));
        List<byte[]> clusters = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            byte[] audio = el(0xA3, block(1, 0x80, new byte[16_000]));
            clusters.add(i > 0 ? el(0x1F43B675, el(0xE7, u(i * 1000L)), audio)
                    : el(0x1F43B675, el(0xE7, u(0)), audio, el(0xA0, el(0xA1, block(2, 0, "Hola".getBytes())), el(0x9B, u(30_000)))));
        }
        // Without info, an empty array keeps it out of both the layout and the cue offsets.
        byte[] info = withInfo ? el(0x1549A966, el(0x2AD7B1, u(1_000_000)), el(0x4489, f(30_000))) : new byte[0];
        byte[] cues = new byte[0];
        if (withInfo) {
            for (int pass = 0; pass < 2; pass++) { // the second pass knows the cues' own size
                List<byte[]> points = new ArrayList<>();
                // Offsets count from the start of the segment body. Each size field and each u()
                // value always takes 8 bytes, so the cues' length does not depend on the offsets,
                // and the second pass, using the length from the first, is exact.
                long pos = info.length + tracks.length + cues.length;
                for (int i = 0; i < 30; i++) {
                    points.add(el(0xBB, el(0xB3, u(i * 1000L)), el(0xB7, el(0xF7, u(1)), el(0xF1, u(pos)))));
                    pos += clusters.get(i).length;
                }
                cues = el(0x1C53BB6B, points.toArray(new byte[0][]));
            }
        }
        // This order (info, tracks, cues, then clusters) is the one the cue offsets above assume.
        List<byte[]> segment = new ArrayList<>(List.of(info, tracks, cues));
        segment.addAll(clusters);
        return cat(el(0x1A45DFA3, el(0x4286, u(1)), el(0x42F7, u(1)), el(0x42F2, u(4)), el(0x42F3, u(8)),
                el(0x4282, "matroska".getBytes()), el(0x4287, u(4)), el(0x4285, u(2))),
                el(0x18538067, segment.toArray(new byte[0][])));
    }

    static byte[] block(int track, int flags, byte[] data) {
        // The 0x80 bit makes the track number a one-byte vint, so track must be below 128; the two
        // zero bytes put the block at its cluster's time.
        return cat(new byte[] {(byte) (0x80 | track), 0, 0, (byte) flags}, data);
    }

    /**
     * Writes the id bytes with leading zero bytes dropped, then a size marker plus seven
     * big-endian length bytes, then the body of the concatenated children.
     */
    static byte[] el(int id, byte[]... children) {
        byte[] body = cat(children);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) {
            // Once a higher byte is non-zero, every lower byte is written, zero or not; write
            // keeps only the low 8 bits of each shifted value.
            if ((id >>> shift) != 0) out.write(id >>> shift);
        }
        out.write(0x01); // 8-byte size
        for (int shift = 48; shift >= 0; shift -= 8) out.write((int) ((long) body.length >>> shift));
        out.writeBytes(body);
        return out.toByteArray();
    }

    static byte[] u(long v) {
        byte[] b = new byte[8];
        // Always 8 bytes, big-endian, whatever the magnitude.
        for (int i = 0; i < 8; i++) b[i] = (byte) (v >>> (56 - 8 * i));
        return b;
    }

    static byte[] f(double v) {
        // The raw IEEE 754 bits of the double, laid out the same way.
        return u(Double.doubleToLongBits(v));
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }
}
