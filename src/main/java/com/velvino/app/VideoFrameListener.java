package com.velvino.app;

import android.util.Log;

import analytics.PlaybackAnalyticsListener;

import methodchannel.PlatformChannel;

public final class VideoFrameListener implements PlaybackAnalyticsListener {
    public final NativeVideoPlayerMobile player;

    public VideoFrameListener(NativeVideoPlayerMobile player) {
        this.player = player;
    }

    @Override
    public final void onRenderedFirstFrame(PlaybackAnalyticsListener.EventTime eventTime, Object output) {
        this.player.firstFrameRendered = true;
        this.player.lastReadyTime = System.currentTimeMillis();
        this.player.stallCount = 0;

        Log.i("NativeVideoPlayerMobile",
                "🎬 First frame! Time: " + (System.currentTimeMillis() - this.player.startTime) + "ms");

        PlatformChannel channel = this.player.eventChannel;
        if (channel != null) {
            channel.invoke("onFirstFrame", null, null);
        }
    }

    @Override
    public final void onDroppedVideoFrames(int droppedFrames, long elapsedMs, PlaybackAnalyticsListener.EventTime eventTime) {
        if (droppedFrames > 0) {
            this.player.droppedFrames += droppedFrames;
            this.player.lastDropTime = System.currentTimeMillis();
            if (this.player.droppedFrames >= 10 && this.player.renderViewType == NativeVideoPlayerMobile.RenderViewType.SURFACE_VIEW
                    && System.currentTimeMillis() - this.player.lastDropTime < 3000
                    && !this.player.switchingRenderer) {
                Log.w("NativeVideoPlayerMobile", "🚨 High frame drop rate");
                this.player.switchRenderView();
            }
        }
    }
}
