/*
 * Plays one stream in an ExoPlayer for a Flutter platform view, inside a black FrameLayout with an
 * aspect-ratio frame, and keeps it playing through several recovery paths. The constructor reads
 * the arguments, opens the channels, registers the instance in MainActivity's two registries,
 * picks the start URL and calls createPlayer. createPlayer builds the player, attaches any ready
 * surface, prepares it and starts a one-second stall watch on progressHandler. Recovery shares the
 * public flags: retry schedules FallbackTask kind 6 after a growing delay,
 * retryWithDecoderFallback rebuilds the player at the current position, and switchRenderView moves
 * rendering to a TextureView. releasePlayer and dispose stop the watch and block retries, and
 * dispose also unhooks the channel and unregisters the instance.
 */
package com.velvino.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;

import app.bridge.FallbackTask;
import app.channels.NativeVideoMobileSurfaceCallback;
import app.channels.NativeVideoMobileTextureListener;
import app.channels.StreamFormatMemory;
import app.player.bridge.Logs;
import app.plugins.VideoPlayerHandler;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

/**
 * The inline mobile player (platform view "native_video_player_mobile"). It plays the "url" of its
 * creation arguments, answers VideoPlayerHandler on the method channel
 * "native_video_player_mobile_{viewId}" and calls the Dart side's buffering, onFirstFrame and
 * onPrivacyAttempt on the event channel "native_video_player_mobile_events_{viewId}". An original
 * .ts URL is played as .m3u8 first (PlayerEventListener falls back to the .ts); a channel
 * remembered as .ts-only starts on the .ts. Creation arguments: "url" (String), "isCasting" (Boolean,
 * keeps it playing when MainActivity pauses the others).
 */
public final class NativeVideoPlayerMobile implements PlatformView {
    private static final String TAG = "NativeVideoPlayerMobile";

    /** How long StreamFormatMemory's ".ts only" mark holds. */
    private static final long TS_MEMORY_MS = 7L * 24 * 60 * 60 * 1000;

    /** Seconds of buffering with playWhenReady before the stall watch retries. */
    private static final int STALL_LIMIT = 15;

    /** A paused live stream resumed after this long restarts at the live edge. */
    private static final long LIVE_RESUME_MS = 30_000L;

    public enum RenderViewType { SURFACE_VIEW, TEXTURE_VIEW }

    public final Context context;
    public final int viewId;
    /**
     * Both handlers post to the main thread: mainHandler carries the delayed retry tasks and
     * progressHandler the stall watch, and dispose empties both.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler progressHandler = new Handler(Looper.getMainLooper());

    /**
     * Null before createPlayer runs and after releasePlayer, which is why every method reads it
     * into a local and checks it.
     */
    public ExoPlayer mediaPlayer;
    public MethodChannel eventChannel;
    private MethodChannel methodChannel;

    private final FrameLayout container;
    private final AspectRatioFrameLayout aspectFrame;
    private SurfaceView surfaceView;
    private TextureView textureView;
    public RenderViewType renderViewType = RenderViewType.SURFACE_VIEW;

    /** The URL of the creation arguments. */
    public String originalUrl;
    /** The URL being played (.m3u8 or .ts). */
    public String currentUrl;
    /** The URL one retry plays: currentUrl, or the relay for a proxied source. */
    public String activeUrl;

    public boolean isCasting;
    public boolean isReleased;
    /** The platform view was disposed. */
    public boolean isDetached;
    public boolean releasedForFullscreen;
    public boolean playbackActive;

    public boolean pausedByUser;
    public long pausedAt;
    public boolean fullscreen;
    /**
     * Caps passed to setMaxVideoSize in createPlayer; a change takes effect only when the player
     * is next built.
     */
    public int maxWidth = 854;
    public int maxHeight = 480;
    /**
     * When set, createPlayer re-enables the audio track type and adds this override to the new
     * track selector.
     */
    public TrackSelectionOverride audioOverride;

    /** No more retries: the player was released, or a VOD played to its end. */
    public boolean retryBlocked;
    /**
     * retry returns while this is set, so overlapping triggers schedule a single task.
     */
    public boolean retryPending;
    /**
     * Raised by each retry; the delay grows with it, and the stall watch stops retrying once it
     * reaches maxRetries.
     */
    public int retryCount;
    public int maxRetries = 5;

    public boolean rememberTsOnReady;
    /**
     * Set by startUrl when the channel's remembered .ts-only mark is still fresh.
     */
    public boolean usingRememberedTs;
    public boolean tsFallbackTried;

    public int decoderErrorCount;
    public boolean switchingRenderer;
    public boolean renderViewSwitched;
    /**
     * Read by createPlayer as setEnableDecoderFallback, so once retryWithDecoderFallback sets it
     * every later rebuild keeps fallback on.
     */
    public boolean decoderFallbackTried;

    public long startTime;
    public boolean firstFrameRendered;
    public long lastReadyTime;
    /**
     * Consecutive stall-watch ticks spent buffering with playWhenReady; any other tick resets it
     * to 0.
     */
    public int stallCounter;
    public int droppedFrames;
    public long lastDropTime;

    /**
     * Kept as one named Runnable so removeCallbacks can find and cancel it.
     */
    private final Runnable stallWatch = new Runnable() {
        @Override
        public void run() {
            checkStall();
        }
    };

    /**
     * The view, channels and registry entries are set up before the URL check, so an instance
     * without a URL still has a view and is still found and disposed.
     */
    public NativeVideoPlayerMobile(Context context, int viewId, Map<?, ?> creationParams, BinaryMessenger messenger) {
        this.context = context;
        this.viewId = viewId;
        this.startTime = System.currentTimeMillis();

        container = new FrameLayout(context);
        container.setBackgroundColor(Color.BLACK);
        aspectFrame = new AspectRatioFrameLayout(context);
        container.addView(aspectFrame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new NativeVideoMobileSurfaceCallback(this));
        aspectFrame.addView(surfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Object url = creationParams != null ? creationParams.get("url") : null;
        originalUrl = url instanceof String ? (String) url : null;
        isCasting = creationParams != null && Boolean.TRUE.equals(creationParams.get("isCasting"));

        // Without a passed messenger the cached engine's is used; if neither exists, no channels
        // are opened and eventChannel stays null.
        if (messenger == null && MainActivity.cachedFlutterEngine != null) {
            messenger = MainActivity.cachedFlutterEngine.getDartExecutor().getBinaryMessenger();
        }
        if (messenger != null) {
            methodChannel = new MethodChannel(messenger, "native_video_player_mobile_" + viewId);
            methodChannel.setMethodCallHandler(new VideoPlayerHandler(0, this));
            eventChannel = new MethodChannel(messenger, "native_video_player_mobile_events_" + viewId);
        }

        MainActivity.mobilePlayers.add(this);
        MainActivity.mobilePlayersByViewId.put(viewId, this);

        // With no URL no player is built; mediaPlayer stays null and the other methods return
        // early.
        if (originalUrl == null || originalUrl.isEmpty()) {
            Log.e(TAG, "❌ No url in the creation arguments (viewId=" + viewId + ")");
            return;
        }
        currentUrl = startUrl(originalUrl);
        activeUrl = currentUrl;
        Log.i(TAG, "▶️ viewId=" + viewId + " url=" + Logs.maskUrl(currentUrl));
        createPlayer(0L);
    }

    /** The .m3u8 form of a .ts URL, unless the channel is remembered as .ts-only. */
    private String startUrl(String url) {
        // The suffix check is case-insensitive, so a name ending in .TS also switches, and the
        // lowercase .m3u8 replaces it.
        if (isExcludedUrl(url) || !url.toLowerCase().endsWith(".ts")) {
            return url;
        }
        String key = StreamFormatMemory.extractChannelKey(url);
        if (key != null) {
            SharedPreferences prefs = StreamFormatMemory.prefs(context);
            long rememberedAt = prefs.getLong(key, 0L);
            // A missing key reads as 0 and is skipped; a mark older than seven days is ignored and
            // the .m3u8 form is tried again.
            if (rememberedAt > 0L && System.currentTimeMillis() - rememberedAt < TS_MEMORY_MS) {
                usingRememberedTs = true;
                Log.i(TAG, "📝 Canal recordado como .ts-only");
                return url;
            }
        }
        // Drops the three characters ".ts"; for example stream.ts becomes stream.m3u8.
        return url.substring(0, url.length() - 3) + ".m3u8";
    }

    /**
     * Each call builds a new track selector, renderers factory and data source, so the caller must
     * release any earlier player first, as retryWithDecoderFallback does.
     */
    private void createPlayer(long startPositionMs) {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        DefaultTrackSelector.Parameters.Builder params = trackSelector.buildUponParameters()
                .setMaxVideoSize(maxWidth, maxHeight);
        if (audioOverride != null) {
            params.setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).addOverride(audioOverride);
        }
        trackSelector.setParameters(params);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .setEnableDecoderFallback(decoderFallbackTried);
        // Ten-second connect and read timeouts; cross-protocol redirects let an http source
        // redirect to https and the reverse.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(10_000);
        ExoPlayer exo = new ExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(context, httpFactory)))
                .build();
        exo.addListener(new PlayerEventListener(this));
        exo.addAnalyticsListener(new VideoFrameListener(this));
        mediaPlayer = exo;
        // Undoes the flags releasePlayer set, so a rebuilt player can be retried again.
        isReleased = false;
        retryBlocked = false;
        // Attached before prepare when a surface already exists; otherwise the view callbacks hand
        // it over later.
        attachSurface(exo);
        // A position of 0, as from a non-seekable stream, starts at the default position.
        if (startPositionMs > 0L) {
            exo.setMediaItem(MediaItem.fromUri(currentUrl), startPositionMs);
        } else {
            exo.setMediaItem(MediaItem.fromUri(currentUrl));
        }
        exo.prepare();
        // Keeps a user pause across rebuilds.
        exo.setPlayWhenReady(!pausedByUser);
        playbackActive = true;
        // Removed before posting so a rebuild never runs two watch chains at once.
        progressHandler.removeCallbacks(stallWatch);
        progressHandler.postDelayed(stallWatch, 1000L);
    }

    /** Hands an already existing surface to the player; the view callbacks do it otherwise. */
    private void attachSurface(ExoPlayer exo) {
        if (renderViewType == RenderViewType.SURFACE_VIEW) {
            if (surfaceView != null && surfaceView.getHolder().getSurface() != null
                    && surfaceView.getHolder().getSurface().isValid()) {
                exo.setVideoSurface(surfaceView.getHolder().getSurface());
            }
        } else if (textureView != null && textureView.isAvailable()) {
            exo.setVideoSurface(new Surface(textureView.getSurfaceTexture()));
        }
    }

    /** Retries on network errors, stalls and live stream ends, through FallbackTask kind 6. */
    public void retry() {
        // Any of these means there is nothing to retry, or a retry already waits.
        if (isReleased || isDetached || retryPending || mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.getPlaybackState() == Player.STATE_ENDED && !mediaPlayer.isCurrentMediaItemLive()) {
            // A VOD that played to its end is finished, not broken: it is not restarted.
            retryBlocked = true;
            return;
        }
        retryPending = true;
        retryCount++;
        // Each retry goes back to currentUrl, dropping any earlier activeUrl.
        activeUrl = currentUrl;
        // Linear backoff capped at five seconds: count 1 waits 1000 ms, count 3 waits 3000 ms,
        // count 6 or more waits 5000 ms.
        long delayMs = Math.min(1000L * retryCount, 5000L);
        Log.w(TAG, "🔄 Retry " + retryCount + "/" + maxRetries + " in " + delayMs + "ms (viewId=" + viewId + ")");
        mainHandler.postDelayed(new FallbackTask(6, this), delayMs);
    }

    /** Plays activeUrl again on the stopped player (FallbackTask kind 6 stops and clears it first). */
    public void restartPlayer() {
        ExoPlayer exo = mediaPlayer;
        if (exo == null) {
            return;
        }
        // Falls back to currentUrl when no activeUrl was set.
        String url = activeUrl != null ? activeUrl : currentUrl;
        exo.setMediaItem(MediaItem.fromUri(url));
        exo.prepare();
        exo.setPlayWhenReady(!pausedByUser);
        playbackActive = true;
    }

    /** Rebuilds the player with decoder fallback enabled, at the current position. */
    public void retryWithDecoderFallback() {
        if (isReleased || isDetached) {
            return;
        }
        decoderFallbackTried = true;
        Log.w(TAG, "🔧 Retrying with decoder fallback (viewId=" + viewId + ")");
        ExoPlayer exo = mediaPlayer;
        // The position is kept only when seekable; otherwise 0 makes createPlayer start at the
        // default position.
        long positionMs = exo != null && exo.isCurrentMediaItemSeekable() ? exo.getCurrentPosition() : 0L;
        // releasePlayer sets isReleased and retryBlocked; createPlayer clears them again.
        releasePlayer();
        createPlayer(positionMs);
    }

    /** Moves the video from the SurfaceView to a TextureView and prepares again after an error. */
    public void switchRenderView() {
        // The switch runs only from SURFACE_VIEW, so it happens at most once per instance;
        // switchingRenderer blocks re-entry while it runs.
        if (isReleased || isDetached || switchingRenderer || renderViewType != RenderViewType.SURFACE_VIEW) {
            return;
        }
        switchingRenderer = true;
        Log.w(TAG, "🔁 SurfaceView → TextureView (viewId=" + viewId + ")");
        ExoPlayer exo = mediaPlayer;
        if (exo != null) {
            // The player lets go of the old surface before its view is removed from the layout.
            exo.clearVideoSurface();
        }
        aspectFrame.removeView(surfaceView);
        surfaceView = null;
        renderViewType = RenderViewType.TEXTURE_VIEW;
        renderViewSwitched = true;
        // Dropped frames seen on the SurfaceView do not count against the new TextureView.
        droppedFrames = 0;
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(new NativeVideoMobileTextureListener(this));
        aspectFrame.addView(textureView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (exo != null) {
            // A fresh TextureView has no SurfaceTexture until it is laid out, so this attach can
            // do nothing and the texture listener then supplies the surface.
            attachSurface(exo);
            // Only a player stopped by an error is prepared again; a healthy one keeps playing.
            if (exo.getPlayerError() != null) {
                exo.prepare();
                exo.setPlayWhenReady(!pausedByUser);
            }
        }
        switchingRenderer = false;
    }

    /**
     * Sets the frame's aspect from the video size times the pixel ratio; for example 1440 × 1080
     * with ratio 1.333 gives about 1.78, a 16:9 frame.
     */
    public void applyVideoSize(float pixelWidthHeightRatio, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        // Zero or negative sizes are ignored, and a pixel ratio of 0 or less is treated as square
        // pixels.
        float ratio = pixelWidthHeightRatio > 0f ? pixelWidthHeightRatio : 1f;
        aspectFrame.setAspectRatio(width * ratio / height);
    }

    /** Plays again after a user pause; a live stream paused for long restarts at the live edge. */
    public void resume() {
        // Measured before pausedAt is cleared; a pausedAt of 0 means no timestamp and gives 0.
        long pausedFor = pausedAt > 0L ? System.currentTimeMillis() - pausedAt : 0L;
        pausedByUser = false;
        pausedAt = 0L;
        ExoPlayer exo = mediaPlayer;
        if (exo == null) {
            return;
        }
        // For example a live stream paused 45,000 ms exceeds 30,000 ms and jumps to the live edge;
        // a VOD resumes where it stopped.
        if (exo.isCurrentMediaItemLive() && pausedFor > LIVE_RESUME_MS) {
            exo.seekToDefaultPosition();
        }
        // An idle player, as after a stop or error, must be prepared before it can play.
        if (exo.getPlaybackState() == Player.STATE_IDLE) {
            exo.prepare();
        }
        exo.setPlayWhenReady(true);
    }

    /** One tick of the stall watch: long buffering with playWhenReady counts as a network stall. */
    private void checkStall() {
        ExoPlayer exo = mediaPlayer;
        if (isReleased || isDetached || exo == null) {
            return;
        }
        if (exo.getPlayWhenReady() && exo.getPlaybackState() == Player.STATE_BUFFERING) {
            stallCounter++;
            // Retries only after 15 buffering ticks in a row, and only while retries are open and
            // the count is below maxRetries.
            if (stallCounter >= STALL_LIMIT && !retryBlocked && retryCount < maxRetries) {
                Log.w(TAG, "⏱️ Buffering stalled " + stallCounter + "s (viewId=" + viewId + ")");
                // Reset before retrying so the next retry needs another full 15 seconds of
                // buffering.
                stallCounter = 0;
                retry();
            }
        } else {
            stallCounter = 0;
        }
        // The watch reposts itself every tick; it ends only by removeCallbacks or the early return
        // after release or detach.
        progressHandler.postDelayed(stallWatch, 1000L);
    }

    /**
     * Clears mediaPlayer before releasing, so other methods already see the player gone; a failing
     * release is logged, not thrown.
     */
    public void releasePlayer() {
        progressHandler.removeCallbacks(stallWatch);
        ExoPlayer exo = mediaPlayer;
        mediaPlayer = null;
        isReleased = true;
        retryBlocked = true;
        playbackActive = false;
        if (exo != null) {
            try {
                exo.release();
            } catch (Exception e) {
                Log.w(TAG, "⚠️ release failed: " + e.getMessage());
            }
        }
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        Log.d(TAG, "🗑️ dispose viewId=" + viewId);
        isDetached = true;
        mainHandler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacksAndMessages(null);
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        releasePlayer();
        MainActivity.mobilePlayers.remove(this);
        MainActivity.mobilePlayersByViewId.remove(viewId);
    }

    /** A source behind the local privacy proxy (loopback host). */
    public static boolean isProxied(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://127.0.0.1") || lower.startsWith("http://localhost");
    }

    /** URLs left out of the .m3u8/.ts switching: none, non-http, or with a query. */
    public static boolean isExcludedUrl(String url) {
        if (url == null || url.isEmpty()) {
            return true;
        }
        String lower = url.toLowerCase();
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return true;
        }
        return url.indexOf('?') >= 0;
    }

    /** A decoder failure: a 4xxx error code, or a renderer error of the video renderer. */
    public static boolean isDecoderError(NativeVideoPlayerMobile player, PlaybackException error) {
        if (error == null) {
            return false;
        }
        // Error codes from ERROR_CODE_DECODER_INIT_FAILED up to but not including 5000 are the
        // decoder range.
        if (error.errorCode >= PlaybackException.ERROR_CODE_DECODER_INIT_FAILED && error.errorCode < 5000) {
            return true;
        }
        if (error instanceof ExoPlaybackException) {
            ExoPlaybackException exoError = (ExoPlaybackException) error;
            // The renderer index can be mapped to its track type only through the live player; a
            // released player gives no match.
            ExoPlayer exo = player != null ? player.mediaPlayer : null;
            return exoError.type == ExoPlaybackException.TYPE_RENDERER && exo != null
                    && exoError.rendererIndex >= 0 && exoError.rendererIndex < exo.getRendererCount()
                    && exo.getRendererType(exoError.rendererIndex) == C.TRACK_TYPE_VIDEO;
        }
        return false;
    }
}
