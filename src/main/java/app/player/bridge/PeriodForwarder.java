package app.player.bridge;

import L0.G_2;
import L0.x_2;

public final class PeriodForwarder extends x_2 {
    public final androidx.media3.exoplayer.source.l_2 source;

    public PeriodForwarder(androidx.media3.exoplayer.source.l_2 source, G_2 timeline) {
        super(timeline);
        this.source = source;
    }

    /**
     * Returns the source's current Q, read on every call.
     */
    @Override
    public final long f() {
        return source.Q;
    }
}
