/*
 * Runs one inline preview for each platform view: an ExoPlayer, a video surface inside a black
 * FrameLayout, and a per-view method channel. The constructor builds the view and channel,
 * registers the instance in MainActivity's player lists, then calls createPlayer and
 * startPlayback; dispose clears the channel, unregisters the view and releases the player. Player
 * errors go to onPlayerError. It tries, in turn, a software decoder, an alternative audio path, a
 * live-edge resync or the .ts variant of an HLS URL, and otherwise passes the error to
 * scheduleRetry, which backs off and queues restartPreview. Both the retry and the restart capture
 * loadGeneration when queued and do nothing if it has changed by the time they run.
 */
package com.velvino.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import app.bridge.DispatchTask;
import app.channel.MediaHelper;
import app.channels.AudioDecoderMemory;
import app.channels.AudioSinkMonitor;
import app.channels.NativeVideoSurfaceCallback;
import app.channels.NativeVideoTextureListener;
import app.channels.SoftwareFallbackRendererFactory;
import app.channels.StreamFormatMemory;
import app.channels.VideoSizeLayoutListener;
import app.player.bridge.Logs;
import app.player.bridge.NativePlayerHandler;
import app.player.bridge.SwitchRunnable;
import channels.TunableLoadControl;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import kotlin.Unit;

import java.util.Locale;
import java.util.Map;

/**
 * Reproductor inline de TV (vista de plataforma "native_video_player"). Cada vista tiene su
 * ExoPlayer, su canal "native_video_player_&lt;viewId&gt;" (NativePlayerHandler) y se registra en
 * MainActivity.tvPlayers / tvPlayersByViewId mientras vive.
 *
 * Argumentos de creación (todos opcionales): url, title, muted (Boolean), useTextureView
 * (Boolean), retryConfig (Map, se pasa tal cual al reproductor de pantalla completa; maxRetries
 * limita los reintentos de esta vista).
 */
public final class NativeVideoPlayer implements PlatformView {
    private static final String TAG = "NativeVideoPlayer";

    /**
     * Stream kinds returned by classifyUrl. Within this class only STREAM_HLS changes behaviour:
     * it enables the .ts fallback and the explicit M3U8 MIME type.
     */
    public static final int STREAM_OTHER = 0;
    public static final int STREAM_HLS = 1;
    public static final int STREAM_TS = 2;

    /** Un preview que sigue en BUFFERING tanto tiempo se da por estancado (DispatchTask 11). */
    private static final long PREVIEW_STALL_MS = 6000L;
    /**
     * Period of progressTick. It is also the gap without a rendered frame after which a tick
     * counts as a stale second for the TextureView frame check.
     */
    private static final long PROGRESS_INTERVAL_MS = 1000L;
    /**
     * Used when retryConfig has no numeric maxRetries.
     */
    private static final int DEFAULT_MAX_RETRIES = 5;
    /**
     * Seven days in milliseconds. A channel marked .ts-only longer ago than this starts from its
     * .m3u8 again.
     */
    private static final long TS_ONLY_EXPIRATION_MS = 7L * 24 * 60 * 60 * 1000;

    public final Context context;
    public final int viewId;
    public final Map<?, ?> retryConfig;
    /**
     * Three main-looper handlers, so each queue can be cleared on its own. Retries are the only
     * posts on retryHandler, and progressTick is the only one on progressHandler. mainHandler
     * carries the stall check, queued restarts, the audio rescue and the .ts switch.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler retryHandler = new Handler(Looper.getMainLooper());
    public final Handler progressHandler = new Handler(Looper.getMainLooper());

    /** URL del canal actual (la que pidió Dart; el .ts de respaldo va en fallbackUrl). */
    public String videoUrl;
    public String videoTitle;
    /** Variante .ts de un canal .m3u8, o null si el canal no es HLS. */
    public String fallbackUrl;
    public int streamKind = STREAM_OTHER;

    /**
     * Null between releasePlayer and createPlayer. Methods copy it into a local first and return
     * early on null.
     */
    public ExoPlayer mediaPlayer;
    public Player.Listener playerListener;
    public AnalyticsListener analyticsListener;
    public AudioSinkMonitor audioSinkMonitor;
    public TunableLoadControl loadControl;
    /** Base del perfil de buffer en ms: mínimo, máximo, arranque, reanudación tras rebuffer. */
    public final int[] bufferConfig = {10000, 20000, 2000, 3000};
    /** Perfil elegido en caliente con setBufferProfile; null = el de las preferencias. */
    public String bufferProfile;
    public TrackSelectionOverride audioOverride;

    public boolean isInitialized;
    public boolean isAttached;
    public boolean isReleased;
    public boolean isDisposed;
    public boolean isRecovering;
    /**
     * While set, the current ExoPlayer belongs to the fullscreen handoff: releasePlayer keeps it
     * alive, onPlayerError ignores its errors and restartPreview refuses to run.
     */
    public boolean isDetachedForHandoff;
    /**
     * Read by onHostResumed to decide that a new player is needed, and by restartPreview to refuse
     * restarts. startPlayback clears it.
     */
    public boolean releasedForFullscreen;
    public boolean playbackActive;
    public boolean switchingRenderer;
    public boolean hasPlayed;
    public boolean playingReported;
    public boolean firstFrameSeen;
    public boolean stallReported;
    public boolean startupLogged;
    public boolean videoSizeKnown;
    public boolean needsRebuild;
    /**
     * Set either after a decoder error or when DecoderEvents reports a software decoder name.
     * While set, each player built by createPlayer prefers software codecs.
     */
    public boolean softwareDecoderUsed;
    /**
     * Passed to SoftwareFallbackRendererFactory on each createPlayer. The constructor seeds it
     * from AudioDecoderMemory for the initial URL.
     */
    public boolean audioWorkaround;
    public boolean audioFallbackTried;
    public boolean decoderFallbackTried;

    /**
     * onHostResumed bumps this when it rebuilds after fullscreen. Queued retries and restarts
     * compare it with the value they captured and drop themselves when it differs.
     */
    public int loadGeneration;
    /**
     * Counts retries since playback last started. onIsPlayingChanged sets it back to zero, so the
     * backoff and the limit apply to each run of consecutive failures.
     */
    public int retryCount;
    public boolean retryPending;
    public boolean isRetrying;
    /**
     * Set once retries are exhausted. While set, scheduleRetry adds nothing; startPlayback clears
     * it.
     */
    public boolean retryBlocked;
    public Runnable pendingRetry;
    public PlaybackException pendingError;
    /** Reinicio en cola en mainHandler (uno solo a la vez). */
    public Runnable pendingAction;
    /**
     * Keeps restartPreview to a single queued restart. The queued runnable clears it as its first
     * step.
     */
    public boolean pendingActionQueued;

    public long lastSwitchTime;
    /**
     * A value of -1 means no position has been recorded yet, and isPreviewStalled then skips its
     * position test.
     */
    public long lastPositionMs = -1L;
    public long lastProgressAt;
    /**
     * Uptime at which the current BUFFERING spell began, or 0 when none is running. READY,
     * startPlayback and markResumed reset it.
     */
    public long stuckSinceMs;
    public long lastRecoveryAt;
    public long lastFrameMs;
    /**
     * Stale seconds counted on the TextureView. onRenderedFirstFrame sets it back to zero.
     */
    public int stallCounter;
    public Format lastFormat;

    private final FrameLayout container;
    private final View videoView;
    private final MethodChannel methodChannel;
    /**
     * Posted on mainHandler PREVIEW_STALL_MS after BUFFERING begins. Any other state, an error,
     * clearPendingWork and releasePlayer remove it, so it fires only when none of these came
     * within that time.
     */
    private final Runnable previewStallCheck = new DispatchTask(11, this);
    /**
     * Held in a field so that removeCallbacks matches the exact Runnable instance that was posted.
     */
    private final Runnable progressTick = this::onProgressTick;
    /**
     * Survives player rebuilds: releasePlayer saves the old player's volume here and createPlayer
     * applies it to the next one. A muted creation starts it at 0.
     */
    private float volume = 1f;
    /**
     * Saved from the old player in releasePlayer and given to the next DefaultTrackSelector, so
     * track choices survive a rebuild.
     */
    private TrackSelectionParameters trackParameters;

    public NativeVideoPlayer(Context context, int viewId, Map<?, ?> creationParams, BinaryMessenger messenger) {
        this.context = context;
        this.viewId = viewId;
        // Creation params may be null or hold values of other types. Each value is checked, and
        // anything not of the expected type becomes null.
        Object url = creationParams != null ? creationParams.get("url") : null;
        Object title = creationParams != null ? creationParams.get("title") : null;
        Object retry = creationParams != null ? creationParams.get("retryConfig") : null;
        this.videoUrl = url instanceof String ? (String) url : null;
        this.videoTitle = title instanceof String ? (String) title : null;
        this.retryConfig = retry instanceof Map ? (Map<?, ?>) retry : null;
        if (creationParams != null && Boolean.TRUE.equals(creationParams.get("muted"))) {
            volume = 0f;
        }
        boolean useTexture = creationParams != null && Boolean.TRUE.equals(creationParams.get("useTextureView"));

        container = new FrameLayout(context);
        container.setBackgroundColor(Color.BLACK);
        // TextureView only when asked for, SurfaceView otherwise. attachSurface binds only a
        // surface that is already valid at that moment.
        if (useTexture) {
            TextureView textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(new NativeVideoTextureListener(this));
            videoView = textureView;
        } else {
            SurfaceView surfaceView = new SurfaceView(context);
            surfaceView.getHolder().addCallback(new NativeVideoSurfaceCallback(this));
            videoView = surfaceView;
        }
        container.addView(videoView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        container.addOnLayoutChangeListener(new VideoSizeLayoutListener(this));

        // With no messenger given, the cached engine's messenger is used. With neither, the view
        // still plays but has no channel for Dart to reach it.
        BinaryMessenger channelMessenger = messenger;
        if (channelMessenger == null && MainActivity.cachedFlutterEngine != null) {
            channelMessenger = MainActivity.cachedFlutterEngine.getDartExecutor().getBinaryMessenger();
        }
        if (channelMessenger != null) {
            // The channel name includes viewId, so several views can each have their own channel
            // at the same time.
            methodChannel = new MethodChannel(channelMessenger, "native_video_player_" + viewId);
            methodChannel.setMethodCallHandler(new NativePlayerHandler(this, 0, context));
        } else {
            methodChannel = null;
            Log.w(TAG, "⚠️ Sin motor Flutter: vista " + viewId + " sin canal");
        }

        // dispose removes the view from both registrations.
        MainActivity.tvPlayers.add(this);
        MainActivity.tvPlayersByViewId.put(viewId, this);
        Log.i(TAG, "📺 Vista creada viewId=" + viewId + " url=" + Logs.maskUrl(videoUrl));

        // El player existe desde el principio: a una vista creada sin url se le puede dar una con
        // switchChannel.
        if (videoUrl != null && !videoUrl.isEmpty()) {
            streamKind = classifyUrl(videoUrl);
            // Has to be known before createPlayer, which reads it when it builds the renderer
            // factory.
            audioWorkaround = AudioDecoderMemory.isRemembered(context, videoUrl);
        }
        createPlayer();
        startPlayback();
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        // A second dispose returns at once.
        if (isDisposed) {
            return;
        }
        Log.i(TAG, "🗑️ dispose viewId=" + viewId);
        isDisposed = true;
        playbackActive = false;
        // Clearing all of mainHandler also drops the audio rescue and the .ts switch posts.
        // clearPendingWork then resets the flags that those posts would otherwise have cleared.
        mainHandler.removeCallbacksAndMessages(null);
        clearPendingWork();
        progressHandler.removeCallbacksAndMessages(null);
        // A handed-off player survives this, because releasePlayer checks isDetachedForHandoff.
        releasePlayer();
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        MainActivity.tvPlayers.remove(this);
        MainActivity.tvPlayersByViewId.remove(viewId);
    }

    /** .m3u8 (o type=m3u8) es HLS; .ts es MPEG-TS; lo demás se deja a ExoPlayer. */
    public static int classifyUrl(String url) {
        if (url == null) {
            return STREAM_OTHER;
        }
        // Lower-cases the URL and strips the query before testing suffixes, but the m3u8 test also
        // matches anywhere in the full URL. For example, a/get.php?type=m3u8 gives STREAM_HLS and
        // a/1.TS?x=1 gives STREAM_TS.
        String path = url.toLowerCase(Locale.ROOT);
        int query = path.indexOf('?');
        String bare = query >= 0 ? path.substring(0, query) : path;
        if (bare.endsWith(".m3u8") || path.contains("m3u8")) {
            return STREAM_HLS;
        }
        if (bare.endsWith(".ts")) {
            return STREAM_TS;
        }
        return STREAM_OTHER;
    }

    /** La misma URL con .m3u8 cambiado por .ts (la consulta se conserva). */
    private static String tsVariant(String url) {
        int query = url.indexOf('?');
        String bare = query >= 0 ? url.substring(0, query) : url;
        // Returns null unless the path before the query ends in .m3u8, in any letter case. The
        // five characters of ".m3u8" are cut off, so a/1.M3U8?t=9 becomes a/1.ts?t=9.
        if (!bare.toLowerCase(Locale.ROOT).endsWith(".m3u8")) {
            return null;
        }
        return bare.substring(0, bare.length() - 5) + ".ts" + (query >= 0 ? url.substring(query) : "");
    }

    /** Crea el ExoPlayer con el renderizador, decoder, audio y buffer que toca para el canal. */
    public void createPlayer() {
        if (isDisposed) {
            return;
        }
        // A profile set at runtime takes precedence over the stored preference. The four
        // bufferConfig bases go to MediaHelper, and its result is read as minimum, maximum, start
        // and resume values in milliseconds.
        String profile = bufferProfile != null ? bufferProfile : MediaHelper.Companion.readBufferProfile(context);
        int[] sizes = MediaHelper.Companion.bufferSizesForProfile(profile, bufferConfig[0], bufferConfig[1], bufferConfig[2], bufferConfig[3]);
        // TunableLoadControl works in microseconds, so each value is multiplied by 1000. For
        // example, a 2000 ms start becomes 2,000,000 µs.
        loadControl = new TunableLoadControl(sizes[0] * 1000L, sizes[1] * 1000L, sizes[2] * 1000L, sizes[3] * 1000L);

        SoftwareFallbackRendererFactory renderersFactory = new SoftwareFallbackRendererFactory(context, audioWorkaround);
        // Decoder fallback lets ExoPlayer try the next decoder when one fails to initialize.
        // PREFER_SOFTWARE is added only once softwareDecoderUsed is set.
        renderersFactory.setEnableDecoderFallback(true);
        if (softwareDecoderUsed) {
            renderersFactory.setMediaCodecSelector(MediaCodecSelector.PREFER_SOFTWARE);
        }
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        if (trackParameters != null) {
            trackSelector.setParameters(trackParameters);
        }
        // Allows redirects between http and https, which the default factory refuses. Connecting
        // and reading each give up after 8 s.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(8000);
        ExoPlayer player = new ExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
                .build();
        player.setVolume(volume);

        playerListener = new PlayerEvents();
        analyticsListener = new DecoderEvents();
        // The callback only posts onAudioRescue to mainHandler, so the recovery runs on the main
        // thread whatever thread reports it. Unit is returned because the parameter is a Kotlin
        // function type.
        audioSinkMonitor = new AudioSinkMonitor(TAG, () -> {
            mainHandler.post(this::onAudioRescue);
            return Unit.INSTANCE;
        });
        player.addListener(playerListener);
        player.addAnalyticsListener(analyticsListener);
        player.addAnalyticsListener(audioSinkMonitor);

        // The state flags change only once the new player is stored and its surface bound.
        // isDetachedForHandoff is cleared because this player belongs to the view again.
        mediaPlayer = player;
        attachSurface();
        isReleased = false;
        isInitialized = true;
        isDetachedForHandoff = false;
        Log.i(TAG, "🆕 Player creado viewId=" + viewId + " (perfil " + profile
                + (softwareDecoderUsed ? ", decoder software" : "")
                + (audioWorkaround ? ", audio alternativo" : "") + ")");
    }

    private void attachSurface() {
        ExoPlayer player = mediaPlayer;
        if (player == null) {
            return;
        }
        if (videoView instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) videoView).getHolder();
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                player.setVideoSurface(holder.getSurface());
            }
        } else if (videoView instanceof TextureView) {
            TextureView textureView = (TextureView) videoView;
            if (textureView.isAvailable() && textureView.getSurfaceTexture() != null) {
                player.setVideoSurface(new android.view.Surface(textureView.getSurfaceTexture()));
            }
        }
        // Set even when no valid surface was available to bind yet.
        isAttached = true;
    }

    /** Arranca el canal actual: el .ts directamente si ya se sabe que el .m3u8 no funciona. */
    public void startPlayback() {
        ExoPlayer player = mediaPlayer;
        String url = videoUrl;
        if (player == null || url == null || url.isEmpty() || isDisposed) {
            return;
        }
        // Reclassified on every start, because videoUrl is public and may have changed since
        // construction.
        streamKind = classifyUrl(url);
        // An HLS URL whose path does not end in .m3u8, where only the query mentions m3u8, gets no
        // fallback.
        fallbackUrl = streamKind == STREAM_HLS ? tsVariant(url) : null;
        String playUrl = url;
        // A channel remembered as .ts-only within the expiration window starts directly on
        // fallbackUrl, so isPlayingFallback is already true at the first READY.
        if (fallbackUrl != null && isRememberedTsOnly(url)) {
            Log.i(TAG, "📼 Canal recordado como .ts-only: se arranca con el .ts");
            playUrl = fallbackUrl;
        }
        // Resets the stall timing and unblocks retries for the new load. Setting playbackActive
        // lets onProgressTick track position again.
        lastSwitchTime = SystemClock.uptimeMillis();
        lastProgressAt = lastSwitchTime;
        stuckSinceMs = 0L;
        retryBlocked = false;
        playbackActive = true;
        releasedForFullscreen = false;
        MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(playUrl);
        // The M3U8 MIME type is forced only for the HLS URL itself, because a URL such as
        // a/get.php?type=m3u8 has no extension for ExoPlayer to infer the format from. The .ts
        // fallback is left to ExoPlayer's own detection.
        if (playUrl.equals(url) && streamKind == STREAM_HLS) {
            itemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        player.setMediaItem(itemBuilder.build());
        player.prepare();
        player.setPlayWhenReady(true);
        // Removing the tick before posting it keeps a single progressTick chain however often
        // playback starts.
        progressHandler.removeCallbacks(progressTick);
        progressHandler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
    }

    private boolean isRememberedTsOnly(String url) {
        String key = StreamFormatMemory.extractChannelKey(url);
        if (key == null) {
            return false;
        }
        try {
            SharedPreferences prefs = StreamFormatMemory.prefs(context);
            // The stored value is a wall-clock time in ms, and 0 or a missing key means the
            // channel was never marked. For example, a mark six days old counts and one eight days
            // old does not; any exception while reading also counts as not marked.
            long stamp = prefs.getLong(key, 0L);
            return stamp > 0 && System.currentTimeMillis() - stamp <= TS_ONLY_EXPIRATION_MS;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Suelta el ExoPlayer. Si se ha traspasado a pantalla completa (isDetachedForHandoff) el
     * player ya no es de esta vista y no se libera.
     */
    public void releasePlayer() {
        // The stall check and the progress tick are removed first, so neither of them runs against
        // a player that is going away.
        mainHandler.removeCallbacks(previewStallCheck);
        progressHandler.removeCallbacks(progressTick);
        // Un reintento pendiente no debe resucitar un player recién liberado.
        retryHandler.removeCallbacksAndMessages(null);
        pendingRetry = null;
        retryPending = false;
        ExoPlayer player = mediaPlayer;
        // The field is nulled before teardown, so anything that runs during release sees no
        // player.
        mediaPlayer = null;
        if (player != null) {
            try {
                volume = player.getVolume();
                trackParameters = player.getTrackSelectionParameters();
                // Listeners are removed even from a handed-off player, so events from fullscreen
                // playback no longer reach this view.
                if (playerListener != null) player.removeListener(playerListener);
                if (analyticsListener != null) player.removeAnalyticsListener(analyticsListener);
                if (audioSinkMonitor != null) player.removeAnalyticsListener(audioSinkMonitor);
                if (!isDetachedForHandoff) {
                    player.release();
                }
            } catch (Exception e) {
                // A failure during teardown is only logged, and the state flags below are still
                // reset.
                Log.w(TAG, "⚠️ releasePlayer: " + e.getMessage());
            }
            Log.i(TAG, "🧹 Player liberado viewId=" + viewId);
        }
        isInitialized = false;
        isAttached = false;
        isReleased = true;
    }

    /** Quita reintentos y reinicios pendientes (no toca mainHandler entero). */
    public void clearPendingWork() {
        retryHandler.removeCallbacksAndMessages(null);
        pendingRetry = null;
        retryPending = false;
        isRetrying = false;
        // Only the queued restart and the stall check are removed from mainHandler. The audio
        // rescue and .ts switch posts stay queued.
        if (pendingAction != null) {
            mainHandler.removeCallbacks(pendingAction);
        }
        pendingAction = null;
        pendingActionQueued = false;
        mainHandler.removeCallbacks(previewStallCheck);
    }

    /** Dart (resume/togglePause) reanuda: la pausa no cuenta como estancamiento. */
    public void markResumed() {
        playbackActive = true;
        stuckSinceMs = 0L;
        lastProgressAt = SystemClock.uptimeMillis();
        ExoPlayer player = mediaPlayer;
        // A player left IDLE, for instance after an error or a stop, is prepared again so that the
        // resume has media to play.
        if (player != null && player.getPlaybackState() == Player.STATE_IDLE && videoUrl != null) {
            player.prepare();
        }
        progressHandler.removeCallbacks(progressTick);
        // The tick restarts only when a player exists; without one, the chain stays stopped.
        if (player != null) {
            progressHandler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
        }
    }

    /** MainActivity.onResume: vuelve de pantalla completa o de segundo plano. */
    public void onHostResumed() {
        if (isDisposed) {
            return;
        }
        // Either the player was released for fullscreen, or it was handed off and the view has
        // none left. Both cases need a new player rather than a resume.
        if (releasedForFullscreen || (mediaPlayer == null && isDetachedForHandoff)) {
            Log.i(TAG, "🔁 Vuelta de pantalla completa: player nuevo viewId=" + viewId);
            releasedForFullscreen = false;
            isDetachedForHandoff = false;
            if (videoUrl != null && !videoUrl.isEmpty()) {
                // Bumping the generation turns retries and restarts queued before fullscreen into
                // no-ops.
                loadGeneration++;
                createPlayer();
                startPlayback();
            }
            return;
        }
        ExoPlayer player = mediaPlayer;
        // A player that failed while the app was away is restarted from scratch instead of being
        // resumed.
        if (player != null && player.getPlayerError() != null) {
            restartPreview("Error pendiente al volver", false);
        } else if (player != null) {
            markResumed();
        }
    }

    /** Un preview estancado: lleva PREVIEW_STALL_MS en BUFFERING sin avanzar. */
    public boolean isPreviewStalled() {
        ExoPlayer player = mediaPlayer;
        if (player == null || player.getPlaybackState() != Player.STATE_BUFFERING || stuckSinceMs == 0L) {
            return false;
        }
        // Stalled only after 6 s in BUFFERING with no forward movement. For example, with
        // buffering since uptime 10,000, the result is true at 16,500 if the position is still at
        // or below lastPositionMs, and false at 15,900.
        return SystemClock.uptimeMillis() - stuckSinceMs >= PREVIEW_STALL_MS
                && (lastPositionMs < 0 || player.getCurrentPosition() <= lastPositionMs);
    }

    /**
     * Reinicia el preview en la siguiente vuelta del hilo principal. Con rebuildPlayer el ExoPlayer
     * se recrea (cambio de decoder o de audio); si no, se vuelve a preparar el mismo desde cero.
     */
    public void restartPreview(String reason, boolean rebuildPlayer) {
        // Refused once the view is disposed or the player belongs to fullscreen, and also while
        // another restart is queued, so a burst of errors yields a single restart.
        if (isDisposed || isDetachedForHandoff || releasedForFullscreen) {
            return;
        }
        if (pendingActionQueued) {
            return;
        }
        Log.w(TAG, "🔄 Reinicio del preview (" + reason + ") viewId=" + viewId);
        isRecovering = true;
        switchingRenderer = rebuildPlayer;
        lastRecoveryAt = SystemClock.uptimeMillis();
        // The captured generation is compared when the runnable runs. If a reload happened in
        // between, the runnable only clears the recovery flags.
        final int generation = loadGeneration;
        pendingAction = () -> {
            pendingAction = null;
            pendingActionQueued = false;
            if (isDisposed || generation != loadGeneration) {
                isRecovering = false;
                isRetrying = false;
                return;
            }
            // A rebuild, or a missing player, goes through release and create so that
            // softwareDecoderUsed and audioWorkaround take effect. Otherwise the same player is
            // stopped and emptied before startPlayback sets the item again.
            if (rebuildPlayer || mediaPlayer == null) {
                releasePlayer();
                createPlayer();
                startPlayback();
            } else {
                ExoPlayer player = mediaPlayer;
                player.stop();
                player.clearMediaItems();
                startPlayback();
            }
            isRecovering = false;
            isRetrying = false;
        };
        pendingActionQueued = true;
        mainHandler.post(pendingAction);
    }

    /** Encaja el vídeo en la vista conservando su proporción. */
    public void applyVideoSize(float pixelWidthHeightRatio, int width, int height) {
        int viewWidth = container.getWidth();
        int viewHeight = container.getHeight();
        if (width <= 0 || height <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        // A pixel ratio of zero or less is treated as square pixels.
        float ratio = pixelWidthHeightRatio > 0 ? pixelWidthHeightRatio : 1f;
        float videoAspect = width * ratio / height;
        float viewAspect = (float) viewWidth / viewHeight;
        int targetWidth = viewWidth;
        int targetHeight = viewHeight;
        // For example, a 1920x1080 video in a 1000x1000 view has aspect 1.78, which is above 1.0.
        // The width stays 1000 and the height becomes round(1000/1.78) = 563; a video narrower
        // than the view shrinks the width instead.
        if (videoAspect > viewAspect) {
            targetHeight = Math.round(viewWidth / videoAspect);
        } else {
            targetWidth = Math.round(viewHeight * videoAspect);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // The params are replaced only when the size actually changed, so repeated calls with the
        // same size request no new layout.
        if (params.width != targetWidth || params.height != targetHeight) {
            params.width = targetWidth;
            params.height = targetHeight;
            params.gravity = Gravity.CENTER;
            videoView.setLayoutParams(params);
        }
    }

    private void onProgressTick() {
        ExoPlayer player = mediaPlayer;
        if (player == null || isDisposed) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Position is tracked only while playback is wanted, so a paused player is never counted
        // as stuck.
        if (playbackActive && player.getPlayWhenReady()) {
            long position = player.getCurrentPosition();
            // Any change of position, even backwards after a seek, counts as progress and clears
            // stallReported.
            if (position != lastPositionMs) {
                lastPositionMs = position;
                lastProgressAt = now;
                stallReported = false;
            }
            // Sin fotogramas nuevos en la TextureView: se cuenta cada segundo sin imagen.
            if (videoView instanceof TextureView && firstFrameSeen
                    && System.currentTimeMillis() - lastFrameMs > PROGRESS_INTERVAL_MS) {
                // lastFrameMs is wall-clock time, unlike the uptime values used elsewhere. The
                // warning logs when the count reaches 3, and stallReported keeps it from repeating
                // until the position moves again.
                stallCounter++;
                if (stallCounter >= 3 && !stallReported) {
                    stallReported = true;
                    Log.w(TAG, "🧊 Sin fotogramas nuevos desde hace " + stallCounter + "s viewId=" + viewId);
                }
            }
        }
        // Reposts itself every second. The chain stops only when the player is null, when the view
        // is disposed, or when a handler removes it.
        progressHandler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
    }

    /** AudioSinkMonitor vio el patrón de discontinuidades: se prueba el audio alternativo. */
    private void onAudioRescue() {
        recoverAudio("discontinuidades del audio sink");
    }

    private void recoverAudio(String reason) {
        if (isDisposed || mediaPlayer == null) {
            return;
        }
        // On the first call for a URL not already marked terminal, switches to the alternative
        // audio, remembers it and rebuilds. A call after that attempt marks the URL terminal. A
        // terminal URL with no attempt made does nothing.
        if (!audioFallbackTried && !AudioDecoderMemory.isTerminalMarked(context, videoUrl)) {
            audioFallbackTried = true;
            audioWorkaround = true;
            AudioDecoderMemory.remember(context, videoUrl);
            restartPreview("Audio: " + reason, true);
        } else if (audioFallbackTried) {
            AudioDecoderMemory.markTerminal(context, videoUrl);
        }
    }

    private boolean isPlayingFallback() {
        ExoPlayer player = mediaPlayer;
        MediaItem item = player != null ? player.getCurrentMediaItem() : null;
        // Compares the current item's exact URI string with fallbackUrl, so this holds only while
        // the .ts variant is loaded.
        return fallbackUrl != null && item != null && item.localConfiguration != null
                && fallbackUrl.equals(item.localConfiguration.uri.toString());
    }

    private void onPlayerError(PlaybackException error) {
        if (isDisposed || isDetachedForHandoff) {
            return;
        }
        pendingError = error;
        int code = error.errorCode;
        Log.e(TAG, "❌ Error de reproducción viewId=" + viewId + ": " + error.getErrorCodeName() + " " + error.getMessage());
        // A failed player is no longer buffering, so the pending stall check is dropped.
        mainHandler.removeCallbacks(previewStallCheck);
        switch (code) {
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
            case PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FAILED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED:
                // Decoder failures get one rebuild with software decoders preferred. A second
                // decoder failure falls through to the normal retry.
                if (!decoderFallbackTried) {
                    decoderFallbackTried = true;
                    softwareDecoderUsed = true;
                    restartPreview("Decoder de hardware falló: decoder de software", true);
                    return;
                }
                break;
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED:
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED:
                // AudioTrack failures try the audio rescue once. After that, the URL is marked
                // terminal and the error is retried normally.
                if (!audioFallbackTried) {
                    recoverAudio("AudioTrack falló");
                    return;
                }
                AudioDecoderMemory.markTerminal(context, videoUrl);
                break;
            case PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW:
                ExoPlayer player = mediaPlayer;
                // Falling behind the live window is handled in place by jumping to the default
                // position and preparing again, without using up a retry.
                if (player != null) {
                    player.seekToDefaultPosition();
                    player.prepare();
                    return;
                }
                break;
            default:
                // Other errors on an HLS channel with a fallback post SwitchRunnable kind 6,
                // logged as trying the .ts. If the .ts itself failed, the .ts-only mark is
                // forgotten and the error goes on to scheduleRetry.
                if (streamKind == STREAM_HLS && fallbackUrl != null) {
                    if (!isPlayingFallback()) {
                        Log.w(TAG, "📼 El .m3u8 falló: se prueba el .ts " + Logs.maskUrl(fallbackUrl));
                        mainHandler.post(new SwitchRunnable(6, this));
                        return;
                    }
                    StreamFormatMemory.forgetTsOnly(context, videoUrl);
                }
                break;
        }
        scheduleRetry();
    }

    private void scheduleRetry() {
        // A maxRetries of any Number type overrides the default and is truncated to int. With zero
        // or a negative value, the first error blocks retries.
        int maxRetries = DEFAULT_MAX_RETRIES;
        Object configured = retryConfig != null ? retryConfig.get("maxRetries") : null;
        if (configured instanceof Number) {
            maxRetries = ((Number) configured).intValue();
        }
        // A blocked view, or one already waiting for a retry, adds no second retry.
        if (retryBlocked || retryPending) {
            return;
        }
        if (retryCount >= maxRetries) {
            retryBlocked = true;
            needsRebuild = true;
            Log.e(TAG, "⛔ Reintentos agotados (" + retryCount + ") viewId=" + viewId);
            return;
        }
        retryCount++;
        // The delay doubles from 1 s and is capped: retries 1 to 5 wait 1000, 2000, 4000, 8000 and
        // 10000 ms. The shift stops at 4, so the delay stays at 10 s after that.
        long delayMs = Math.min(1000L * (1L << Math.min(retryCount - 1, 4)), 10000L);
        final int generation = loadGeneration;
        retryPending = true;
        pendingRetry = () -> {
            pendingRetry = null;
            retryPending = false;
            // retryPending is cleared before this check, so a retry that outlives a reload or a
            // dispose does nothing and leaves room for a new one.
            if (isDisposed || generation != loadGeneration) {
                return;
            }
            // isRetrying sigue activo hasta que el reinicio en cola se ejecuta.
            isRetrying = true;
            restartPreview("Reintento " + retryCount, false);
        };
        Log.i(TAG, "⏳ Reintento " + retryCount + "/" + maxRetries + " en " + delayMs + "ms viewId=" + viewId);
        retryHandler.postDelayed(pendingRetry, delayMs);
    }

    /** Estados y errores del ExoPlayer. */
    private final class PlayerEvents implements Player.Listener {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (isDisposed) {
                return;
            }
            // Only the first BUFFERING report after a reset sets stuckSinceMs, so repeated reports
            // keep the original start. The stall check is re-armed on each report.
            if (state == Player.STATE_BUFFERING) {
                if (stuckSinceMs == 0L) {
                    stuckSinceMs = SystemClock.uptimeMillis();
                }
                mainHandler.removeCallbacks(previewStallCheck);
                mainHandler.postDelayed(previewStallCheck, PREVIEW_STALL_MS);
            } else if (state == Player.STATE_READY) {
                // READY ends any recovery: the stall timing, the renderer switch, the recovering
                // flag and the pending error are all cleared.
                stuckSinceMs = 0L;
                mainHandler.removeCallbacks(previewStallCheck);
                switchingRenderer = false;
                isRecovering = false;
                pendingError = null;
                // Logged while startupLogged is unset, timed from lastSwitchTime, which
                // startPlayback sets.
                if (!startupLogged) {
                    startupLogged = true;
                    Log.i(TAG, "▶️ Listo en " + (SystemClock.uptimeMillis() - lastSwitchTime) + "ms viewId=" + viewId
                            + (lastFormat != null ? " (" + lastFormat.width + "x" + lastFormat.height + " " + lastFormat.sampleMimeType + ")" : ""));
                }
                // Reaching READY on the .ts variant marks the channel as .ts-only, so later starts
                // begin with the .ts.
                if (isPlayingFallback()) {
                    StreamFormatMemory.rememberTsOnly(context, videoUrl);
                }
            } else {
                mainHandler.removeCallbacks(previewStallCheck);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (isPlaying) {
                hasPlayed = true;
                // Real playback resets retryCount, so the next failure starts again at the 1 s
                // delay.
                retryCount = 0;
                if (!playingReported) {
                    playingReported = true;
                    Log.i(TAG, "🎬 Reproduciendo viewId=" + viewId + " (" + videoTitle + ")");
                }
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            NativeVideoPlayer.this.onPlayerError(error);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // Zero sizes, which ExoPlayer reports while the video size is unknown, are ignored.
            if (videoSize.width > 0 && videoSize.height > 0) {
                videoSizeKnown = true;
                applyVideoSize(videoSize.pixelWidthHeightRatio, videoSize.width, videoSize.height);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            firstFrameSeen = true;
            // Wall-clock time, compared against System.currentTimeMillis in onProgressTick.
            lastFrameMs = System.currentTimeMillis();
            stallCounter = 0;
        }
    }

    /** Decoders de vídeo: cuál se usa y con qué formato. */
    private final class DecoderEvents implements AnalyticsListener {
        @Override
        public void onVideoDecoderInitialized(AnalyticsListener.EventTime eventTime, String decoderName,
                                              long initializedTimestampMs, long initializationDurationMs) {
            String name = decoderName.toLowerCase(Locale.ROOT);
            // Names starting with omx.google. or c2.android. are Android's software codecs, and
            // any name containing mpeg2 is treated the same. Setting the flag makes later rebuilds
            // prefer software.
            if (name.startsWith("omx.google.") || name.startsWith("c2.android.") || name.contains("mpeg2")) {
                softwareDecoderUsed = true;
            }
            Log.i(TAG, "🎞️ Decoder de vídeo: " + decoderName + " (init " + initializationDurationMs + "ms)");
        }

        @Override
        public void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format,
                                              DecoderReuseEvaluation decoderReuseEvaluation) {
            // Kept only for the startup log line that READY writes.
            lastFormat = format;
        }

        @Override
        public void onVideoCodecError(AnalyticsListener.EventTime eventTime, Exception videoCodecError) {
            Log.w(TAG, "⚠️ Error del codec de vídeo: " + videoCodecError.getMessage());
        }
    }
}
