package app.player.bridge;

import lang.UnitValue;
import lang.ValuePair;

import analytics.PlaybackListener;

import android.content.Context;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;
import android.util.Pair;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import app.channel.MediaHelper;
import app.channels.AudioDecoderMemory;
import app.channels.AudioSinkMonitor;
import channels.TunableLoadControl;
import collections.ListChecks;
import collections.Maps;
import com.velvino.app.NativeVideoPlayer;
import components.Component;
import components.ComponentContainer;
import components.ComponentFactory;
import exec.DirectExecutor;
import functions.NoArgFunction;
import future.FutureAdapter;
import future.ResolvableFuture;
import immutable.ImmutableSeq;
import locks.CriticalSection;
import messaging.CallChannel;
import messaging.CallReply;
import messaging.ChannelCall;
import model.Record;
import playback.LoadControlFactory;
import playback.PlayerHost;
import runnables.FlagTask;
import runtime.Checks;
import selection.ConfigurableTrackSelector;
import selection.TrackSelectorBase;
import service.ResultSource;
import store.StoreAccess;
import tasks.TaskContinuation;
import tasks.TaskResult;
import tasks.TaskResults;
import text.LogUtil;
import text.Strings;
import tracks.TrackOverride;
import tracks.TrackSet;
import util.Consumer;
import util.ListenerSet;
import work.GuardedTask;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bundles several small callbacks; {@code kind} selects the behaviour where
 * one entry point is shared by more than one of them.
 */
public final class NativePlayerHandler implements Consumer, TaskContinuation, PlayerHost.PlayerFactory, ComponentFactory, CallChannel.CallHandler, FutureAdapter.Resolver, CriticalSection.Block, ListenerSet.Event {
    /**
     * Selects the behaviour of invoke: 7 routes to the input-format callback and any other value
     * to the first-frame callback. The typed constructors below set 7 and 8.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public NativePlayerHandler(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * For kind 7, second must be a Format or the cast fails. For other kinds, second is passed
     * through uncast.
     */
    @Override
    public void invoke(Object listener) {
        int kind = this.kind;
        PlaybackListener playbackListener = (PlaybackListener) listener;
        switch (kind) {
            case 7:
                playbackListener.onInputFormatChanged((PlaybackListener.EventTime) this.first, (Format) this.second);
                return;
            default:
                playbackListener.onFirstFrameRendered((PlaybackListener.EventTime) this.first, this.second);
                return;
        }
    }

    @Override
    public void accept(Object obj) {
        MediaSourceEventListener listener = (MediaSourceEventListener) obj;
        MediaSourceEventListener.EventDispatcher dispatcher = (MediaSourceEventListener.EventDispatcher) this.first;
        listener.W(dispatcher.a, dispatcher.b, (LoadData) this.second);
    }

    /**
     * The cancel listener and the task share one flag. The listener is attached only when the
     * completer carries a future, and it runs on the calling thread. The unit return value says
     * nothing about the task's result, which reaches the caller through the completer.
     */
    @Override
    public Object attach(FutureAdapter.Completer completer) {
        AtomicBoolean cancelled = new AtomicBoolean(false);
        FlagTask onCancel = new FlagTask(7, cancelled);
        DirectExecutor executor = DirectExecutor.INSTANCE;
        ResolvableFuture future = completer.future;
        if (future != null) {
            future.addListener(onCancel, executor);
        }
        GuardedTask task = new GuardedTask(cancelled, completer, (NoArgFunction) this.second, 4);
        ((ExecutorService) this.first).execute(task);
        return UnitValue.INSTANCE;
    }

    @Override
    public Object execute() {
        return ((StoreAccess) this.first).store.handle((Record) this.second);
    }

    /**
     * Each call builds a new player with its own track selector. The method-call handlers below
     * cast the selector back to ConfigurableTrackSelector and skip any change when the cast fails,
     * so the player must be built with that type.
     */
    @Override
    public androidx.media3.exoplayer.c_2 get() {
        Context context = (Context) this.first;
        ConfigurableTrackSelector trackSelector = new ConfigurableTrackSelector(context);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
        builder.d(trackSelector);
        builder.c(((LoadControlFactory) this.second).create(context));
        return builder.a();
    }

    @Override
    public Object create(ComponentContainer container) {
        String sectionName = (String) this.first;
        Component component = (Component) this.second;
        try {
            // The finally block ends the trace section even when the factory throws, so begin and
            // end stay paired on this thread.
            Trace.beginSection(sectionName);
            return component.factory.create(container);
        } finally {
            Trace.endSection();
        }
    }

    @Override
    public Object then(TaskResult task) {
        ((ResultSource) this.first).getClass();
        // The getClass call above throws if first is null, even when the task succeeded. A failed
        // task becomes a failed result built from its error. A successful one becomes a pair of
        // its string result and second.
        return !task.isSuccessful() ? TaskResults.failed(ResultSource.errorOf(task)) : TaskResults.completed(new Pair<>((String) task.getResult(), (String) this.second));
    }

    /**
     * Replies exactly once on every path. A null or unrecognised method name gets notImplemented.
     */
    @Override
    public void onMethodCall(ChannelCall call, CallChannel.CallResult callResult) {
        Context context = (Context) this.second;
        CallReply reply = (CallReply) callResult;
        NativeVideoPlayer videoPlayer = (NativeVideoPlayer) this.first;
        Checks.checkParam(call, "call");
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "switchChannel": {
                    Object argument = call.arguments;
                    String url = argument instanceof String ? (String) argument : null;
                    // Needs a non-empty string URL, a live player and an undisposed view. Anything
                    // else replies false and changes no state.
                    if (url != null && url.length() != 0 && videoPlayer.player != null && !videoPlayer.disposed) {
                        Log.i("NativeVideoPlayer", "\u26a1 switchChannel caliente (viewId=" + videoPlayer.viewId + "): " + url);
                        videoPlayer.loadGeneration++;
                        // A null token removes every pending callback and message on the handler,
                        // not only those of one token.
                        videoPlayer.mainHandler.removeCallbacksAndMessages(null);
                        videoPlayer.clearPendingWork();
                        // All per-channel state is reset here, so retries, stall and playing
                        // reports, recovery attempts and format knowledge from the previous
                        // channel do not carry over to the new URL.
                        videoPlayer.currentUrl = url;
                        videoPlayer.firstFrameSeen = false;
                        videoPlayer.stallReported = false;
                        videoPlayer.playingReported = false;
                        videoPlayer.retryCount = 0;
                        videoPlayer.retryScheduled = false;
                        videoPlayer.pendingError = null;
                        videoPlayer.recovering = false;
                        videoPlayer.lastPositionMs = -1L;
                        videoPlayer.stuckSinceMs = 0L;
                        videoPlayer.lastProgressAt = 0L;
                        // Uptime does not advance in deep sleep and ignores wall-clock changes, so
                        // intervals measured from this value stay consistent.
                        videoPlayer.switchStartedAt = SystemClock.uptimeMillis();
                        videoPlayer.startupLogged = false;
                        videoPlayer.videoSizeKnown = false;
                        videoPlayer.lastFormat = null;
                        videoPlayer.audioFallbackTried = false;
                        videoPlayer.decoderFallbackTried = false;
                        videoPlayer.lastRecoveryAt = 0L;
                        videoPlayer.streamKind = videoPlayer.classifyUrl(url);
                        // The audio sink monitor is optional. When present, its history and
                        // counters start over for the new channel.
                        AudioSinkMonitor audioSinkMonitor = videoPlayer.audioSinkMonitor;
                        if (audioSinkMonitor != null) {
                            audioSinkMonitor.history.clear();
                            audioSinkMonitor.alerted = false;
                            audioSinkMonitor.eventCount = 0;
                            audioSinkMonitor.firstEventAt = 0L;
                            audioSinkMonitor.lastEventAt = 0L;
                            audioSinkMonitor.streak = 0;
                        }
                        // Clearing the stored audio override also clears every selector override.
                        // A failure here is only logged, and the switch carries on.
                        if (videoPlayer.audioOverride != null) {
                            videoPlayer.audioOverride = null;
                            try {
                                ExoPlayer exoPlayer = videoPlayer.player;
                                TrackSelectorBase trackSelector = exoPlayer != null ? exoPlayer.A() : null;
                                ConfigurableTrackSelector selector = trackSelector instanceof ConfigurableTrackSelector ? (ConfigurableTrackSelector) trackSelector : null;
                                if (selector != null) {
                                    ConfigurableTrackSelector.Settings.Builder builder = selector.newSettingsBuilder();
                                    builder.clearOverrides();
                                    selector.setSettings(new ConfigurableTrackSelector.Settings(builder));
                                }
                            } catch (Exception e) {
                                LogUtil.warn("\u26a0\ufe0f No se pudo limpiar la pista de audio: ", e.getMessage(), "NativeVideoPlayer");
                            }
                        }
                        // The player is rebuilt when a rebuild was requested, when the previous
                        // channel ended on a software decoder, or when the remembered
                        // audio-decoder choice for this URL differs from the current one.
                        boolean remembered = AudioDecoderMemory.isRemembered(context, url);
                        if (videoPlayer.needsRebuild || videoPlayer.softwareDecoderUsed || videoPlayer.audioWorkaround != remembered) {
                            if (videoPlayer.softwareDecoderUsed) {
                                Log.i("NativeVideoPlayer", "\ud83c\udf9e\ufe0f El canal anterior qued\u00f3 en decoder de software: player nuevo para intentar hardware");
                            }
                            // The flags are reset and audioWorkaround is assigned before
                            // createPlayer, so the new player is built with the value for this
                            // URL.
                            videoPlayer.needsRebuild = false;
                            videoPlayer.softwareDecoderUsed = false;
                            videoPlayer.audioWorkaround = remembered;
                            videoPlayer.releasePlayer();
                            videoPlayer.createPlayer();
                        }
                        videoPlayer.startPlayback();
                        reply.success(Boolean.TRUE);
                        return;
                    }
                    reply.success(Boolean.FALSE);
                    return;
                }
                case "resume": {
                    Player currentPlayer = videoPlayer.player;
                    if (currentPlayer != null) {
                        currentPlayer.d(true);
                    }
                    // markResumed runs even when there is no player.
                    videoPlayer.markResumed();
                    reply.success(null);
                    return;
                }
                case "setMuted": {
                    Object argument = call.arguments;
                    Boolean muted = argument instanceof Boolean ? (Boolean) argument : null;
                    // A missing or non-Boolean argument mutes. Volume is only ever 0 or 1.
                    boolean mute = muted != null ? muted.booleanValue() : true;
                    Player currentPlayer = videoPlayer.player;
                    if (currentPlayer != null) {
                        currentPlayer.a(mute ? 0.0f : 1.0f);
                    }
                    reply.success(null);
                    return;
                }
                case "setBufferProfile": {
                    Object argument = call.arguments;
                    String profile = argument instanceof String ? (String) argument : null;
                    // Only "auto", "fast" and "stable" are accepted. Any other value replies
                    // false.
                    if (profile == null || (!profile.equals("auto") && !profile.equals("fast") && !profile.equals("stable"))) {
                        profile = null;
                    }
                    int[] bufferConfig = videoPlayer.bufferConfig;
                    TunableLoadControl loadControl = videoPlayer.loadControl;
                    if (profile != null && bufferConfig != null && loadControl != null) {
                        int[] bufferSizes = MediaHelper.bufferSizesForProfile(profile, bufferConfig[0], bufferConfig[1], bufferConfig[2], bufferConfig[3]);
                        // The helper's sizes are milliseconds, and the load control takes
                        // microseconds. For example, 30000 ms becomes 30,000,000 µs.
                        loadControl.maxBufferUs = bufferSizes[1] * 1000L;
                        loadControl.startBufferUs = bufferSizes[2] * 1000L;
                        loadControl.resumeBufferUs = bufferSizes[3] * 1000L;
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
                    Object groupValue = map != null ? map.get("group") : null;
                    Integer groupIndex = groupValue instanceof Integer ? (Integer) groupValue : null;
                    Object trackValue = map != null ? map.get("track") : null;
                    Integer trackIndex = trackValue instanceof Integer ? (Integer) trackValue : null;
                    Player currentPlayer = videoPlayer.player;
                    TrackSet trackSet = currentPlayer != null ? currentPlayer.C() : null;
                    ImmutableSeq<TrackSet.Group> groups = trackSet != null ? trackSet.groups : null;
                    ExoPlayer exoPlayer = videoPlayer.player;
                    TrackSelectorBase trackSelector = exoPlayer != null ? exoPlayer.A() : null;
                    ConfigurableTrackSelector selector = trackSelector instanceof ConfigurableTrackSelector ? (ConfigurableTrackSelector) trackSelector : null;
                    // A missing, negative or out-of-range group index yields no group, so the call
                    // replies false.
                    TrackSet.Group group = (groupIndex == null || groups == null || groupIndex.intValue() < 0 || groupIndex.intValue() >= groups.size()) ? null : groups.get(groupIndex.intValue());
                    // The group must be audio (type 1), and the track must be in range and
                    // reported as supported.
                    if (selector != null && group != null && trackIndex != null && group.trackGroup.type == 1 && trackIndex.intValue() >= 0 && trackIndex.intValue() < group.length && group.isSupported(trackIndex.intValue(), true)) {
                        try {
                            TrackOverride override = new TrackOverride(group.trackGroup, MediaHelper.singletonList(trackIndex));
                            ConfigurableTrackSelector.Settings.Builder builder = selector.newSettingsBuilder();
                            // Audio is re-enabled before the override is added, so a previously
                            // disabled audio type cannot void the selection.
                            builder.setTypeDisabled(1, false);
                            builder.addOverride(override);
                            selector.setSettings(new ConfigurableTrackSelector.Settings(builder));
                            // The override is kept so the next switchChannel can clear it.
                            videoPlayer.audioOverride = override;
                            Log.i("NativeVideoPlayer", "\ud83d\udd0a Pista de audio elegida: group=" + groupIndex + " track=" + trackIndex + " (viewId=" + videoPlayer.viewId + ")");
                            reply.success(Boolean.TRUE);
                            return;
                        } catch (Exception e) {
                            LogUtil.warn("\u26a0\ufe0f setAudioTrack fall\u00f3: ", e.getMessage(), "NativeVideoPlayer");
                            reply.success(Boolean.FALSE);
                            return;
                        }
                    }
                    reply.success(Boolean.FALSE);
                    return;
                }
                case "getPosition": {
                    Player currentPlayer = videoPlayer.player;
                    // Replies null when there is no player.
                    reply.success(currentPlayer != null ? Long.valueOf(currentPlayer.k0()) : null);
                    return;
                }
                case "getBufferProfile": {
                    String defaultProfile = "auto";
                    String profile = videoPlayer.bufferProfile;
                    // The in-memory profile wins. Otherwise only a stored "fast" or "stable" is
                    // honoured. A missing key, any other value or a read failure gives "auto", and
                    // nothing is written back.
                    if (profile == null) {
                        Checks.checkParam(context, "context");
                        try {
                            String stored = context.getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.buffer_profile", "auto");
                            if (Checks.equal(stored, "fast") || Checks.equal(stored, "stable")) {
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
                // Group indices count every group, not only audio ones, so the reported "group"
                // values can be passed straight back to setAudioTrack.
                case "getAudioTracks": {
                    ArrayList list = new ArrayList<>();
                    Player currentPlayer = videoPlayer.player;
                    TrackSet trackSet = currentPlayer != null ? currentPlayer.C() : null;
                    Iterable groups = trackSet != null ? trackSet.groups : null;
                    if (groups != null) {
                        int groupIndex = 0;
                        for (Object item : groups) {
                            int nextIndex = groupIndex + 1;
                            // The index can only go negative after int overflow.
                            if (groupIndex < 0) {
                                ListChecks.indexOverflow();
                                throw null;
                            }
                            TrackSet.Group group = (TrackSet.Group) item;
                            if (group.trackGroup.type == 1) {
                                int length = group.length;
                                for (int track = 0; track < length; track++) {
                                    Format format = group.getFormat(track);
                                    Checks.checkNotNull(format, "getTrackFormat(...)");
                                    String language = format.d;
                                    // A track with no language is shown as "unknown". A track with
                                    // no label gets one built from its 1-based number, so track 0
                                    // shows 1. The entry reads "label (language)".
                                    if (language == null) {
                                        language = "unknown";
                                    }
                                    String label = format.b;
                                    if (label == null) {
                                        label = Strings.concat(track + 1, "Audio ");
                                    }
                                    ValuePair[] entries = new ValuePair[4];
                                    entries[0] = new ValuePair<>("group", Integer.valueOf(groupIndex));
                                    entries[1] = new ValuePair<>("track", Integer.valueOf(track));
                                    entries[2] = new ValuePair<>("label", label + " (" + language + ")");
                                    entries[3] = new ValuePair<>("selected", Boolean.valueOf(group.selected[track]));
                                    list.add(Maps.of(entries));
                                }
                            }
                            groupIndex = nextIndex;
                        }
                    }
                    reply.success(list);
                    return;
                }
                case "setMaxVideoSize": {
                    Object argument = call.arguments;
                    Map map = argument instanceof Map ? (Map) argument : null;
                    Object widthValue = map != null ? map.get("width") : null;
                    Integer width = widthValue instanceof Integer ? (Integer) widthValue : null;
                    // A missing, zero or negative width means no cap (Integer.MAX_VALUE). Height
                    // follows the same rule separately.
                    int maxWidth = (width == null || (width.intValue() <= 0 ? (width = null) : width) == null) ? Integer.MAX_VALUE : width.intValue();
                    Object heightValue = map != null ? map.get("height") : null;
                    Integer height = heightValue instanceof Integer ? (Integer) heightValue : null;
                    int maxHeight = (height == null || (height.intValue() <= 0 ? (height = null) : height) == null) ? Integer.MAX_VALUE : height.intValue();
                    try {
                        ExoPlayer exoPlayer = videoPlayer.player;
                        TrackSelectorBase trackSelector = exoPlayer != null ? exoPlayer.A() : null;
                        ConfigurableTrackSelector selector = trackSelector instanceof ConfigurableTrackSelector ? (ConfigurableTrackSelector) trackSelector : null;
                        if (selector != null) {
                            ConfigurableTrackSelector.Settings.Builder builder = selector.newSettingsBuilder();
                            builder.maxWidth = maxWidth;
                            builder.maxHeight = maxHeight;
                            selector.setSettings(new ConfigurableTrackSelector.Settings(builder));
                        }
                        // The log text depends only on the width. Whatever the outcome, including
                        // no selector or an exception, the reply is null.
                        Log.i("NativeVideoPlayer", "\ud83d\udcd0 setMaxVideoSize " + (maxWidth == Integer.MAX_VALUE ? "SIN L\u00cdMITE" : maxWidth + "x" + maxHeight) + " (viewId=" + videoPlayer.viewId + ")");
                    } catch (Exception e) {
                        LogUtil.warn("\u26a0\ufe0f setMaxVideoSize fall\u00f3: ", e.getMessage(), "NativeVideoPlayer");
                    }
                    reply.success(null);
                    return;
                }
                case "togglePause": {
                    Player currentPlayer = videoPlayer.player;
                    if (currentPlayer != null) {
                        // The state is read back after the toggle. markResumed runs only when it
                        // now reads true, and that same value is the reply.
                        currentPlayer.d(!currentPlayer.s());
                        if (currentPlayer.s()) {
                            videoPlayer.markResumed();
                        }
                        reply.success(Boolean.valueOf(currentPlayer.s()));
                        return;
                    }
                    reply.success(null);
                    return;
                }
                case "seekTo": {
                    Object argument = call.arguments;
                    Number number = argument instanceof Number ? (Number) argument : null;
                    if (number != null) {
                        // Any Number is accepted and truncated by longValue, so 1500.9 becomes
                        // 1500. A non-number argument is ignored, and the reply is still null.
                        long positionMs = number.longValue();
                        Player currentPlayer = videoPlayer.player;
                        if (currentPlayer != null) {
                            currentPlayer.v(positionMs);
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
     * The decoder reuse evaluation is not stored.
     */
    public NativePlayerHandler(PlaybackListener.EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
        this.kind = 7;
        this.first = eventTime;
        this.second = format;
    }

    /**
     * The render time is not stored.
     */
    public NativePlayerHandler(PlaybackListener.EventTime eventTime, Object output, long renderTimeMs) {
        this.kind = 8;
        this.first = eventTime;
        this.second = output;
    }
}
