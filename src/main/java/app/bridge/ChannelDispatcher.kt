/*
 * Routes several Flutter channel, Google Play services Task, Media3 listener and SQLite factory
 * callbacks through one class. Each entry point casts `target` to the type it needs, and a wrong
 * type throws ClassCastException. Only onMessage branches on `kind`; the other overrides ignore
 * it. onMethodCall serves the main activity's channel: it either starts PlayerActivity, first
 * detaching a matching live ExoPlayer from its inline view and passing it to PlayerHandoff, or
 * returns memory figures. The remaining methods forward billing results, build SQLite helpers,
 * chain Firebase topic and registration tasks, release a wakeful intent, or report a disabled
 * video renderer.
 */
package app.bridge

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.video.VideoRendererEventListener

import androidx.browser.customtabs.CustomTabsClient
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientImpl
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.zzcc

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.GmsRegistrationClient
import com.google.firebase.messaging.TopicOperation
import com.google.firebase.messaging.TopicsSubscriber
import com.google.firebase.messaging.WakeLockHolder

import app.player.bridge.Logs
import com.velvino.app.MainActivity
import com.velvino.app.PlayerActivity
import com.velvino.app.PlayerHandoff
import com.velvino.app.NativeVideoPlayer

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.inapppurchase.BillingClientFactoryImpl
import io.flutter.plugins.inapppurchase.Messages.PlatformBillingChoiceMode
import io.flutter.plugins.inapppurchase.Messages.PlatformPendingPurchasesParams
import io.flutter.plugins.inapppurchase.MethodCallHandlerImpl
import io.flutter.plugins.inapppurchase.PluginPurchaseListener
import io.flutter.plugins.inapppurchase.ReplyResult
import io.flutter.plugins.pathprovider.PathProviderPlugin
import io.flutter.plugins.sharedpreferences.LegacySharedPreferencesPlugin
import io.flutter.plugins.urllauncher.UrlLauncher
import io.flutter.plugins.videoplayer.Messages
import io.flutter.plugins.videoplayer.VideoPlayerPlugin

import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

/**
 * Manejadores de canal y callbacks agrupados en una sola clase:
 * [kind] elige la rama y [target] es el objeto sobre el que actúa.
 */
class ChannelDispatcher(
    val kind: Int,
    val target: Any?,
) : BasicMessageChannel.MessageHandler<Any?>, SuccessContinuation<Any?, Void?>, Continuation<Any?, Any?>, OnCompleteListener<Any?>, MethodChannel.MethodCallHandler, SupportSQLiteOpenHelper.Factory, ListenerSet.Event<VideoRendererEventListener> {

    /**
     * Sets kind to 13 and stores the counters as target, which invoke later reads as
     * DecoderCounters. Kind 13 matches none of onMessage's numbered branches.
     */
    constructor(eventTime: AnalyticsListener.EventTime, counters: DecoderCounters) : this(13, counters)

    /**
     * target must be a MainActivity. "launchNativePlayer" does not answer `result` on success; it
     * stores it on the activity before starting PlayerActivity. "getMemoryInfo" answers at once,
     * and any other method gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = target as MainActivity
        if (call.method == "launchNativePlayer") {
            val url = call.argument<String>("url")
            val title = call.argument<String>("title")
            val preferredSubtitleLanguage = call.argument<String>("preferredSubtitleLanguage")
            val preferredAudioLanguage = call.argument<String>("preferredAudioLanguage")
            // Missing numeric and boolean arguments fall back to 0 or false here. The Int position
            // is widened to Long when written as the "start_position" extra.
            val startPosition = call.argument<Int>("startPosition") ?: 0
            val streamId = call.argument<String>("streamId")
            val contentType = call.argument<String>("contentType")
            val audioMemoryKey = call.argument<String>("audioMemoryKey")
            val playlistId = call.argument<String>("playlistId")
            val isLiveTV = call.argument<Boolean>("isLiveTV") ?: false
            val channelLogo = call.argument<String>("channelLogo")
            val currentChannelIndex = call.argument<Int>("currentChannelIndex") ?: 0
            // Elements are only checked later, when each one is cast to Map<String, Any>. A
            // non-map element makes that cast throw before the activity starts.
            val inlineChannels = call.argument<List<*>>("channelList")

            val nextEpisodeUrl = call.argument<String>("nextEpisodeUrl")
            val nextEpisodeTitle = call.argument<String>("nextEpisodeTitle")
            val nextEpisodeStreamId = call.argument<String>("nextEpisodeStreamId")
            val episodeList = call.argument<List<*>>("episodeList")

            val epgBaseUrl = call.argument<String>("epgBaseUrl")
            val noEpgText = call.argument<String>("noEpgText")
            val epgNowLabel = call.argument<String>("epgNowLabel")
            val epgNextLabel = call.argument<String>("epgNextLabel")

            // A null url sends INVALID_ARGUMENT and skips everything else, including
            // PlayerHandoff.prepare and releasing the inline player.
            if (url != null) {
                // ── HANDOFF NATIVO: transferir ExoPlayer inline → fullscreen ──
                // Solo TV directo.
                PlayerHandoff.prepare()
                // The handoff search runs only for live TV. toList() copies
                // MainActivity.tvPlayers, so the search walks a snapshot of that list.
                if (isLiveTV) {
                    // Primer reproductor inline activo, sin error y listo o cargando, con la misma URL
                    val handedOff = (MainActivity.tvPlayers as ArrayList<NativeVideoPlayer>).toList().firstOrNull { player ->
                        !player.isDetachedForHandoff && player.videoUrl == url &&
                            !player.isDetachedForHandoff && !player.isReleased &&
                            player.mediaPlayer.let { exo ->
                                exo != null && exo.getPlayerError() == null && player.isInitialized &&
                                    (exo.getPlaybackState() == 3 || exo.getPlaybackState() == 2)
                            }
                    }
                    // When no inline player matches, no player is handed off. The inline side is
                    // still released and a fresh PlayerActivity is started with the same extras.
                    if (handedOff != null) {
                        // Title and retry config are read from the inline view before it is
                        // detached. They go to PlayerHandoff.handOff together with the ExoPlayer.
                        val handedTitle = handedOff.videoTitle
                        val handedRetry = handedOff.retryConfig
                        val exo = handedOff.mediaPlayer
                        // The flag is set before the listeners are removed, and mediaPlayer is nulled,
                        // so the inline view keeps no reference to the ExoPlayer it gives to
                        // PlayerHandoff.
                        val detachedPlayer: ExoPlayer? = if (!handedOff.isDetachedForHandoff && exo != null) {
                            // The else branch yields null, so handOff is skipped when the view is
                            // already detached or holds no ExoPlayer.
                            Log.i("NativeVideoPlayer", "🤝 detachForHandoff viewId=${handedOff.viewId}")
                            handedOff.isDetachedForHandoff = true
                            handedOff.isAttached = false
                            handedOff.isRecovering = false
                            // Passing null to removeCallbacksAndMessages drops every queued
                            // Runnable and message on both handlers. Queued recovery or retry work
                            // therefore cannot touch the player after it leaves this view.
                            handedOff.mainHandler.removeCallbacksAndMessages(null)
                            handedOff.retryHandler.removeCallbacksAndMessages(null)
                            handedOff.retryPending = false
                            handedOff.pendingRetry = null
                            handedOff.isRetrying = false
                            // A failure while removing listeners is only logged. The handoff still
                            // goes ahead and mediaPlayer is still cleared.
                            try {
                                handedOff.playerListener?.let { exo.removeListener(it) }
                                handedOff.analyticsListener?.let { exo.removeAnalyticsListener(it) }
                                handedOff.audioSinkMonitor?.let { exo.removeAnalyticsListener(it) }
                            } catch (e: Exception) {
                                Log.w("NativeVideoPlayer", "⚠️ detachForHandoff: ${e.message}")
                            }
                            handedOff.mediaPlayer = null
                            exo
                        } else {
                            null
                        }
                        if (detachedPlayer != null) {
                            // The ExoPlayer keeps its current media and state. Only the listeners
                            // were removed, and ownership now passes to PlayerHandoff in
                            // FULLSCREEN mode.
                            PlayerHandoff.handOff(detachedPlayer, url, handedTitle, handedRetry, PlayerHandoff.Mode.FULLSCREEN)
                        }
                    }
                }

                // Liberar el inline ANTES de abrir fullscreen.
                MainActivity.PlaybackLifecycle.releaseForFullscreen()

                // Nullable strings become "", except that both language extras default to "es".
                // channel_logo is put as given, so it can be a null extra.
                val intent = Intent(activity, PlayerActivity::class.java).apply {
                    putExtra("video_url", url)
                    putExtra("video_title", title ?: "")
                    putExtra("preferred_subtitle_language", preferredSubtitleLanguage ?: "es")
                    putExtra("preferred_audio_language", preferredAudioLanguage ?: "es")
                    putExtra("start_position", startPosition.toLong())
                    putExtra("stream_id", streamId ?: "")
                    putExtra("content_type", contentType ?: "")
                    putExtra("playlist_id", playlistId ?: "")
                    putExtra("audio_memory_key", audioMemoryKey ?: "")

                    putExtra("is_live_tv", isLiveTV)
                    putExtra("channel_logo", channelLogo)
                    putExtra("current_channel_index", currentChannelIndex)

                    // Each channel is copied into a new HashMap with exactly four keys, missing
                    // ones set to "". For example, {id: 7, name: "A", extra: 1} becomes {id: 7,
                    // name: "A", logoUrl: "", streamUrl: ""}. Values keep their channel types. An
                    // ArrayList of HashMaps is Serializable, so putExtra stores it that way.
                    if (inlineChannels != null && inlineChannels.isNotEmpty()) {
                        val channelList = ArrayList<HashMap<String, Any>>()
                        for (channelMap in inlineChannels) {
                            val channelData = channelMap as Map<String, Any>
                            val channel = HashMap<String, Any>()
                            channel["id"] = channelData["id"] ?: ""
                            channel["name"] = channelData["name"] ?: ""
                            channel["logoUrl"] = channelData["logoUrl"] ?: ""
                            channel["streamUrl"] = channelData["streamUrl"] ?: ""
                            channelList.add(channel)
                        }
                        putExtra("channel_list", channelList)
                        Log.d("MainActivity", "📺 Enviando lista de ${channelList.size} canales")
                    }

                    // All three next-episode extras are written only for a non-empty URL. The log
                    // shows the URL only after Logs.maskUrl.
                    if (nextEpisodeUrl != null && nextEpisodeUrl.isNotEmpty()) {
                        putExtra("next_episode_url", nextEpisodeUrl)
                        putExtra("next_episode_title", nextEpisodeTitle ?: "")
                        putExtra("next_episode_stream_id", nextEpisodeStreamId ?: "")
                        Log.d("MainActivity", "📤 Enviando siguiente episodio: ${Logs.maskUrl(nextEpisodeUrl)}")
                    }

                    // The episode list is sent only when contentType is exactly "series". id, name
                    // and streamUrl default to "", while season, episode and startPosition default
                    // to 0. title, thumb and plot are copied only when present, so the receiver
                    // sees them as absent rather than empty.
                    if (contentType == "series" && episodeList != null && episodeList.isNotEmpty()) {
                        val episodeListArray = ArrayList<HashMap<String, Any>>()
                        for (episodeMap in episodeList) {
                            val episodeData = episodeMap as Map<String, Any>
                            val episode = HashMap<String, Any>()
                            episode["id"] = episodeData["id"] ?: ""
                            episode["name"] = episodeData["name"] ?: ""
                            episode["season"] = episodeData["season"] ?: 0
                            episode["episode"] = episodeData["episode"] ?: 0
                            episode["streamUrl"] = episodeData["streamUrl"] ?: ""
                            episode["startPosition"] = episodeData["startPosition"] ?: 0
                            episodeData["title"]?.let { episode["title"] = it }
                            episodeData["thumb"]?.let { episode["thumb"] = it }
                            episodeData["plot"]?.let { episode["plot"] = it }
                            episodeListArray.add(episode)
                        }
                        putExtra("episode_list", episodeListArray)
                    }

                    // An absent or null autoplayNextEpisode argument is sent as false.
                    val autoplayNextEpisode = call.argument<Boolean>("autoplayNextEpisode")
                    putExtra("autoplay_next_episode", autoplayNextEpisode ?: false)

                    // epg_base_url is written only when non-empty, but the three EPG text extras
                    // are always written. The labels default to "Now" and "Next".
                    if (epgBaseUrl != null && epgBaseUrl.isNotEmpty()) {
                        putExtra("epg_base_url", epgBaseUrl)
                        Log.d("MainActivity", "📺 EPG base URL configurada")
                    }
                    putExtra("no_epg_text", noEpgText ?: "")
                    putExtra("epg_now_label", epgNowLabel ?: "Now")
                    putExtra("epg_next_label", epgNextLabel ?: "Next")

                    // Colors are read as Any and narrowed through Number.toInt(), so both Int and
                    // Long channel values work. A Long 4294967295 (all 32 bits set) becomes -1.
                    // The two sizes must arrive as Double, and a null size leaves its extra unset.
                    val subtitleTextColor = call.argument<Any>("subtitleTextColor")
                    val subtitleBackgroundColor = call.argument<Any>("subtitleBackgroundColor")
                    val subtitleOutlineColor = call.argument<Any>("subtitleOutlineColor")
                    val subtitleFontSize = call.argument<Double>("subtitleFontSize")
                    val subtitleOutlineWidth = call.argument<Double>("subtitleOutlineWidth")
                    subtitleTextColor?.let { putExtra("subtitleTextColor", (it as Number).toInt()) }
                    subtitleBackgroundColor?.let { putExtra("subtitleBackgroundColor", (it as Number).toInt()) }
                    subtitleOutlineColor?.let { putExtra("subtitleOutlineColor", (it as Number).toInt()) }
                    if (subtitleFontSize != null) putExtra("subtitleFontSize", subtitleFontSize)
                    if (subtitleOutlineWidth != null) putExtra("subtitleOutlineWidth", subtitleOutlineWidth)

                    // Each label pair is copied into a Bundle stored under "ui_labels". Without
                    // labels the extra is not written at all.
                    val labels = call.argument<Map<String, String>>("labels")
                    if (labels != null) {
                        val bundle = Bundle()
                        for ((key, value) in labels) bundle.putString(key, value)
                        putExtra("ui_labels", bundle)
                    }
                }

                // pendingResult is assigned before startActivityForResult. It is the only
                // reference kept to the Flutter result for this call, and activity.requestCode is
                // reused as the request code.
                activity.pendingResult = result as MethodChannel.Result
                activity.startActivityForResult(intent, activity.requestCode)

            } else {
                (result as MethodChannel.Result).error("INVALID_ARGUMENT", "Video URL is required", null)
            }
            return
        }
        // A null ActivityManager is answered with success(null) rather than an error.
        if (call.method == "getMemoryInfo") {
            val activityManager = activity.getSystemService(ActivityManager::class.java)
            if (activityManager == null) {
                (result as MethodChannel.Result).success(null)
                return
            }
            // getMemoryInfo fills memInfo in place. The byte counts are then integer-divided by
            // 1048576 into MiB, so 3221225472 total bytes become 3072. largeMemoryClass is already
            // given in megabytes by the platform.
            val memInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)
            val data = mapOf(
                "totalMemMb"          to (memInfo.totalMem / (1024 * 1024)).toInt(),
                "availMemMb"          to (memInfo.availMem / (1024 * 1024)).toInt(),
                "isLowRamDevice"      to activityManager.isLowRamDevice,
                "largeMemoryClassMb"  to activityManager.largeMemoryClass,
            )
            (result as MethodChannel.Result).success(data)
            return
        }
        (result as MethodChannel.Result).notImplemented()
    }

    /**
     * target must be a Context. The helper is built from a new Configuration that keeps only name
     * and callback and sets both trailing booleans to true. In the androidx constructor those are
     * useNoBackupDirectory and allowDataLossOnRecovery, whatever the incoming configuration had.
     */
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val context = target as Context
        val callback = configuration.callback
        val name = configuration.name
        // A null or empty name is rejected before FrameworkSQLiteOpenHelper is built.
        if (name.isNullOrEmpty()) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        return FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration(
            context, name, callback, true, true
        ))
    }

    /**
     * Not an override: the BillingResult is converted with Translator.fromBillingResult and always
     * reported as success on the Messages.Result held in target.
     */
    fun onBillingResult(billingResult: com.android.billingclient.api.BillingResult) {
        (target as io.flutter.plugins.inapppurchase.Messages.Result<Any?>).success(io.flutter.plugins.inapppurchase.Translator.fromBillingResult(billingResult))
    }

    /**
     * The branch comes from the kind given at construction, not from the message. Each branch
     * casts message and target to its own types.
     */
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        when (kind) {
            1 -> {
                val billingApi = target as MethodCallHandlerImpl
                val args = message as List<Any?>
                // Arguments are positional: connection handle, choice mode and pending-purchases
                // params. A shorter list throws IndexOutOfBoundsException before any client work.
                val handle = args[0] as Long
                val billingChoiceMode = args[1] as PlatformBillingChoiceMode
                val pendingPurchasesParams = args[2] as PlatformPendingPurchasesParams
                val callback = ReplyResult(reply, 1)
                // El cliente de facturación se crea una sola vez
                if (billingApi.billingClient == null) {
                    val context = billingApi.applicationContext
                    val listener = billingApi.callbackApi
                    val builder = BillingClient.Builder(context)
                    builder.zzb = PendingPurchasesParams(pendingPurchasesParams.enablePrepaidPlans)
                    // Ordinal 0 leaves the builder as is. Ordinal 1 sets zzj, and ordinal 2 sets
                    // zzh to a user-choice listener built from callbackApi. Any other ordinal only
                    // logs, leaving the builder as for 0.
                    when (billingChoiceMode.ordinal) {
                        0 -> {}
                        1 -> builder.zzj = true
                        2 -> builder.zzh = BillingClientFactoryImpl.createUserChoiceBillingListener(listener)
                        else -> Log.e(
                            "BillingClientFactoryImpl",
                            "Unknown BillingChoiceMode $billingChoiceMode, Defaulting to PLAY_BILLING_ONLY"
                        )
                    }
                    // zzd is always set to a PluginPurchaseListener here, and zzb was set above.
                    // The null checks that follow are passed through in that state.
                    builder.zzd = PluginPurchaseListener(listener)
                    if (context == null) {
                        throw IllegalArgumentException("Please provide a valid Context.")
                    }
                    val billingClient: BillingClientImpl
                    if (builder.zzd == null) {
                        if (builder.zzh != null) {
                            throw IllegalArgumentException("Please provide a valid listener for Google Play Billing purchases updates when enabling User Choice Billing.")
                        }
                        if (!builder.zzj) {
                            throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
                        }
                        billingClient = if (builder.zza()) zzcc(context, builder) else BillingClientImpl(context, builder)
                    } else {
                        if (builder.zzb == null) {
                            throw IllegalArgumentException("Pending purchases for one-time products must be supported.")
                        }
                        // Only ordinal 2 sets zzh, so only that mode reaches the constructors that
                        // also take the choice listener. In every branch, builder.zza() chooses
                        // zzcc over BillingClientImpl.
                        billingClient = if (builder.zzd != null) {
                            if (builder.zzh == null) {
                                val pendingParams = builder.zzb
                                val purchasesListener = builder.zzd
                                if (builder.zza()) zzcc(pendingParams, context, purchasesListener, builder)
                                else BillingClientImpl(pendingParams, context, purchasesListener, builder)
                            } else {
                                val pendingParams = builder.zzb
                                val purchasesListener = builder.zzd
                                val choiceListener = builder.zzh
                                if (builder.zza()) zzcc(pendingParams, context, purchasesListener, choiceListener, builder)
                                else BillingClientImpl(pendingParams, context, purchasesListener, choiceListener, builder)
                            }
                        } else {
                            val pendingParams = builder.zzb
                            if (builder.zza()) zzcc(pendingParams, context, builder) else BillingClientImpl(pendingParams, context, builder)
                        }
                    }
                    // The client is cached on billingApi.billingClient. Later calls reuse it and ignore any
                    // new choice mode or pending-purchases params.
                    billingApi.billingClient = billingClient
                }
                // A RuntimeException from startConnection is reported through the callback with code "error",
                // its message and its stack trace. Other throwables propagate.
                try {
                    // startConnection runs on every call, including when the cached client is
                    // reused. The handle travels into StartConnectionListener along with the reply
                    // callback.
                    billingApi.billingClient.startConnection(MethodCallHandlerImpl.StartConnectionListener(billingApi, callback, handle))
                } catch (e: RuntimeException) {
                    callback.error(io.flutter.plugins.inapppurchase.Messages.FlutterError("error", e.message, Log.getStackTraceString(e)))
                }
            }
            // Kind 3 replies with a one-element list holding the app's "flutter" directory path.
            // Mode 0 is Context.MODE_PRIVATE, and getDir creates the directory, named app_flutter,
            // if it is missing. If getDir returns null, the same path is built from dataDir. Any
            // throwable is sent back through wrapError instead.
            3 -> {
                val pathProvider = target as PathProviderPlugin
                var wrapped: ArrayList<Any?> = ArrayList()
                try {
                    val context = pathProvider.context
                    val dir = context.getDir("flutter", 0)
                    wrapped.add(0, (dir ?: File(context.dataDir.path, "app_flutter")).path)
                } catch (e: Throwable) {
                    wrapped = io.flutter.plugins.pathprovider.Messages.wrapError(e)
                }
                reply.reply(wrapped)
            }
            // Kind 4 stores a double as a string: the fixed prefix constant followed by
            // Double.toString. For example, 1.5 is saved as that prefix plus "1.5". The reply
            // holds commit()'s boolean.
            4 -> {
                val prefs = target as LegacySharedPreferencesPlugin
                var wrapped: ArrayList<Any?> = ArrayList()
                val args = message as ArrayList<Any?>
                val key = args[0] as String?
                val value = args[1] as Double?
                try {
                    // A null value throws NullPointerException at !!, and the catch below turns it
                    // into a wrapped error reply. A null key passes the cast and goes on to
                    // putString.
                    val valueString = value!!.toString()
                    wrapped.add(
                        0,
                        prefs.preferences.edit().putString(key, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu" + valueString).commit()
                    )
                } catch (e: Throwable) {
                    wrapped = io.flutter.plugins.sharedpreferences.Messages.wrapError(e)
                }
                reply.reply(wrapped)
            }
            5 -> {
                // Kind 5 replies with one boolean, or with wrapError's list if the lookup throws.
                val browserApi = target as UrlLauncher
                var wrapped: ArrayList<Any?> = ArrayList()
                try {
                    // The reply is true exactly when CustomTabsClient.getPackageName returns non-null.
                    wrapped.add(0, CustomTabsClient.getPackageName(browserApi.applicationContext, Collections.emptyList(), false) != null)
                } catch (e: Throwable) {
                    wrapped = io.flutter.plugins.urllauncher.Messages.wrapError(e)
                }
                reply.reply(wrapped)
            }
            else -> {
                // Every kind other than 1, 3, 4 and 5 ends here, so target must then be a
                // VideoPlayerPlugin. The message's first element must be a CreateMessage.
                val videoPlayerApi = target as VideoPlayerPlugin
                val args = message as List<Any?>
                val options = args[0] as Messages.CreateMessage
                // A success is a one-element list. Messages.FlutterError is reported as [code, message, details]. Any other
                // throwable becomes [simple class name, toString, cause plus stack trace].
                val wrapped: List<Any?> = try {
                    listOf(videoPlayerApi.create(options))
                } catch (e: Throwable) {
                    if (e is Messages.FlutterError) {
                        listOf(e.code, e.message, e.details)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e)
                        )
                    }
                }
                reply.reply(wrapped)
            }
        }
    }

    /**
     * The task is never inspected, so the wakeful intent held in target is completed on success,
     * failure and cancellation alike.
     */
    override fun onComplete(task: Task<Any?>) {
        WakeLockHolder.completeWakefulIntent(target as Intent?)

    }

    /**
     * argument is the TopicsSubscriber produced by the previous task. The operation is built from
     * "S" and the topic string held in target. The Task returned here, not the sync, is what the
     * chain continues with.
     */
    override fun then(argument: Any?): Task<Void?> {
        val subscriber = argument as TopicsSubscriber
        // startTopicsSyncIfNecessary() is called only after scheduleTopicOperation has produced the task, and that task is returned.
        val task = subscriber.scheduleTopicOperation(TopicOperation("S", target as String?))
        subscriber.startTopicsSyncIfNecessary()
        return task

    }

    /**
     * A successful task is returned unchanged. A failure whose exception is null or has an empty
     * message is also returned unchanged, without a retry.
     */
    override fun then(task: Task<Any?>): Any? {
        val retrier = target as GmsRegistrationClient
        var result: Any? = task
        if (!task.isSuccessful()) {
            val error = task.getException()
            // The retry runs only when a failed task's message contains "FID_ALREADY_USED:". It
            // calls firebaseInstallations.clearFidCache() and then registerInternal(), and otherwise the original task is returned.
            if (error != null && !TextUtils.isEmpty(error.message) && error.message!!.contains("FID_ALREADY_USED:")) {
                Log.w("FirebaseMessaging", "FID_ALREADY_USED Detected. Retrying with FID cache clearing!")
                retrier.firebaseInstallations.clearFidCache()
                result = retrier.registerInternal()
            }
        }
        return result


    }

    /**
     * The DecoderCounters held in target are passed to onVideoDisabled on each listener. For
     * instances made by the secondary constructor, these are the counters given there.
     */
    override fun invoke(listener: VideoRendererEventListener) {
        (listener as VideoRendererEventListener).onVideoDisabled(target as DecoderCounters)
    }
}
