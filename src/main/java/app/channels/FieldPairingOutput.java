/*
 * Wraps a TrackOutput and, once format sees an H.264 SPS whose frame_mbs_only_flag is 0, holds
 * each sample's metadata back by one sample so that separately timed or untimed interlaced fields
 * can be merged before they reach the delegate. Sample bytes go straight through; only
 * sampleMetadata is rewritten. The running byte count in written is used to place each sample as
 * an absolute start/end range. The pending fields describe the one sample that has not yet been
 * reported. Samples further apart than MAX_PAIR_SPAN are not merged.
 */
package app.channels;

import android.util.Log;

import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.container.NalUnitUtil;
import androidx.media3.extractor.TrackOutput;

import java.io.IOException;

import java.util.List;

/**
 * TrackOutput que, con H.264 entrelazado (SPS con frame_mbs_only_flag = 0), junta en una sola
 * muestra los campos PAFF que llegan separados o con el mismo PTS.
 */
public final class FieldPairingOutput implements TrackOutput {

    public final TrackOutput delegate;

    /**
     * Set by every format call. While it is false, metadata for new samples goes to the delegate
     * unchanged.
     */
    public boolean armed;
    /**
     * True while one sample's metadata is held. pendingStart and pendingEnd are absolute positions
     * measured against written.
     */
    public boolean pendingField;
    public long pendingPts;
    public int pendingFlags;
    public long pendingStart;
    public long pendingEnd;
    public TrackOutput.CryptoData pendingCrypto;
    /**
     * Total bytes the delegate has accepted. The offset argument of sampleMetadata counts back
     * from this value.
     */
    public long written;
    /**
     * Counts gap merges; only the first one is logged.
     */
    public long pafCount;

    /** Muestras con el mismo PTS juntadas; solo se registra la primera. */
    public long samePtsCount;

    /** Distancia máxima en bytes entre los campos que se juntan. */
    private static final long MAX_PAIR_SPAN = 3L * 1024 * 1024;

    public FieldPairingOutput(TrackOutput delegate) {
        this.delegate = delegate;
    }

    @Override
    public void sampleData(ParsableByteArray data, int size, int sampleDataPart) {
        delegate.sampleData(data, size, sampleDataPart);
        written += size;
    }

    @Override
    public int sampleData(DataReader input, int length, boolean allowFail, int sampleDataPart) throws IOException {
        int bytes = delegate.sampleData(input, length, allowFail, sampleDataPart);
        // A negative result, such as end of input, is not added, so written matches the bytes
        // actually handed over.
        if (bytes > 0) {
            written += bytes;
        }
        return bytes;
    }

    @Override
    public void sampleMetadata(long timeUs, int sampleFlags, int size, int offset, TrackOutput.CryptoData cryptoData) {
        if (!armed) {
            delegate.sampleMetadata(timeUs, sampleFlags, size, offset, cryptoData);
            return;
        }
        // offset is the number of bytes written after this sample ends. For example, written 2600,
        // offset 0 and size 400 give end 2600 and start 2200.
        long end = written - offset;
        long start = end - size;
        if (pendingField) {
            // Gap case: with a pending sample at 1000..1500 and this one at 2200..2600, the
            // pending sample is reported as 1200 bytes at offset 400, which absorbs the 700
            // untimed bytes. The current sample then becomes pending below. The span check keeps
            // the int casts within range.
            if (start > pendingEnd
                    && start - pendingStart <= MAX_PAIR_SPAN) {
                // los bytes entre la muestra pendiente y esta (un campo sin PTS) se pegan a la pendiente
                if (++pafCount == 1) {
                    Log.i("FieldPairing",
                            "\uD83C\uDF9E\uFE0F Video por campos (PAFF): "
                                    + "pegando el campo sin PTS ("
                                    + (pendingEnd - pendingStart) + " + " + (start - pendingEnd) + " bytes)");
                }
                delegate.sampleMetadata(pendingPts, pendingFlags, (int) (start - pendingStart),
                        (int) (written - start), pendingCrypto);
            } else if (
                    timeUs == pendingPts
                            && start == pendingEnd
                            && end - pendingStart <= MAX_PAIR_SPAN
            ) {
                // mismo PTS y contigua a la pendiente: las dos se emiten como una sola muestra
                pendingField = false;
                // Same-PTS case: a pending sample at 1000..1500 and this one at 1500..1900 become
                // one 900-byte sample that carries the first field's flags and crypto data.
                // Nothing is left pending.
                delegate.sampleMetadata(timeUs, pendingFlags, (int) (end - pendingStart), offset,
                        pendingCrypto);
                if (++samePtsCount == 1) {
                    Log.i("FieldPairing",
                            "🎞️ Video por campos (PAFF): emparejando campos con el mismo PTS");
                }
                return;
            } else {
                // No merge: the pending sample keeps its own size, and its offset counts every
                // byte written since it ended, including the current sample.
                delegate.sampleMetadata(pendingPts, pendingFlags, (int) (pendingEnd - pendingStart),
                        (int) (written - pendingEnd), pendingCrypto);
            }
        }
        // la muestra actual queda pendiente hasta ver la siguiente
        pendingField = true;
        // Every armed path except the same-PTS merge ends here, so the current sample is held
        // until the next sampleMetadata call.
        pendingPts = timeUs;
        pendingFlags = sampleFlags;
        pendingStart = start;
        pendingEnd = end;
        pendingCrypto = cryptoData;
    }

    @Override
    public void format(Format format) {
        boolean paff = false;
        // Only video/avc formats are examined; for any other MIME type, paff stays false.
        if (kotlin.jvm.internal.Intrinsics.areEqual(format.sampleMimeType, "video/avc")) {
            List<byte[]> codecData = format.initializationData;
            byte[] csd0 = (byte[]) kotlin.collections.CollectionsKt.firstOrNull(codecData); // primer dato de inicialización: el SPS
            try {
                if (csd0 != null) {
                    int from = 0;
                    int i = 0;
                    boolean found = false;
                    // Finds the first 00 00 01 start code and points from at the NAL header byte
                    // after it. The length - 3 bound keeps that index inside the array.
                    while (i < csd0.length - 3) {
                        if (csd0[i] == 0 && csd0[i + 1] == 0 && csd0[i + 2] == 1) {
                            from = i + 3;
                            found = true;
                            break;
                        }
                        i++;
                    }
                    // Without a start code, the data is taken to begin with the NAL header itself.
                    if (!found) {
                        from = 0;
                    }
                    // A NAL header whose low five bits equal 7 marks an SPS; any other type leaves
                    // paff false.
                    if (from < csd0.length && (csd0[from] & 0x1f) == 7) {
                        // frame_mbs_only_flag = 0 → vídeo entrelazado
                        paff = !NalUnitUtil.parseSpsNalUnit(csd0, from, csd0.length).frameMbsOnlyFlag;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Reassigned on every format call, so a later progressive or non-AVC format disarms
        // pairing. A parse exception, swallowed above, also leaves it false.
        armed = paff;
        if (paff) {
            Log.i("FieldPairing",
                    "🎞️ SPS entrelazado (frame_mbs_only_flag=0): emparejado de campos armado");
        }
        delegate.format(format);
    }
}
