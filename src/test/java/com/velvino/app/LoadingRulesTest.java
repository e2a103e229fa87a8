/*
 * Uses a few shared helpers. fullscreen() opens PlayerActivity on a local MediaServer stream, and
 * params() builds LoadControl parameters with only the buffered time, speed, rebuffering flag and
 * live offset varying. playerExtractors() rebuilds the player's extractor chain so a TS extractor
 * can be driven by hand, with Recorder capturing what it emits. sql() runs statements on a bare
 * SQLite connection that stands in for the work database.
 */
package com.velvino.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import androidx.sqlite.driver.AndroidSQLiteDriver;

import app.channel.MediaHelper;

import app.cast.CastHelper;
import app.channels.AudioSinkMonitor;
import app.channels.DelegatingExtractor;
import app.channels.ExtractorsFactoryWrapper;
import app.channels.ThresholdBuffer;
import app.channels.WorkDatabaseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

/** Loading rules that no player test reaches (audio-sink rescue, field pairing, MKV time scale, buffer thresholds), zip inflation and the work-name lookup. */
@RunWith(RobolectricTestRunner.class)
public class LoadingRulesTest {

    /** The fullscreen player on a served stream, as ChannelDispatcher opens it. */
    private static PlayerActivity fullscreen(MediaServer server, String path) {
        // is_live_tv is true for every stream opened here, including the movie path used in the
        // buffer test.
        Intent intent = new Intent().putExtra("video_url", server.url(path)).putExtra("is_live_tv", true);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Runs main-looper work that setup posted, so the fields read next are already set.
        Dart.idle();
        return activity;
    }

    @Test
    public void audioSinkJumpsRescueTheFullscreenAudioOnce() throws Exception {
        try (MediaServer server = new MediaServer()) {
            PlayerActivity activity = fullscreen(server, "/live/u/p/10.wav");
            AudioSinkMonitor monitor = activity.sinkMonitor;
            ExoPlayer first = activity.player;
            for (int i = 0; i < 5; i++) jump(monitor, 300_000);
            // Advancing 6 s moves the first five jumps outside the 5 s window, so they no longer
            // count toward a rescue.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS); // those five leave the 5 s window
            for (int i = 0; i < 5; i++) jump(monitor, 300_000);
            jump(monitor, 20_000_000); // a big jump is no micro-discontinuity
            // Only five 300 ms jumps are inside the window at this point, and the 20 s jump is not
            // counted, so no rescue has happened yet.
            assertFalse(activity.softwareAudio);
            jump(monitor, 300_000); // sixth within 5 s: the player is rebuilt with software audio
            assertTrue(activity.softwareAudio);
            assertNotSame(first, activity.player);
            // These eight further jumps fall after the rebuild; the log counts below show that
            // they start no second rescue.
            for (int i = 0; i < 8; i++) jump(monitor, 300_000);
            // rescueAudio ran once: a second run would log that software audio failed too.
            assertEquals(1, logs("Audio inestable"));
            assertEquals(0, logs("Audio sigue fallando"));
            activity.finish();
        }
    }

    private static long logs(String text) {
        return ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }

    private static void jump(AudioSinkMonitor monitor, long diffUs) {
        // The actual and expected times differ by exactly diffUs, so each call reports a jump of
        // that size.
        monitor.onAudioSinkError(null, new AudioSink.UnexpectedDiscontinuityException(1_000_000L, 1_000_000L + diffUs));
    }

    @Test
    public void fullscreenBufferThresholds() throws Exception {
        try (MediaServer server = new MediaServer()) {
            PlayerActivity activity = fullscreen(server, "/movie/u/p/11.wav");
            ThresholdBuffer buffer = activity.loadControl;
            PlayerId id = new PlayerId("rules");
            // Starting needs 2_500_000 µs buffered at speed 1, so one microsecond less is refused.
            assertFalse(buffer.shouldStartPlayback(params(id, 2_499_999, 1f, false, C.TIME_UNSET)));
            assertTrue(buffer.shouldStartPlayback(params(id, 2_500_000, 1f, false, C.TIME_UNSET)));
            // While rebuffering the requirement is 5_000_000 µs.
            assertFalse(buffer.shouldStartPlayback(params(id, 4_999_999, 1f, true, C.TIME_UNSET)));
            assertTrue(buffer.shouldStartPlayback(params(id, 5_000_000, 1f, true, C.TIME_UNSET)));
            // At speed 2 the requirement doubles, and 4_999_998 µs is below 2 × 2_500_000.
            assertFalse(buffer.shouldStartPlayback(params(id, 4_999_998, 2f, false, C.TIME_UNSET)));
            // A 3 s live target offset lets playback start with 1.5 s buffered, below the usual
            // 2.5 s.
            assertTrue(buffer.shouldStartPlayback(params(id, 1_500_000, 1f, false, 3_000_000)));
            // Loading decisions belong to the playback thread the load control was prepared on.
            FutureTask<boolean[]> loading = new FutureTask<>(() -> {
                // onPrepared and onReleased bracket the calls, matching how the player uses a load
                // control on its playback thread.
                buffer.onPrepared(id);
                boolean[] r = {
                        buffer.shouldContinueLoading(params(id, 1_000_000, 1f, false, C.TIME_UNSET)),
                        buffer.shouldContinueLoading(params(id, 49_999_999, 1f, false, C.TIME_UNSET)),
                        buffer.shouldContinueLoading(params(id, 50_000_000, 1f, false, C.TIME_UNSET))};
                buffer.onReleased(id);
                return r;
            });
            new Handler(activity.player.getPlaybackLooper()).post(loading);
            // Dart.waitFor also runs the main looper while it waits, and its wall-clock limit is
            // three times the 10 s given.
            assertTrue(Dart.waitFor(loading::isDone, 10_000));
            assertArrayEquals(new boolean[] {true, true, false}, loading.get());
            activity.finish();
        }
    }

    private static LoadControl.Parameters params(PlayerId id, long bufferedUs, float speed, boolean rebuffering, long liveOffsetUs) {
        // Timeline, period id and position 0 are fixed; playWhenReady is true and the last
        // rebuffer time is unset.
        return new LoadControl.Parameters(id, Timeline.EMPTY, new MediaSource.MediaPeriodId(new Object()),
                0, bufferedUs, speed, true, rebuffering, liveOffsetUs, C.TIME_UNSET);
    }

    /** The extractors the fullscreen player's media source gets (PlayerActivity.buildPlayer). */
    private static ExtractorsFactory playerExtractors() {
        return new CastHelper(new ExtractorsFactoryWrapper(new DefaultExtractorsFactory()), new Object());
    }

    @Test
    public void interlacedTsFieldsArePairedIntoOneSample() {
        DelegatingExtractor ts = null;
        // Keeps the last DelegatingExtractor found; if the chain had none, ts would stay null and
        // init would throw.
        for (Extractor e : playerExtractors().createExtractors()) {
            if (e instanceof DelegatingExtractor) ts = (DelegatingExtractor) e;
        }
        Recorder out = new Recorder();
        ts.init(out);
        // Writing through ts.trackOutput routes every sample through the field pairing before it
        // reaches the Recorder.
        TrackOutput video = ts.trackOutput.track(256, C.TRACK_TYPE_VIDEO);
        // H.264 SPS, Main profile, frame_mbs_only_flag = 0
        byte[] sps = {0, 0, 0, 1, 0x67, 0x4D, 0, 0x1E, (byte) 0xF4, 0x0A, 0x08, 0x24};
        video.format(new Format.Builder().setSampleMimeType("video/avc")
                .setInitializationData(Collections.singletonList(sps)).build());
        // Two fields with one PTS, back to back: one sample.
        write(video, 100);
        video.sampleMetadata(0, C.BUFFER_FLAG_KEY_FRAME, 100, 0, null);
        write(video, 80);
        video.sampleMetadata(0, 0, 80, 0, null);
        // A field with no PTS of its own (60 bytes) joins the sample before it.
        write(video, 100);
        video.sampleMetadata(40_000, 0, 100, 0, null);
        write(video, 60);
        write(video, 100);
        video.sampleMetadata(80_000, 0, 100, 0, null);
        // The 100 and 80 byte fields share time 0 and become one 180-byte sample. The 100-byte
        // field at 40_000 absorbs the 60 bytes written with no metadata, giving 160 bytes. The 100
        // bytes at 80_000 are held back waiting for a possible pair, so they appear only as the
        // offset of 100.
        assertEquals("[0:180@0, 40000:160@100]", out.samples.toString());
    }

    @Test
    public void aSmallZipEntryIsInflatedWithoutReadingPastIt() throws Exception {
        // 800 bytes of repetitive text fit easily in the 1024-byte deflate buffer in a single
        // call.
        byte[] data = "velvino ".repeat(100).getBytes(StandardCharsets.US_ASCII);
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] packed = new byte[1024];
        int size = deflater.deflate(packed);
        File file = File.createTempFile("entry", ".zip");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(packed, 0, size);
            // These trailing bytes stand for the next entry; inflateFully must stop at size bytes,
            // so the next read returns 'N'.
            out.write("NEXT".getBytes(StandardCharsets.US_ASCII));
        }
        try (FileInputStream in = new FileInputStream(file)) {
            assertArrayEquals(data, MediaHelper.Companion.inflateFully(in, size, data.length));
            assertEquals('N', in.read());
        }
    }

    @Test
    public void unfinishedWorkIsFoundByName() {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "work.db");
        SQLiteConnection db = new AndroidSQLiteDriver().open(file.getPath());
        sql(db, "CREATE TABLE workspec (id TEXT, state INTEGER)");
        sql(db, "CREATE TABLE workname (name TEXT, work_spec_id TEXT)");
        // a is enqueued, b succeeded (2), c runs under another name.
        sql(db, "INSERT INTO workspec VALUES (?, 0), (?, 2), (?, 1)", "a", "b", "c");
        sql(db, "INSERT INTO workname VALUES (?, ?), (?, ?), (?, ?)", "sync", "a", "sync", "b", "other", "c");
        // Only names equal to "sync" are considered, and among them only unfinished work counts: a
        // (state 0) is kept and b (state 2) is dropped.
        assertEquals(List.of("a"), new WorkDatabaseQuery(3, "sync").invoke(db));
        db.close();
    }

    private static void sql(SQLiteConnection db, String sql, String... args) {
        SQLiteStatement statement = db.prepare(sql);
        // SQLite bind indexes start at 1.
        for (int i = 0; i < args.length; i++) statement.bindText(i + 1, args[i]);
        statement.step();
        statement.close();
    }

    private static void write(TrackOutput output, int bytes) {
        output.sampleData(new ParsableByteArray(bytes), bytes);
    }

    /** An extractor output that records the samples its one track receives. */
    static final class Recorder implements ExtractorOutput, TrackOutput {
        final List<String> samples = new ArrayList<>();

        /**
         * Every track id gets this same recorder, so all samples land in one list.
         */
        @Override public TrackOutput track(int id, int type) { return this; }
        @Override public void endTracks() { }
        @Override public void seekMap(SeekMap seekMap) { }
        @Override public void format(Format format) { }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part) throws java.io.IOException {
            // The bytes are read into a throwaway array; only the count read is returned.
            return input.read(new byte[length], 0, length);
        }

        @Override
        public void sampleData(ParsableByteArray data, int length, int part) {
            // Skipping consumes the data without keeping it; only metadata is recorded.
            data.skipBytes(length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
            // Each sample is recorded as time:size@offset, the form compared in the field-pairing
            // test.
            samples.add(timeUs + ":" + size + "@" + offset);
        }
    }
}
