/*
 * Bridges Dart method calls to one native video player view and its ExoPlayer, and also serves as
 * several one-off callbacks for analytics replay, media source events, futures and component
 * tracing. The generic constructor stores two untyped values whose meaning depends on the entry
 * point later called. The typed constructors set kind 7 or 8 for analytics replay. onMethodCall
 * reads and mutates the shared state of one NativeVideoPlayer, reads the track selector back from
 * the player built by get, and replies to Dart with a boolean, a value or null. An instance works
 * only through the entry point that matches what it was built with; the others fail on casts.
 */
package app.player.bridge;

import kotlin.Unit;
import kotlin.Pair;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

import android.content.Context;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import androidx.work.DirectExecutor;

import app.bridge.FallbackTask;
import app.channel.MediaHelper;
import app.channels.AudioDecoderMemory;
import app.channels.AudioSinkMonitor;
import channels.TunableLoadControl;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import com.velvino.app.NativeVideoPlayer;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;
import textutil.WarningLogger;
import util.IntText;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import work.GuardedTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bundles several small callbacks; {@code kind} selects the behaviour where
 * one entry point is shared by more than one of them.
 */
public final class NativePlayerHandler implements Consumer, Supplier, ComponentFactory, MethodChannel.MethodCallHandler, CallbackToFutureAdapter.Resolver, ListenerSet.Event {
    /**
     * Chooses the analytics callback in invoke: 7 replays a video input format change, and every
     * other value replays a first rendered frame.
     */
    public final int kind;
    /**
     * Its meaning depends on the entry point: event time, dispatcher, executor, context, trace
     * section name or video player.
     */
    public final Object first;
    /**
     * The paired second value, for example a format, media load data, task supplier, load control
     * factory, component or app context.
     */
    public final Object second;
    /** Third argument of the typed constructors: the decoder reuse evaluation (kind 7). */
    public final DecoderReuseEvaluation decoderReuseEvaluation;
    /** Third argument of the typed constructors: the render time (kind 8). */
    public final long renderTimeMs;

    /**
     * Generic form used by the non-analytics entry points. The typed fields stay null and zero, so
     * invoke on such an instance with any kind but 7 reports a render time of 0.
     */
    public NativePlayerHandler(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.decoderReuseEvaluation = null;
        this.renderTimeMs = 0L;
    }

    @Override
    public void invoke(Object listener) {
        int kind = this.kind;
        AnalyticsListener playbackListener = (AnalyticsListener) listener;
        switch (kind) {
            case 7:
                playbackListener.onVideoInputFormatChanged((AnalyticsListener.EventTime) this.first, (Format) this.second, this.decoderReuseEvaluation);
                return;
            default:
                // Kind 8 and any unknown kind both land here.
                playbackListener.onRenderedFirstFrame((AnalyticsListener.EventTime) this.first, this.second, this.renderTimeMs);
                return;
        }
    }

    @Override
    public void accept(Object listener) {
        MediaSourceEventListener sourceListener = (MediaSourceEventListener) listener;
        // first must be the dispatcher and second the media load data; the window index and period
        // id are read from the dispatcher when the event is replayed.
        MediaSourceEventListener.EventDispatcher dispatcher = (MediaSourceEventListener.EventDispatcher) this.first;
        sourceListener.onDownstreamFormatChanged(dispatcher.windowIndex, dispatcher.mediaPeriodId, (MediaLoadData) this.second);
    }

    /**
     * The cancel listener and the task share one flag. The listener runs on the calling thread. The unit return value says
     * nothing about the task's result, which reaches the caller through the completer.
     */
    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // A new flag is created on each call, so each future has its own flag, shared only with
        // its cancel listener and its task.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        FallbackTask onCancel = new FallbackTask(7, cancelled);
        DirectExecutor executor = DirectExecutor.INSTANCE;
        completer.addCancellationListener(onCancel, executor);
        // The supplier held in second is wrapped together with the flag and the completer, and the
        // task runs on the executor held in first, so this method can return before the supplier
        // runs.
        GuardedTask task = new GuardedTask(cancelled, completer, (Function0) this.second, 4);
        ((ExecutorService) this.first).execute(task);
        return Unit.INSTANCE;
    }

    /**
     * Each call builds a new player with its own track selector. The method-call handlers below
     * cast the selector back to DefaultTrackSelector and skip any change when the cast fails,
     * so the player must be built with that type.
     */
    @Override
    public ExoPlayer get() {
        Context context = (Context) this.first;
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
        builder.setTrackSelector(trackSelector);
        // second is a factory from context to LoadControl that is called once per built player, so
        // each player gets whatever load control it returns.
        builder.setLoadControl(((Function1<Context, LoadControl>) this.second).invoke(context));
        return builder.build();
    }

    @Override
    public Object create(ComponentContainer container) {
        String sectionName = (String) this.first;
        Component component = (Component) this.second;
        try {
            // The section name held in first labels the trace around the wrapped component's own
            // factory. finally ends the section even when that factory throws, which keeps begin
            // and end paired on the thread.
            Trace.beginSection(sectionName);
            return component.getFactory().create(container);
        } finally {
            Trace.endSection();
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result callResult) {
        Context context = (Context) this.second;
        MethodChannel.Result reply = (MethodChannel.Result) callResult;
        // first is the view's player and second is the app context used for preferences and the
        // decoder memory.
        NativeVideoPlayer videoPlayer = (NativeVideoPlayer) this.first;
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        // A null method name falls through to notImplemented, as does any unknown name.
        if (method != null) {
            switch (method) {
                case "switchChannel": {
                    Object argument = call.arguments;
                    String url = argument instanceof String ? (String) argument : null;
                    // A hot switch needs a non-empty string URL, an existing player and a view not
                    // yet disposed; otherwise it replies false and changes nothing.
                    if (url != null && url.length() != 0 && videoPlayer.mediaPlayer != null && !videoPlayer.isDisposed) {
                        Log.i("NativeVideoPlayer", "\u26a1 switchChannel caliente (viewId=" + videoPlayer.viewId + "): " + Logs.maskUrl(url));
                        videoPlayer.loadGeneration++;
                        // Passing null removes every callback and message pending on the main
                        // handler, so nothing queued before the switch runs after it.
                        videoPlayer.mainHandler.removeCallbacksAndMessages(null);
                        videoPlayer.clearPendingWork();
                        // Every per-channel flag, counter and timestamp below goes back to its
                        // start value; lastPositionMs uses -1, and lastSwitchTime takes the uptime
                        // clock at the switch.
                        videoPlayer.videoUrl = url;
                        videoPlayer.firstFrameSeen = false;
                        videoPlayer.stallReported = false;
                        videoPlayer.playingReported = false;
                        videoPlayer.retryCount = 0;
                        videoPlayer.retryPending = false;
                        videoPlayer.pendingError = null;
                        videoPlayer.isRecovering = false;
                        videoPlayer.lastPositionMs = -1L;
                        videoPlayer.stuckSinceMs = 0L;
                        videoPlayer.lastProgressAt = 0L;
                        videoPlayer.lastSwitchTime = SystemClock.uptimeMillis();
                        videoPlayer.startupLogged = false;
                        videoPlayer.videoSizeKnown = false;
                        videoPlayer.lastFormat = null;
                        videoPlayer.audioFallbackTried = false;
                        videoPlayer.decoderFallbackTried = false;
                        videoPlayer.lastRecoveryAt = 0L;
                        // The stream kind is worked out again from the new URL.
                        videoPlayer.streamKind = videoPlayer.classifyUrl(url);
                        AudioSinkMonitor audioSinkMonitor = videoPlayer.audioSinkMonitor;
                        // The new channel starts with no recorded audio sink errors and no rescue
                        // marked.
                        if (audioSinkMonitor != null) {
                            audioSinkMonitor.recentErrorTimes.clear();
                            audioSinkMonitor.rescueTriggered = false;
                            audioSinkMonitor.errorCount = 0;
                            audioSinkMonitor.firstErrorTime = 0L;
                            audioSinkMonitor.lastLogTime = 0L;
                            audioSinkMonitor.repeatedJumpCount = 0;
                        }
                        // clearOverrides drops every override on the selector, not only the audio
                        // one. A failure there is only logged, so the switch still goes on.
                        if (videoPlayer.audioOverride != null) {
                            videoPlayer.audioOverride = null;
                            try {
                                ExoPlayer exoPlayer = videoPlayer.mediaPlayer;
                                TrackSelector trackSelector = exoPlayer != null ? exoPlayer.getTrackSelector() : null;
                                DefaultTrackSelector selector = trackSelector instanceof DefaultTrackSelector ? (DefaultTrackSelector) trackSelector : null;
                                if (selector != null) {
                                    DefaultTrackSelector.Parameters.Builder builder = selector.buildUponParameters();
                                    builder.clearOverrides();
                                    selector.setParameters(builder);
                                }
                            } catch (Exception e) {
                                WarningLogger.log("\u26a0\ufe0f No se pudo limpiar la pista de audio: ", e.getMessage(), "NativeVideoPlayer");
                            }
                        }
                        // The player is rebuilt when flagged, when the last channel used a
                        // software decoder, or when the remembered audio workaround for this URL
                        // differs from the current one. For example, audioWorkaround false and a
                        // URL remembered as true gives true != false, so the player is released
                        // and recreated.
                        boolean remembered = AudioDecoderMemory.isRemembered(context, url);
                        if (videoPlayer.needsRebuild || videoPlayer.softwareDecoderUsed || videoPlayer.audioWorkaround != remembered) {
                            if (videoPlayer.softwareDecoderUsed) {
                                Log.i("NativeVideoPlayer", "\ud83c\udf9e\ufe0f El canal anterior qued\u00f3 en decoder de software: player nuevo para intentar hardware");
                            }
                            // The flags are set before the player is released and created again.
                            videoPlayer.needsRebuild = false;
                            videoPlayer.softwareDecoderUsed = false;
                            videoPlayer.audioWorkaround = remembered;
                            videoPlayer.releasePlayer();
                            videoPlayer.createPlayer();
                        }
                        // Playback starts on the existing or rebuilt player, and then Dart gets
                        // true.
                        videoPlayer.startPlayback();
                        reply.success(Boolean.TRUE);
                        return;
                    }
                    reply.success(Boolean.FALSE);
                    return;
                }
                case "resume": {
                    Player currentPlayer = videoPlayer.mediaPlayer;
                    if (currentPlayer != null) {
                        currentPlayer.setPlayWhenReady(true);
                    }
                    // markResumed runs even when there is no player; the reply carries no value.
                    videoPlayer.markResumed();
                    reply.success(null);
                    return;
                }
                case "setMuted": {
                    Object argument = call.arguments;
                    Boolean muted = argument instanceof Boolean ? (Boolean) argument : null;
                    // A missing or non-boolean argument counts as mute. For example, null sets the
                    // volume to 0.0, while false sets it to 1.0.
                    boolean mute = muted != null ? muted.booleanValue() : true;
                    Player currentPlayer = videoPlayer.mediaPlayer;
                    if (currentPlayer != null) {
                        currentPlayer.setVolume(mute ? 0.0f : 1.0f);
                    }
                    reply.success(null);
                    return;
                }
                case "setBufferProfile": {
                    Object argument = call.arguments;
                    String profile = argument instanceof String ? (String) argument : null;
                    // Only auto, fast and stable are accepted; any other value is treated as no
                    // profile, and the call replies false.
                    if (profile == null || (!profile.equals("auto") && !profile.equals("fast") && !profile.equals("stable"))) {
                        profile = null;
                    }
                    int[] bufferConfig = videoPlayer.bufferConfig;
                    TunableLoadControl loadControl = videoPlayer.loadControl;
                    // bufferConfig needs at least four entries, which are passed in order to the
                    // profile lookup; its four results are read as milliseconds.
                    if (profile != null && bufferConfig != null && loadControl != null) {
                        int[] bufferSizes = MediaHelper.Companion.bufferSizesForProfile(profile, bufferConfig[0], bufferConfig[1], bufferConfig[2], bufferConfig[3]);
                        // Each value is multiplied by 1000L to get microseconds, in long
                        // arithmetic, so large values do not overflow int. For example, 2500 ms
                        // becomes 2,500,000 µs.
                        loadControl.minBufferUs = bufferSizes[0] * 1000L;
                        loadControl.maxBufferUs = bufferSizes[1] * 1000L;
                        loadControl.startBufferUs = bufferSizes[2] * 1000L;
                        loadControl.resumeBufferUs = bufferSizes[3] * 1000L;
                        // getBufferProfile returns this kept profile instead of the stored
                        // preference.
                        videoPlayer.bufferProfile = profile;
                        Log.i("NativeVideoPlayer", "🧺 Buffer en caliente: " + profile + " (techo " + bufferSizes[1] + "ms, arranque " + bufferSizes[2] + "ms, reanudar " + bufferSizes[3] + "ms, viewId=" + videoPlayer.viewId + ")");
                        reply.success(Boolean.TRUE);
                        return;
                    }
                    reply.success(Boolean.FALSE);
                    return;
                }
                case "setAudioTrack": {
                    Object argument = call.arguments;
                    Map map = argument instanceof Map ? (Map) argument : null;
                    // Expects a map with integer group and track entries; any other shape leaves
                    // the indexes null, and the call replies false.
                    Object groupValue = map != null ? map.get("group") : null;
                    Integer groupIndex = groupValue instanceof Integer ? (Integer) groupValue : null;
                    Object trackValue = map != null ? map.get("track") : null;
                    Integer trackIndex = trackValue instanceof Integer ? (Integer) trackValue : null;
                    Player currentPlayer = videoPlayer.mediaPlayer;
                    Tracks trackSet = currentPlayer != null ? currentPlayer.getCurrentTracks() : null;
                    ImmutableList<Tracks.Group> groups = trackSet != null ? trackSet.getGroups() : null;
                    ExoPlayer exoPlayer = videoPlayer.mediaPlayer;
                    TrackSelector trackSelector = exoPlayer != null ? exoPlayer.getTrackSelector() : null;
                    DefaultTrackSelector selector = trackSelector instanceof DefaultTrackSelector ? (DefaultTrackSelector) trackSelector : null;
                    // The group index counts all current track groups, matching the numbering
                    // getAudioTracks reports; a value out of range gives null.
                    Tracks.Group group = (groupIndex == null || groups == null || groupIndex.intValue() < 0 || groupIndex.intValue() >= groups.size()) ? null : groups.get(groupIndex.intValue());
                    // Type 1 is the audio track type. The track index must be in range, and
                    // isTrackSupported with true also accepts tracks that exceed the renderer's
                    // capabilities.
                    if (selector != null && group != null && trackIndex != null && group.getMediaTrackGroup().type == 1 && trackIndex.intValue() >= 0 && trackIndex.intValue() < group.length && group.isTrackSupported(trackIndex.intValue(), true)) {
                        try {
                            TrackSelectionOverride override = new TrackSelectionOverride(group.getMediaTrackGroup(), Collections.singletonList(trackIndex));
                            DefaultTrackSelector.Parameters.Builder builder = selector.buildUponParameters();
                            // Audio is enabled again in case the type was disabled, and the
                            // override pins the selection to the one chosen track of that group.
                            builder.setTrackTypeDisabled(1, false);
                            builder.addOverride(override);
                            selector.setParameters(builder);
                            // Kept so the next switchChannel knows to clear the override.
                            videoPlayer.audioOverride = override;
                            Log.i("NativeVideoPlayer", "\ud83d\udd0a Pista de audio elegida: group=" + groupIndex + " track=" + trackIndex + " (viewId=" + videoPlayer.viewId + ")");
                            reply.success(Boolean.TRUE);
                            return;
                        } catch (Exception e) {
                            WarningLogger.log("\u26a0\ufe0f setAudioTrack fall\u00f3: ", e.getMessage(), "NativeVideoPlayer");
                            reply.success(Boolean.FALSE);
                            return;
                        }
                    }
                    reply.success(Boolean.FALSE);
                    return;
                }
                case "getPosition": {
                    Player currentPlayer = videoPlayer.mediaPlayer;
                    // Replies with the position in milliseconds as a Long, or null when there is
                    // no player.
                    reply.success(currentPlayer != null ? Long.valueOf(currentPlayer.getCurrentPosition()) : null);
                    return;
                }
                case "getBufferProfile": {
                    String defaultProfile = "auto";
                    // A profile held in memory wins. Otherwise the stored preference is read, and
                    // only fast or stable is taken from it, so a missing, unknown or unreadable
                    // value gives auto. The result is not kept on the player.
                    String profile = videoPlayer.bufferProfile;
                    if (profile == null) {
                        Intrinsics.checkNotNullParameter(context, "context");
                        try {
                            // Mode 0 is MODE_PRIVATE; this file and the flutter. key prefix are
                            // where the shared_preferences plugin keeps values set from Dart.
                            String stored = context.getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.buffer_profile", "auto");
                            if (Intrinsics.areEqual(stored, "fast") || Intrinsics.areEqual(stored, "stable")) {
                                defaultProfile = stored;
                            }
                        } catch (Exception ignored) {
                            // Unreadable preferences fall back to "auto".
                        }
                        profile = defaultProfile;
                    }
                    reply.success(profile);
                    return;
                }
                case "getAudioTracks": {
                    ArrayList audioTracks = new ArrayList<>();
                    Player currentPlayer = videoPlayer.mediaPlayer;
                    Tracks trackSet = currentPlayer != null ? currentPlayer.getCurrentTracks() : null;
                    Iterable groups = trackSet != null ? trackSet.getGroups() : null;
                    if (groups != null) {
                        // The counter covers every group, audio or not, so the numbers match the
                        // group index setAudioTrack accepts.
                        int groupIndex = 0;
                        for (Object item : groups) {
                            int nextIndex = groupIndex + 1;
                            // Guards against the counter wrapping negative after Integer.MAX_VALUE
                            // groups.
                            if (groupIndex < 0) {
                                CollectionsKt.throwIndexOverflow();
                                throw null;
                            }
                            Tracks.Group group = (Tracks.Group) item;
                            if (group.getMediaTrackGroup().type == 1) {
                                int length = group.length;
                                for (int track = 0; track < length; track++) {
                                    Format format = group.getTrackFormat(track);
                                    Intrinsics.checkNotNullExpressionValue(format, "getTrackFormat(...)");
                                    String language = format.language;
                                    // A missing language shows as unknown, and a missing label is
                                    // built from the one-based track number.
                                    if (language == null) {
                                        language = "unknown";
                                    }
                                    String label = format.label;
                                    if (label == null) {
                                        label = IntText.prefixed(track + 1, "Audio ");
                                    }
                                    Pair[] entries = new Pair[4];
                                    entries[0] = new Pair<>("group", Integer.valueOf(groupIndex));
                                    entries[1] = new Pair<>("track", Integer.valueOf(track));
                                    // For example, label English with language en gives English
                                    // (en).
                                    entries[2] = new Pair<>("label", label + " (" + language + ")");
                                    // Reports whether the player currently selects this track.
                                    entries[3] = new Pair<>("selected", Boolean.valueOf(group.isTrackSelected(track)));
                                    audioTracks.add(MapsKt.mapOf(entries));
                                }
                            }
                            groupIndex = nextIndex;
                        }
                    }
                    // Replies with an empty list when there is no player or no audio group.
                    reply.success(audioTracks);
                    return;
                }
                case "setMaxVideoSize": {
                    Object argument = call.arguments;
                    Map map = argument instanceof Map ? (Map) argument : null;
                    Object widthValue = map != null ? map.get("width") : null;
                    Integer width = widthValue instanceof Integer ? (Integer) widthValue : null;
                    // A missing, non-integer or non-positive value means no limit and becomes
                    // Integer.MAX_VALUE. For example, width 1280 with no height gives 1280 by
                    // MAX_VALUE.
                    int maxWidth = (width == null || (width.intValue() <= 0 ? (width = null) : width) == null) ? Integer.MAX_VALUE : width.intValue();
                    Object heightValue = map != null ? map.get("height") : null;
                    Integer height = heightValue instanceof Integer ? (Integer) heightValue : null;
                    int maxHeight = (height == null || (height.intValue() <= 0 ? (height = null) : height) == null) ? Integer.MAX_VALUE : height.intValue();
                    try {
                        ExoPlayer exoPlayer = videoPlayer.mediaPlayer;
                        TrackSelector trackSelector = exoPlayer != null ? exoPlayer.getTrackSelector() : null;
                        DefaultTrackSelector selector = trackSelector instanceof DefaultTrackSelector ? (DefaultTrackSelector) trackSelector : null;
                        if (selector != null) {
                            DefaultTrackSelector.Parameters.Builder builder = selector.buildUponParameters();
                            builder.setMaxVideoSize(maxWidth, maxHeight);
                            selector.setParameters(builder);
                        }
                        // The log reports no limit whenever the width is unlimited, even when a
                        // height cap was set.
                        Log.i("NativeVideoPlayer", "\ud83d\udcd0 setMaxVideoSize " + (maxWidth == Integer.MAX_VALUE ? "SIN L\u00cdMITE" : maxWidth + "x" + maxHeight) + " (viewId=" + videoPlayer.viewId + ")");
                    } catch (Exception e) {
                        WarningLogger.log("\u26a0\ufe0f setMaxVideoSize fall\u00f3: ", e.getMessage(), "NativeVideoPlayer");
                    }
                    // Replies null in every case, including when there is no selector or the
                    // change threw.
                    reply.success(null);
                    return;
                }
                case "togglePause": {
                    Player currentPlayer = videoPlayer.mediaPlayer;
                    if (currentPlayer != null) {
                        // Flips the play intent. markResumed runs only when the new state is
                        // playing, and the reply carries that state, or null when there is no
                        // player.
                        currentPlayer.setPlayWhenReady(!currentPlayer.getPlayWhenReady());
                        if (currentPlayer.getPlayWhenReady()) {
                            videoPlayer.markResumed();
                        }
                        reply.success(Boolean.valueOf(currentPlayer.getPlayWhenReady()));
                        return;
                    }
                    reply.success(null);
                    return;
                }
                case "seekTo": {
                    Object argument = call.arguments;
                    // Any Number is accepted and truncated by longValue, so 1500.7 seeks to 1500
                    // ms. A non-number is ignored but still answered with null.
                    Number number = argument instanceof Number ? (Number) argument : null;
                    if (number != null) {
                        long positionMs = number.longValue();
                        Player currentPlayer = videoPlayer.mediaPlayer;
                        if (currentPlayer != null) {
                            currentPlayer.seekTo(positionMs);
                        }
                    }
                    reply.success(null);
                    return;
                }
                default:
                    break;
            }
        }
        reply.notImplemented();
    }

    /**
     * Analytics form for a video input format change; kind 7 sends invoke to
     * onVideoInputFormatChanged.
     */
    public NativePlayerHandler(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        this.kind = 7;
        this.first = eventTime;
        this.second = format;
        this.decoderReuseEvaluation = decoderReuseEvaluation;
        this.renderTimeMs = 0L;
    }

    /**
     * Analytics form for the first rendered frame; kind 8 reaches invoke's default branch with the
     * output and the render time.
     */
    public NativePlayerHandler(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
        this.kind = 8;
        this.first = eventTime;
        this.second = output;
        this.decoderReuseEvaluation = null;
        this.renderTimeMs = renderTimeMs;
    }
}
