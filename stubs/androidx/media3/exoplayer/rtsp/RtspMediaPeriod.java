// Stand-in for media3's RTSP module (androidx.media3:media3-exoplayer-rtsp, not served here): the
// media period of an RTSP stream. Only the step the code posts is here: maybeFinishPrepare, which
// the shrunk library exposes as a static method taking the period, marks the period prepared once,
// unless it was released. (Identification of that step is unverified: no jar of the module.)
package androidx.media3.exoplayer.rtsp;

public final class RtspMediaPeriod {
    public boolean released;
    public boolean prepared;

    public static void maybeFinishPrepare(RtspMediaPeriod period) {
        if (period.released || period.prepared) {
            return;
        }
        period.prepared = true;
    }
}
