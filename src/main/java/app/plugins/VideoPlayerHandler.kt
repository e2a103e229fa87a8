/*
 * Implements a second multi-purpose callback class covering media3 listener events, a
 * cue-collecting consumer, a billing result bridge, a task-completion hook, three message channels
 * and a method channel for a native video player. kind selects the branch in invoke and onMessage,
 * while target supplies the object each branch casts to and acts on. onMethodCall drives
 * NativeVideoPlayerMobile's media player: position, seeking, pausing, listing and choosing audio
 * tracks, and a fullscreen mode that raises or caps the video size the track selector may pick.
 * State such as pausedByUser, pausedAt, maxWidth, maxHeight and audioOverride lives on the player
 * object, so these calls and the player's own methods read and write the same fields.
 */
package app.plugins

import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.TrackSelector
import androidx.media3.extractor.text.CuesWithTiming
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.common.collect.ImmutableList
import com.velvino.app.NativeVideoPlayerMobile
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.inapppurchase.Messages
import io.flutter.plugins.inapppurchase.Translator
import io.flutter.plugins.pathprovider.PathProviderPlugin
import io.flutter.plugins.urllauncher.UrlLauncher
import io.flutter.plugins.videoplayer.Messages.FlutterError
import io.flutter.plugins.videoplayer.VideoPlayerPlugin
import java.util.concurrent.ScheduledFuture
import text.ErrorFormatter
import textutil.WarningLogger
import util.IntText

/**
 * Shared callback object: [kind] selects which branch runs and [target] holds the bound object.
 */
class VideoPlayerHandler(val kind: Int, val target: Any?) :
    BasicMessageChannel.MessageHandler<Any?>,
    OnCompleteListener<Any?>,
    MethodChannel.MethodCallHandler,
    ListenerSet.Event<Any>,
    Consumer<Any> {

    /** The event time of kind 10, passed on with the parameters. */
    private lateinit var eventTime: AnalyticsListener.EventTime

    /**
     * Binds kind 10, which invoke handles in its else branch; eventInfo is then stored.
     */
    constructor(eventInfo: AnalyticsListener.EventTime, params: TrackSelectionParameters) : this(10, params) {
        // eventTime is lateinit and only this constructor sets it, so reaching invoke's else
        // branch on a handler built with the primary constructor throws
        // UninitializedPropertyAccessException.
        eventTime = eventInfo
    }

    /**
     * Kind 9 expects an AudioAttributes target; every other kind casts the target to TrackSelectionParameters, so a
     * mismatched kind fails with ClassCastException.
     */
    override fun invoke(listener: Any) {
        when (kind) {
            9 -> (listener as androidx.media3.common.Player.Listener).onAudioAttributesChanged(target as AudioAttributes)
            else -> (listener as AnalyticsListener).onTrackSelectionParametersChanged(eventTime, target as TrackSelectionParameters)
        }
    }

    /**
     * Each item must be a CuesWithTiming; items are appended to the ImmutableList.Builder held as
     * target in the order they arrive.
     */
    override fun accept(item: Any) {
        val cue = item as CuesWithTiming
        (target as ImmutableList.Builder<Any?>).add(cue)
    }

    fun onBillingResult(result: com.android.billingclient.api.BillingResult) {
        // target must be the pending Result; the BillingResult is converted by
        // Translator.fromBillingResult and the second field is always an empty string.
        val reply = Messages.PlatformAlternativeBillingOnlyReportingDetailsResponse(Translator.fromBillingResult(result), "")
        (target as Messages.Result<Messages.PlatformAlternativeBillingOnlyReportingDetailsResponse>).success(reply)
    }

    override fun onMessage(message: Any?, callback: BasicMessageChannel.Reply<Any?>) {
        // Kind 2 lists external cache directories, kind 3 checks whether a URL can be launched and
        // any other kind looks up an asset key; replies are one-element lists on success and error
        // lists on failure.
        when (kind) {
            2 -> {
                val pathProvider = target as PathProviderPlugin
                var replyList: ArrayList<Any?> = ArrayList()
                try {
                    val dirs = ArrayList<String>()
                    // Entries of externalCacheDirs can be null when a storage volume is
                    // unavailable; these are skipped, so for example [primary, null] replies with
                    // one path.
                    for (file in pathProvider.context.externalCacheDirs) {
                        if (file != null) {
                            dirs.add(file.absolutePath)
                        }
                    }
                    replyList.add(0, dirs)
                } catch (e: Throwable) {
                    replyList = io.flutter.plugins.pathprovider.Messages.wrapError(e)
                }
                callback.reply(replyList)
            }
            3 -> {
                val opener = target as UrlLauncher
                var replyList: ArrayList<Any?> = ArrayList()
                val url = (message as ArrayList<*>)[0] as String
                try {
                    // Replies [true] or [false] from canLaunchUrl; any throwable becomes the
                    // wrapError list.
                    replyList.add(0, opener.canLaunchUrl(url))
                } catch (e: Throwable) {
                    replyList = io.flutter.plugins.urllauncher.Messages.wrapError(e)
                }
                callback.reply(replyList)
            }
            else -> {
                val bridge = target as VideoPlayerPlugin
                val args = message as List<*>
                val asset = args[0] as String
                val packageName = args[1] as String?
                val result: List<Any?> = try {
                    // The package name at index 1 may be null; the lookup key is replied as a
                    // one-element list, and errors use the three-element code, message, details
                    // form.
                    listOf(bridge.getLookupKeyForAsset(asset, packageName))
                } catch (e: Throwable) {
                    if (e is FlutterError) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName, e.toString(),
                            ErrorFormatter.causeDescription("Cause: ", e.cause, ", Stacktrace: ", Log.getStackTraceString(e))
                        )
                    }
                }
                callback.reply(result)
            }
        }
    }

    override fun onComplete(task: Task<Any?>) {
        (target as ScheduledFuture<*>).cancel(false)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // target must be the NativeVideoPlayerMobile; every handled method replies exactly once
        // and returns, while a null method or an unknown name gets notImplemented.
        val player = target as NativeVideoPlayerMobile
        val reply = result as MethodChannel.Result
        val method = call.method
        if (method != null) {
            val arguments = call.arguments
            when (method) {
                "getPosition" -> {
                    val exo = player.mediaPlayer
                    // Replies null when there is no media player, otherwise the current position
                    // in milliseconds.
                    reply.success(exo?.getCurrentPosition())
                    return
                }
                "seekTo" -> {
                    // Any Number is accepted and truncated to Long, for example 1500.7 becomes
                    // 1500; a non-number argument is ignored and the call still replies
                    // success(null).
                    val number = arguments as? Number
                    if (number != null) {
                        val position = number.toLong()
                        player.mediaPlayer?.seekTo(position)
                    }
                    reply.success(null)
                    return
                }
                "togglePause" -> {
                    // Replies true after resuming, false after pausing and null when there is no
                    // media player; pausing sets pausedByUser and the wall-clock pausedAt before
                    // stopping playback, while resuming is delegated to player.resume().
                    val exo = player.mediaPlayer
                    if (exo == null) {
                        reply.success(null)
                        return
                    }
                    if (player.pausedByUser) {
                        player.resume()
                        reply.success(true)
                        return
                    }
                    player.pausedByUser = true
                    player.pausedAt = System.currentTimeMillis()
                    exo.setPlayWhenReady(false)
                    reply.success(false)
                    return
                }
                "getAudioTracks" -> {
                    // Each entry carries the group index and the track index within that group,
                    // the pair setAudioTrack expects back; the label falls back to
                    // IntText.prefixed(trackIndex + 1, "Audio ") and the language to "unknown", so
                    // label "English" with language "en" becomes "English (en)".
                    val tracks = ArrayList<Map<String, Any?>>()
                    val groups = player.mediaPlayer?.getCurrentTracks()?.groups
                    if (groups != null) {
                        groups.forEachIndexed { groupIndex, trackGroup ->
                            // Type 1 marks audio groups.
                            if (trackGroup.mediaTrackGroup.type == 1) {
                                for (trackIndex in 0 until trackGroup.length) {
                                    val format = trackGroup.getTrackFormat(trackIndex)
                                    val language = format.language ?: "unknown"
                                    val label = format.label ?: IntText.prefixed(trackIndex + 1, "Audio ")
                                    tracks.add(
                                        mapOf(
                                            "group" to groupIndex,
                                            "track" to trackIndex,
                                            "label" to "$label ($language)",
                                            "selected" to trackGroup.isTrackSelected(trackIndex)
                                        )
                                    )
                                }
                            }
                        }
                    }
                    reply.success(tracks)
                    return
                }
                "setFullscreen" -> {
                    // A null or non-Boolean argument means false; leaving fullscreen caps video at
                    // 854 by 480, while fullscreen sets both limits to Int.MAX_VALUE, which
                    // removes the cap.
                    var fullscreen = false
                    val flag = arguments as? Boolean
                    if (flag != null) {
                        fullscreen = flag
                    }
                    player.fullscreen = fullscreen
                    player.maxWidth = if (fullscreen) Int.MAX_VALUE else 854
                    player.maxHeight = if (!fullscreen) 480 else Int.MAX_VALUE
                    try {
                        val exo = player.mediaPlayer
                        val selector: TrackSelector?
                        if (exo != null) {
                            selector = exo.trackSelector
                        } else {
                            selector = null
                        }
                        // Only a DefaultTrackSelector gets the new size limit; otherwise the
                        // limits are kept on the player alone, and an exception here is logged
                        // while the call still replies success.
                        val videoSelector = selector as? DefaultTrackSelector
                        if (videoSelector != null) {
                            val builder = videoSelector.buildUponParameters()
                            val width = player.maxWidth
                            val height = player.maxHeight
                            builder.setMaxVideoSize(width, height)
                            videoSelector.setParameters(builder)
                        }
                    } catch (e: Exception) {
                        WarningLogger.log("\u26a0\ufe0f setFullscreen fall\u00f3: ", e.message, "NativeVideoPlayerMobile")
                    }
                    // Leaving fullscreen resumes a video the user had paused; entering fullscreen
                    // leaves the pause state unchanged.
                    if (!fullscreen && player.pausedByUser) {
                        player.resume()
                    }
                    reply.success(null)
                    return
                }
                "setAudioTrack" -> {
                    // Expects a map with Int values under "group" and "track"; other types become
                    // null and lead to a false reply.
                    val map = arguments as? Map<*, *>
                    val groupIndex = map?.get("group") as? Int
                    val trackIndex = map?.get("track") as? Int
                    val groups: ImmutableList<Tracks.Group>? = player.mediaPlayer?.getCurrentTracks()?.groups
                    val exo = player.mediaPlayer
                    val selector: TrackSelector?
                    if (exo != null) {
                        selector = exo.trackSelector
                    } else {
                        selector = null
                    }
                    val videoSelector = selector as? DefaultTrackSelector
                    var group: Tracks.Group? = null
                    // The group index is checked against the groups currently reported by the
                    // player before indexing.
                    if (groupIndex != null && groups != null && groupIndex >= 0 && groupIndex < groups.size) {
                        group = groups[groupIndex]
                    }
                    if (videoSelector != null && group != null && trackIndex != null) {
                        val mediaGroup = group.mediaTrackGroup
                        // The track must sit in an audio group (type 1), be in range and be
                        // supported; the true argument lets a track count as supported even if it
                        // exceeds the device's format capabilities.
                        if (mediaGroup.type == 1 && trackIndex >= 0 && trackIndex < group.length
                            && group.isTrackSupported(trackIndex, true)
                        ) {
                            try {
                                val override = TrackSelectionOverride(mediaGroup, listOf(trackIndex))
                                val builder = videoSelector.buildUponParameters()
                                // Audio selection is re-enabled in case it was disabled, then the
                                // override is added on top of the existing parameters.
                                builder.setTrackTypeDisabled(1, false)
                                builder.addOverride(override)
                                videoSelector.setParameters(builder)
                                // The override is kept on the player only after setParameters
                                // succeeded.
                                player.audioOverride = override
                                reply.success(true)
                                return
                            } catch (e: Exception) {
                                WarningLogger.log(
                                    "\u26a0\ufe0f setAudioTrack fall\u00f3: ", e.message,
                                    "NativeVideoPlayerMobile"
                                )
                                // When setting the parameters throws, the warning is logged, the
                                // reply is false and audioOverride keeps its earlier value.
                                reply.success(false)
                                return
                            }
                        }
                    }
                    // Any failed check, such as no DefaultTrackSelector, an out-of-range index, a
                    // non-audio group or an unsupported track, replies false without changing the
                    // selection.
                    reply.success(false)
                    return
                }
                else -> {}
            }
        }
        reply.notImplemented()
    }
}
