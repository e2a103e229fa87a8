package app.channels;

import android.util.Log;

import androidx.media3.common.Format;

import java.util.List;

/**
 * TrackOutput que, con H.264 entrelazado (SPS con frame_mbs_only_flag = 0), junta en una sola
 * muestra los campos PAFF que llegan separados o con el mismo PTS.
 */
public final class FieldPairingOutput implements L0.N_2 {

    public final L0.N_2 delegate;

    public boolean armed;
    public boolean pendingField;
    public long pendingPts;
    public int pendingFlags;
    public long pendingStart;
    public long pendingEnd;
    public L0.N_2.a_2 pendingCrypto;
    public long written;
    public long pafCount;

    /** Muestras con el mismo PTS juntadas; solo se registra la primera. */
    public long samePtsCount;

    /** Distancia máxima en bytes entre los campos que se juntan. */
    private static final long MAX_PAIR_SPAN = 3L * 1024 * 1024;

    public FieldPairingOutput(L0.N_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public void b(k0.u_2 data, int size, int allowedCapacityLenient) {
        delegate.b(data, size, allowedCapacityLenient);
        written += size;
    }

    @Override
    public int c(h0.f_2 input, int length, boolean allowFail) {
        int bytes = delegate.c(input, length, allowFail);
        if (bytes > 0) {
            written += bytes;
        }
        return bytes;
    }

    @Override
    public void f(long timeUs, int sampleFlags, int size, int allowedCapacityLenient, L0.N_2.a_2 cryptoData) {
        if (!armed) {
            delegate.f(timeUs, sampleFlags, size, allowedCapacityLenient, cryptoData);
            return;
        }
        long end = written - allowedCapacityLenient;
        long start = end - size;
        if (pendingField) {
            if (start > pendingEnd
                    && start - pendingStart <= MAX_PAIR_SPAN) {
                // los bytes entre la muestra pendiente y esta (un campo sin PTS) se pegan a la pendiente
                if (++pafCount == 1) {
                    Log.i("FieldPairing",
                            "\uD83C\uDF9E\uFE0F Video por campos (PAFF): "
                                    + "pegando el campo sin PTS ("
                                    + (pendingEnd - pendingStart) + " + " + (start - pendingEnd) + " bytes)");
                }
                delegate.f(pendingPts, pendingFlags, (int) (start - pendingStart),
                        (int) (written - start), pendingCrypto);
            } else if (
                    timeUs == pendingPts
                            && start == pendingEnd
                            && end - pendingStart <= MAX_PAIR_SPAN
            ) {
                // mismo PTS y contigua a la pendiente: las dos se emiten como una sola muestra
                pendingField = false;
                delegate.f(timeUs, pendingFlags, (int) (end - pendingStart), allowedCapacityLenient,
                        pendingCrypto);
                if (++samePtsCount == 1) {
                    Log.i("FieldPairing",
                            "🎞️ Video por campos (PAFF): emparejando campos con el mismo PTS");
                }
                return;
            } else {
                delegate.f(pendingPts, pendingFlags, (int) (pendingEnd - pendingStart),
                        (int) (written - pendingEnd), pendingCrypto);
            }
        }
        // la muestra actual queda pendiente hasta ver la siguiente
        pendingField = true;
        pendingPts = timeUs;
        pendingFlags = sampleFlags;
        pendingStart = start;
        pendingEnd = end;
        pendingCrypto = cryptoData;
    }

    @Override
    public void g(Format format) {
        boolean paff = false;
        if (g6.h_2.a(format.n, "video/avc")) {
            List<byte[]> codecData = format.q;
            byte[] csd0 = (byte[]) S5.r_2.T(codecData); // primer dato de inicialización: el SPS
            try {
                if (csd0 != null) {
                    int from = 0;
                    int i = 0;
                    boolean found = false;
                    while (i < csd0.length - 3) {
                        if (csd0[i] == 0 && csd0[i + 1] == 0 && csd0[i + 2] == 1) {
                            from = i + 3;
                            found = true;
                            break;
                        }
                        i++;
                    }
                    if (!found) {
                        from = 0;
                    }
                    if (from < csd0.length && (csd0[from] & 0x1f) == 7) {
                        // frame_mbs_only_flag = 0 → vídeo entrelazado
                        paff = !l0.f_2.k(csd0, from, csd0.length).k;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        armed = paff;
        if (paff) {
            Log.i("FieldPairing",
                    "🎞️ SPS entrelazado (frame_mbs_only_flag=0): emparejado de campos armado");
        }
        delegate.g(format);
    }
}
