/*
 * Reacts to one mobile player's ExoPlayer events. Size changes go to applyVideoSize, and state
 * changes report buffering to Flutter and reset retries once playback is ready. Errors run a fixed
 * recovery chain: drop a remembered .ts for .m3u8, fall back from .m3u8 to the original .ts,
 * switch the render view for decoder errors on a SurfaceView, try a decoder fallback, then retry
 * network errors. Each step returns, so at most one recovery starts per error.
 */
package com.velvino.app;

import android.util.Log;

import androidx.media3.common.VideoSize;

import app.bridge.DispatchTask;

import app.channels.StreamFormatMemory;

import androidx.media3.datasource.HttpDataSource;

import textutil.WarningLogger;

import io.flutter.plugin.common.MethodChannel;

import androidx.media3.common.PlaybackException;

import kotlin.text.StringsKt;

import app.player.bridge.DualTaskRunnable;

public final class PlayerEventListener implements androidx.media3.common.Player.Listener {
    public final NativeVideoPlayerMobile player;

    public PlayerEventListener(NativeVideoPlayerMobile player) {
        this.player = player;
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        int width = videoSize.width;
        int height = videoSize.height;
        Log.d("NativeVideoPlayerMobile", "📐 Video size: " + width + "x" + height);
        this.player.applyVideoSize(videoSize.pixelWidthHeightRatio, width, height);
    }

    @Override
    public final void onPlaybackStateChanged(int state) {
        try {
            MethodChannel channel = this.player.eventChannel;
            if (channel != null) {
                // State 2 is STATE_BUFFERING. A failure to reach Flutter is swallowed so the state
                // handling below still runs.
                channel.invokeMethod("buffering", Boolean.valueOf(state == 2), null);
            }
        } catch (Exception ignored) {
        }
        if (state != 3) {
            // State 4 is STATE_ENDED, which is treated as a failure and retried up to maxRetries
            // unless retries are blocked.
            if (state == 4 && !this.player.retryBlocked && this.player.retryCount < this.player.maxRetries) {
                this.player.retry();
                return;
            }
            return;
        }
        // State 3 is STATE_READY; resetting retryCount here makes maxRetries cap consecutive
        // failures, not all failures.
        this.player.retryCount = 0;
        this.player.lastReadyTime = System.currentTimeMillis();
        // rememberTsOnReady is set by the .ts fallback below, so a .ts URL is stored only after it
        // actually reached the ready state.
        if (this.player.rememberTsOnReady) {
            this.player.rememberTsOnReady = false;
            StreamFormatMemory.rememberTsOnly(this.player.context, this.player.currentUrl);
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        Log.e("NativeVideoPlayerMobile", "❌ Error: " + error.errorCode + " - " + error.getMessage());

        NativeVideoPlayerMobile mobilePlayer = this.player;
        // A failure while playing a remembered .ts forgets it, re-allows the .ts fallback and
        // loads the .m3u8 form; for example, .../live.ts becomes .../live.m3u8.
        if (mobilePlayer.usingRememberedTs) {
            mobilePlayer.usingRememberedTs = false;
            String originalUrl = mobilePlayer.originalUrl;
            if (!NativeVideoPlayerMobile.isExcludedUrl(originalUrl)
                    && StringsKt.endsWith(originalUrl, ".ts", true)) {
                StreamFormatMemory.forgetTsOnly(mobilePlayer.context, originalUrl);
                mobilePlayer.tsFallbackTried = false;
                Log.w("NativeVideoPlayerMobile", "🔁 El .ts recordado falló — memoria borrada, probando .m3u8");
                String m3u8Url = StringsKt.removeSuffix(originalUrl, ".ts") + ".m3u8";
                mobilePlayer.currentUrl = m3u8Url;
                mobilePlayer.mainHandler.post(new DualTaskRunnable(mobilePlayer, 7, m3u8Url));
                return;
            }
        }

        boolean networkError = true;
        NativeVideoPlayerMobile fallbackPlayer = this.player;
        int errorCode = error.errorCode;
        // Se intenta el .ts original ante errores de formato o un HTTP 403 en la cadena de causas
        boolean tryTsFallback = errorCode == 3003 || errorCode == 3001 || errorCode == 3004 || errorCode == 3002;
        if (!tryTsFallback) {
            // The walk stops at the first InvalidResponseCodeException in the cause chain,
            // whatever its code, so only that one's status decides.
            for (Throwable cause = error.getCause(); cause != null; cause = cause.getCause()) {
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    tryTsFallback = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode == 403;
                    break;
                }
            }
        }
        // The .ts fallback runs once per player, and only while the current URL ends in .m3u8 and
        // the original URL ends in .ts.
        if (tryTsFallback && !fallbackPlayer.tsFallbackTried && !NativeVideoPlayerMobile.isExcludedUrl(fallbackPlayer.originalUrl)
                && StringsKt.endsWith(fallbackPlayer.currentUrl, ".m3u8", true)) {
            String tsUrl = fallbackPlayer.originalUrl;
            if (StringsKt.endsWith(tsUrl, ".ts", true)) {
                fallbackPlayer.tsFallbackTried = true;
                WarningLogger.log("🔄 .m3u8 no reproducible, fallback a .ts original: ", tsUrl, "NativeVideoPlayerMobile");
                fallbackPlayer.rememberTsOnReady = true;
                fallbackPlayer.currentUrl = tsUrl;
                fallbackPlayer.mainHandler.post(new DispatchTask(12, fallbackPlayer));
                return;
            }
        }
        // decoderErrorCount grows on every decoder error, so a second one on a SurfaceView
        // switches views here.
        boolean decoderError = NativeVideoPlayerMobile.isDecoderError(this.player, error);
        NativeVideoPlayerMobile.RenderViewType surfaceView = NativeVideoPlayerMobile.RenderViewType.SURFACE_VIEW;
        if (decoderError) {
            Log.w("NativeVideoPlayerMobile", "🔧 Decoder error " + ++this.player.decoderErrorCount);
            if (this.player.decoderErrorCount >= 2 && this.player.renderViewType == surfaceView && !this.player.switchingRenderer) {
                Log.w("NativeVideoPlayerMobile", "🚨 Decoder error on SurfaceView, switching...");
                this.player.switchRenderView();
                return;
            }
        }

        // The block is skipped only for a decoder error on a SurfaceView that has not switched yet
        // and is not switching, that is, the first such error; that case also reaches
        // switchRenderView at the end.
        if (!NativeVideoPlayerMobile.isDecoderError(this.player, error) || this.player.renderViewSwitched
                || this.player.renderViewType != surfaceView || this.player.switchingRenderer) {
            // Any other decoder error tries the decoder fallback once; after that it falls through
            // to the network check and ends without recovery.
            if (NativeVideoPlayerMobile.isDecoderError(this.player, error)
                    && !this.player.decoderFallbackTried) {
                this.player.retryWithDecoderFallback();
                return;
            }

            int code = error.errorCode;
            // 2000 to 2004 are media3's first five I/O error codes; only these lead to retry, and
            // every other code ends here without recovery.
            if (code != 2001 && code != 2002 && code != 2000 && code != 2004 && code != 2003) {
                networkError = false;
            }
            if (!networkError || this.player.retryBlocked
                    || this.player.retryCount >= this.player.maxRetries) {
                return;
            }

            this.player.retry();
            return;
        }

        this.player.switchRenderView();
    }
}
