package app.plugins

import analytics.PlaybackObserver
import android.util.Log
import billing.ResultCallback
import browser.LinkErrors
import browser.LinkOpener
import captions.SeiConsumer
import channels.CallChannel
import channels.ChannelCall
import channels.ChannelReply
import channels.BasicChannel
import channels.ResultReply
import collect.SubscriptionList
import com.google.firebase.messaging.FirebaseMessaging
import com.velvino.app.NativeVideoPlayerMobile
import cues.CueItem
import decoder.OutputBuffer
import extract.TimeHolder
import java.util.concurrent.ScheduledFuture
import media.Listeners
import media.TimeValue
import media.TimedConsumer
import pathprovider.CachePaths
import pathprovider.PathErrors
import purchases.BillingReply
import purchases.BillingReplySender
import purchases.BillingResultMapper
import push.MessageAck
import selection.TrackSelectorBase
import selection.VideoTrackSelector
import text.ErrorFormatter
import text.StringUtils
import tracks.Attributes
import tracks.PlayerParams
import tracks.TrackInfo
import tracks.TrackOverride
import video.BridgeError
import video.PurchaseBridge

/**
 * Shared callback object: [kind] selects which branch runs and [target] holds the bound object.
 */
class VideoPlayerHandler(val kind: Int, val target: Any?) :
    BasicChannel.Handler<Any?>,
    CompleteListener<Any?>,
    SuccessListener<Any?>,
    CallChannel.CallHandler,
    TimedConsumer,
    Listeners.Event<Any?>,
    OutputBuffer.Receiver<Any?> {

    /**
     * Binds kind 10, which onEvent handles in its else branch; eventInfo is not stored.
     */
    constructor(eventInfo: PlaybackObserver.EventInfo, params: PlayerParams) : this(10, params)

    /**
     * Kind 9 expects an Attributes target; every other kind casts the target to PlayerParams, so a
     * mismatched kind fails with ClassCastException.
     */
    override fun onEvent(o: Any?) {
        when (kind) {
            9 -> (o as androidx.media3.common.f_2.c_2).M(target as Attributes)
            else -> (o as PlaybackObserver).onParamsChanged(target as PlayerParams)
        }
    }

    override fun accept(o: Any?) {
        val cue = o as CueItem
        (target as SubscriptionList.Builder<Any?>).add(cue)
    }

    override fun onSuccess(o: Any?) {
        val ack = o as MessageAck
        // The ack is started only while this check on the bound instance holds; otherwise it is
        // left untouched.
        if ((target as FirebaseMessaging).g.b()) {
            ack.start()
        }
    }

    override fun consume(timeUs: Long, data: TimeValue) {
        SeiConsumer.consume(timeUs, data, (target as TimeHolder).outputs)
    }

    fun onBillingResult(result: com.android.billingclient.api.a_2) {
        // The reply always carries an empty string as its second field; only the mapped result
        // varies.
        BillingReplySender.sendResult(BillingReply(BillingResultMapper.map(result), ""), target as ResultCallback)
    }

    override fun onMessage(message: Any?, callback: ChannelReply) {
        when (kind) {
            2 -> {
                val paths = target as CachePaths
                var list: ArrayList<Any?> = ArrayList()
                try {
                    val dirs = ArrayList<String>()
                    for (file in paths.context.externalCacheDirs) {
                        // externalCacheDirs can hold null entries for storage that is not
                        // available, so those are skipped rather than reported.
                        if (file != null) {
                            dirs.add(file.absolutePath)
                        }
                    }
                    // The success reply is a one-element list whose only element is the list of
                    // directory paths.
                    list.add(0, dirs)
                } catch (e: Throwable) {
                    // On failure the whole reply becomes the error list from PathErrors, not a
                    // partial path list.
                    list = PathErrors.wrap(e)
                }
                callback.reply(list)
            }
            3 -> {
                val opener = target as LinkOpener
                var list: ArrayList<Any?> = ArrayList()
                val url = (message as ArrayList<*>)[0] as String
                try {
                    list.add(0, opener.query(url))
                } catch (e: Throwable) {
                    list = LinkErrors.wrap(e)
                }
                callback.reply(list)
            }
            else -> {
                val bridge = target as PurchaseBridge
                val args = message as List<*>
                val first = args[0] as String
                val second = args[1] as String?
                val result: List<Any?> = try {
                    listOf(bridge.create(first, second))
                } catch (e: Throwable) {
                    if (e is BridgeError) {
                        listOf(null, null, null)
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

    override fun onComplete(task: TaskResult<Any?>) {
        (target as ScheduledFuture<*>).cancel(false)
    }

    override fun onMethodCall(call: ChannelCall, result: CallChannel.CallResult) {
        val player = target as NativeVideoPlayerMobile
        val reply = result as ResultReply
        val method = call.method
        if (method != null) {
            val arguments = call.arguments
            when (method) {
                "getPosition" -> {
                    val exo = player.exoPlayer
                    // Replies null when no player exists yet.
                    reply.success(exo?.k0())
                    return
                }
                "seekTo" -> {
                    // A missing or non-numeric argument skips the seek, but the call still
                    // succeeds with null. Fractional numbers are truncated by toLong.
                    val number = arguments as? Number
                    if (number != null) {
                        val position = number.toLong()
                        player.exoPlayer?.v(position)
                    }
                    reply.success(null)
                    return
                }
                "togglePause" -> {
                    val exo = player.exoPlayer
                    if (exo == null) {
                        reply.success(null)
                        return
                    }
                    // The reply is true after resuming and false after pausing, so the caller can
                    // tell the new state.
                    if (player.pausedByUser) {
                        player.resume()
                        reply.success(true)
                        return
                    }
                    player.pausedByUser = true
                    // The time of the pause is recorded next to the flag.
                    player.pausedAt = System.currentTimeMillis()
                    exo.d(false)
                    reply.success(false)
                    return
                }
                "getAudioTracks" -> {
                    val tracks = ArrayList<Map<String, Any?>>()
                    val groups = player.exoPlayer?.C()?.groups
                    if (groups != null) {
                        // Group and track indexes are positions in the current groups list;
                        // setAudioTrack later reads them against that same list.
                        groups.forEachIndexed { groupIndex, trackGroup ->
                            // Type 1 marks audio groups.
                            if (trackGroup.mediaGroup.type == 1) {
                                for (trackIndex in 0 until trackGroup.length) {
                                    val format = trackGroup.getFormat(trackIndex)
                                    val language = format.d ?: "unknown"
                                    // Unlabelled tracks get a 1-based name, so track index 0
                                    // becomes "Audio 1".
                                    val label = format.b ?: StringUtils.numbered(trackIndex + 1, "Audio ")
                                    tracks.add(
                                        mapOf(
                                            "group" to groupIndex,
                                            "track" to trackIndex,
                                            "label" to "$label ($language)",
                                            "selected" to trackGroup.selected[trackIndex]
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
                    var fullscreen = false
                    // A missing or non-Boolean argument is treated as leaving fullscreen.
                    val flag = arguments as? Boolean
                    if (flag != null) {
                        fullscreen = flag
                    }
                    player.fullscreen = fullscreen
                    // Windowed mode caps video at 854x480; fullscreen lifts both limits to
                    // Int.MAX_VALUE.
                    player.maxWidth = if (fullscreen) Int.MAX_VALUE else 854
                    player.maxHeight = if (!fullscreen) 480 else Int.MAX_VALUE
                    // The limits are already stored on the player, so they hold even if there is
                    // no player or the selector update throws.
                    try {
                        val exo = player.exoPlayer
                        val selector: TrackSelectorBase?
                        if (exo != null) {
                            exo.S0()
                            selector = exo.j
                        } else {
                            selector = null
                        }
                        val videoSelector = selector as? VideoTrackSelector
                        if (videoSelector != null) {
                            val builder = videoSelector.newParamsBuilder()
                            val width = player.maxWidth
                            val height = player.maxHeight
                            builder.maxVideoWidth = width
                            builder.maxVideoHeight = height
                            videoSelector.applyParams(VideoTrackSelector.Params(builder))
                        }
                    } catch (e: Exception) {
                        ErrorFormatter.logFailure("\u26a0\ufe0f setFullscreen fall\u00f3: ", e.message, "NativeVideoPlayerMobile")
                    }
                    // Leaving fullscreen resumes playback the user had paused.
                    if (!fullscreen && player.pausedByUser) {
                        player.resume()
                    }
                    reply.success(null)
                    return
                }
                "setAudioTrack" -> {
                    val map = arguments as? Map<*, *>
                    val groupIndex = map?.get("group") as? Int
                    val trackIndex = map?.get("track") as? Int
                    val groups: SubscriptionList<TrackInfo.Group>? = player.exoPlayer?.C()?.groups
                    val exo = player.exoPlayer
                    val selector: TrackSelectorBase?
                    if (exo != null) {
                        exo.S0()
                        selector = exo.j
                    } else {
                        selector = null
                    }
                    val videoSelector = selector as? VideoTrackSelector
                    var group: TrackInfo.Group? = null
                    // An out-of-range or missing group index leaves group null and the call
                    // replies false.
                    if (groupIndex != null && groups != null && groupIndex >= 0 && groupIndex < groups.size) {
                        group = groups[groupIndex]
                    }
                    if (videoSelector != null && group != null && trackIndex != null) {
                        val mediaGroup = group.mediaGroup
                        // The override is applied only to audio groups, with a track index inside
                        // the group that reports itself supported.
                        if (mediaGroup.type == 1 && trackIndex >= 0 && trackIndex < group.length
                            && group.isSupported(trackIndex, true)
                        ) {
                            try {
                                val override = TrackOverride(mediaGroup, listOf(trackIndex))
                                val builder = videoSelector.newParamsBuilder()
                                // Type 1 is enabled again before the override is added, so the
                                // chosen audio track can be selected even if audio was disabled.
                                builder.setTrackTypeDisabled(1, false)
                                builder.addOverride(override)
                                videoSelector.applyParams(VideoTrackSelector.Params(builder))
                                // The override is kept on the player only after applyParams
                                // succeeded.
                                player.audioOverride = override
                                reply.success(true)
                                return
                            } catch (e: Exception) {
                                ErrorFormatter.logFailure(
                                    "\u26a0\ufe0f setAudioTrack fall\u00f3: ", e.message,
                                    "NativeVideoPlayerMobile"
                                )
                                reply.success(false)
                                return
                            }
                        }
                    }
                    reply.success(false)
                    return
                }
                else -> {}
            }
        }
        // Reached for a null method name and for any name not handled above.
        reply.notImplemented()
    }
}
