/*
 * Analytics listener for one mobile player. The first rendered frame marks the player started,
 * resets its stall counter and notifies Flutter. Dropped-frame reports add up and can trigger a
 * render-view switch.
 */
package com.velvino.app;

import android.util.Log;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

import io.flutter.plugin.common.MethodChannel;

public final class VideoFrameListener implements AnalyticsListener {
    public final NativeVideoPlayerMobile player;

    public VideoFrameListener(NativeVideoPlayerMobile player) {
        this.player = player;
    }

    @Override
    public final void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
        this.player.firstFrameRendered = true;
        this.player.lastReadyTime = System.currentTimeMillis();
        this.player.stallCounter = 0;

        Log.i("NativeVideoPlayerMobile",
                "🎬 First frame! Time: " + (System.currentTimeMillis() - this.player.startTime) + "ms");

        MethodChannel channel = this.player.eventChannel;
        if (channel != null) {
            channel.invokeMethod("onFirstFrame", null, null);
        }
    }

    @Override
    public final void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrames, long elapsedMs) {
        // droppedFrames is never reset here, so once the total reaches 10 on a SurfaceView, any
        // drop within 3 s of the previous one switches views; for example, reports of 6 then 4
        // drops one second apart give 10 and a 1000 ms gap, so the view switches.
        if (droppedFrames > 0) {
            // The rate test below compares with the previous drop, read before lastDropTime moves.
            long previousDrop = this.player.lastDropTime;
            this.player.droppedFrames += droppedFrames;
            this.player.lastDropTime = System.currentTimeMillis();
            if (this.player.droppedFrames >= 10 && this.player.renderViewType == NativeVideoPlayerMobile.RenderViewType.SURFACE_VIEW
                    && System.currentTimeMillis() - previousDrop < 3000
                    && !this.player.switchingRenderer) {
                Log.w("NativeVideoPlayerMobile", "🚨 High frame drop rate");
                this.player.switchRenderView();
            }
        }
    }
}
