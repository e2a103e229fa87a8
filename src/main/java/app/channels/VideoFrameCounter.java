/*
 * Counts video frames by incrementing the activity's renderedFrames atomic counter each time the
 * player reports a frame about to be rendered.
 */
package app.channels;

import android.media.MediaFormat;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

import com.velvino.app.PlayerActivity;

import kotlin.jvm.internal.Intrinsics;

public final class VideoFrameCounter implements VideoFrameMetadataListener {
    public final PlayerActivity activity;

    public VideoFrameCounter(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat) {
        PlayerActivity instance = PlayerActivity.activeInstance;
        // format must be non-null or this check throws, although only the count is used.
        Intrinsics.checkNotNullParameter(format, "<unused var>");
        this.activity.renderedFrames.incrementAndGet();
    }
}
