// Stand-in for media3's RTSP module (androidx.media3:media3-exoplayer-rtsp, not served here): the
// RTSP client and the listener it tells about the session. No member of either is called here;
// only the types are named. (Identification unverified: no jar of the module.)
package androidx.media3.exoplayer.rtsp;

public final class RtspClient {
    /** Told about the session's timing and tracks once the server describes it. */
    public interface SessionInfoListener {
    }
}
