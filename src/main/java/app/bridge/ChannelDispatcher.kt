package app.bridge

import I5.F_2
import I5.Y_2
import I5.a0_2
import I5.b0_2
import I5.w_2

import M5.K_2

import N4.I_2
import N4.M_2
import N4.O_2

import U3.z_2

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlayer

import com.velvino.app.MainActivity
import com.velvino.app.PlayerActivity
import com.velvino.app.PlayerHandoff

import java.io.File
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

import r2.A_2

/**
 * Manejadores de canal y callbacks agrupados en una sola clase:
 * [kind] elige la rama y [target] es el objeto sobre el que actúa.
 */
class ChannelDispatcher(
    val kind: Int,
    val target: Any?,
) : B5.b_2.c_2, U3.h_2, U3.a_2, U3.d_2, B5.l_2.c_2, L1.b_2.c_2, k0.m_2.a_2 {

    /**
     * eventTime is discarded. Only counters is kept as target, which a later hands to the
     * listener.
     */
    constructor(eventTime: p0.b_2.a_2, counters: DecoderCounters) : this(13, counters)

    override fun onMethodCall(call: B5.j, result: B5.l_2.d_2) {
        val activity = target as MainActivity
        if (call.a == "launchNativePlayer") {
            val url = call.a<String>("url")
            val title = call.a<String>("title")
            val preferredSubtitleLanguage = call.a<String>("preferredSubtitleLanguage")
            val preferredAudioLanguage = call.a<String>("preferredAudioLanguage")
            val startPosition = call.a<Int>("startPosition") ?: 0
            val streamId = call.a<String>("streamId")
            val contentType = call.a<String>("contentType")
            val audioMemoryKey = call.a<String>("audioMemoryKey")
            val playlistId = call.a<String>("playlistId")
            val isLiveTV = call.a<Boolean>("isLiveTV") ?: false
            val channelLogo = call.a<String>("channelLogo")
            val currentChannelIndex = call.a<Int>("currentChannelIndex") ?: 0
            val inlineChannels = call.a<List<*>>("channelList")

            val nextEpisodeUrl = call.a<String>("nextEpisodeUrl")
            val nextEpisodeTitle = call.a<String>("nextEpisodeTitle")
            val nextEpisodeStreamId = call.a<String>("nextEpisodeStreamId")
            val episodeList = call.a<List<*>>("episodeList")

            val epgBaseUrl = call.a<String>("epgBaseUrl")
            val noEpgText = call.a<String>("noEpgText")
            val epgNowLabel = call.a<String>("epgNowLabel")
            val epgNextLabel = call.a<String>("epgNextLabel")

            if (url != null) {
                // ── HANDOFF NATIVO: transferir ExoPlayer inline → fullscreen ──
                // Solo TV directo.
                PlayerHandoff.prepare()
                // A handoff is tried only for live TV. For all other content the inline players
                // are just released below, and the fullscreen activity gets only the intent
                // extras.
                if (isLiveTV) {
                    // Primer reproductor inline activo, sin error y listo o cargando, con la misma URL
                    val handedOff = S5.r_2.c0(MainActivity.tvPlayers).firstOrNull { player ->
                        !player.isDetachedForHandoff && player.videoUrl == url &&
                            !player.isDetachedForHandoff && !player.isReleased &&
                            player.player.let { exo ->
                                exo != null && exo.O() == null && player.isInitialized &&
                                    (exo.h() == 3 || exo.h() == 2)
                            }
                    }
                    if (handedOff != null) {
                        val handedTitle = handedOff.videoTitle
                        val handedRetry = handedOff.retryConfig
                        val exo = handedOff.player
                        // The flag is set before the listeners are removed, and player is nulled,
                        // so the inline view keeps no reference to the ExoPlayer it gives to
                        // PlayerHandoff.
                        val detachedPlayer: ExoPlayer? = if (!handedOff.isDetachedForHandoff && exo != null) {
                            Log.i("NativeVideoPlayer", "🤝 detachForHandoff viewId=${handedOff.viewId}")
                            handedOff.isDetachedForHandoff = true
                            handedOff.isAttached = false
                            handedOff.isRecovering = false
                            // Queued main-thread work and retries are dropped so that a scheduled
                            // retry cannot act on a player that is being transferred.
                            handedOff.mainHandler.removeCallbacksAndMessages(null)
                            handedOff.retryHandler.removeCallbacksAndMessages(null)
                            handedOff.retryPending = false
                            handedOff.pendingRetry = null
                            handedOff.isRetrying = false
                            // A failure while removing listeners is only logged. The handoff still
                            // goes ahead and player is still cleared.
                            try {
                                handedOff.playerListener?.let { exo.N(it) }
                                handedOff.analyticsListener?.let { exo.E(it) }
                                handedOff.extraAnalyticsListener?.let { exo.E(it) }
                            } catch (e: Exception) {
                                Log.w("NativeVideoPlayer", "⚠️ detachForHandoff: ${e.message}")
                            }
                            handedOff.player = null
                            exo
                        } else {
                            null
                        }
                        // If no matching inline player was found, or it was already detached,
                        // handOff is skipped even though prepare() was called.
                        if (detachedPlayer != null) {
                            PlayerHandoff.handOff(detachedPlayer, url, handedTitle, handedRetry, PlayerHandoff.Mode.FULLSCREEN)
                        }
                    }
                }

                // Liberar el inline ANTES de abrir fullscreen.
                MainActivity.PlaybackLifecycle.releaseForFullscreen()

                // Missing strings become "", both languages default to "es", and startPosition is
                // widened to Long.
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
                    // Unlike the string extras above, channel_logo can be put as null.
                    putExtra("channel_logo", channelLogo)
                    putExtra("current_channel_index", currentChannelIndex)

                    // Each channel is rebuilt with exactly four keys, each defaulting to "", so
                    // the receiver gets uniform HashMaps. An element that is not a Map throws out
                    // of onMethodCall. A null or empty list omits the extra.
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

                    // Next-episode extras are sent only for a non-empty URL. Title and stream id
                    // default to "".
                    if (nextEpisodeUrl != null && nextEpisodeUrl.isNotEmpty()) {
                        putExtra("next_episode_url", nextEpisodeUrl)
                        putExtra("next_episode_title", nextEpisodeTitle ?: "")
                        putExtra("next_episode_stream_id", nextEpisodeStreamId ?: "")
                        Log.d("MainActivity", "📤 Enviando siguiente episodio: $nextEpisodeUrl")
                    }

                    // The episode list is sent only for "series". season, episode and
                    // startPosition default to 0. title, thumb and plot are copied only when
                    // present, so the receiver must allow them to be missing.
                    if (contentType == "series" && episodeList != null && episodeList.isNotEmpty()) {
                        val episodeListArray = ArrayList<HashMap<String, Any>>()
                        for (episodeMap in episodeList) {
                            val epData = episodeMap as Map<String, Any>
                            val ep = HashMap<String, Any>()
                            ep["id"] = epData["id"] ?: ""
                            ep["name"] = epData["name"] ?: ""
                            ep["season"] = epData["season"] ?: 0
                            ep["episode"] = epData["episode"] ?: 0
                            ep["streamUrl"] = epData["streamUrl"] ?: ""
                            ep["startPosition"] = epData["startPosition"] ?: 0
                            epData["title"]?.let { ep["title"] = it }
                            epData["thumb"]?.let { ep["thumb"] = it }
                            epData["plot"]?.let { ep["plot"] = it }
                            episodeListArray.add(ep)
                        }
                        putExtra("episode_list", episodeListArray)
                    }

                    val autoplayNextEpisode = call.a<Boolean>("autoplayNextEpisode")
                    putExtra("autoplay_next_episode", autoplayNextEpisode ?: false)

                    if (epgBaseUrl != null && epgBaseUrl.isNotEmpty()) {
                        putExtra("epg_base_url", epgBaseUrl)
                        Log.d("MainActivity", "📺 EPG base URL configurada")
                    }
                    putExtra("no_epg_text", noEpgText ?: "")
                    // The EPG labels default to "Now" and "Next", while the languages above
                    // default to "es".
                    putExtra("epg_now_label", epgNowLabel ?: "Now")
                    putExtra("epg_next_label", epgNextLabel ?: "Next")

                    // Colors may arrive as any Number and are narrowed with toInt, so a Long ARGB
                    // value keeps its 32-bit pattern. For example, 0xFF000000 arrives as
                    // 4278190080 and becomes -16777216.
                    val subtitleTextColor = call.a<Any>("subtitleTextColor")
                    val subtitleBackgroundColor = call.a<Any>("subtitleBackgroundColor")
                    val subtitleOutlineColor = call.a<Any>("subtitleOutlineColor")
                    val subtitleFontSize = call.a<Double>("subtitleFontSize")
                    val subtitleOutlineWidth = call.a<Double>("subtitleOutlineWidth")
                    subtitleTextColor?.let { putExtra("subtitleTextColor", (it as Number).toInt()) }
                    subtitleBackgroundColor?.let { putExtra("subtitleBackgroundColor", (it as Number).toInt()) }
                    subtitleOutlineColor?.let { putExtra("subtitleOutlineColor", (it as Number).toInt()) }
                    if (subtitleFontSize != null) putExtra("subtitleFontSize", subtitleFontSize)
                    if (subtitleFontSize != null) putExtra("subtitleFontSize", subtitleFontSize)
                    if (subtitleOutlineWidth != null) putExtra("subtitleOutlineWidth", subtitleOutlineWidth)

                    // Each label is copied as a String into a Bundle under ui_labels.
                    val labels = call.a<Map<String, String>>("labels")
                    if (labels != null) {
                        val bundle = Bundle()
                        for ((key, value) in labels) bundle.putString(key, value)
                        putExtra("ui_labels", bundle)
                    }
                }

                // The result is not answered here. It is stored on the activity to be answered
                // when PlayerActivity returns for requestCode.
                activity.pendingResult = result as B5.k_2
                activity.startActivityForResult(intent, activity.requestCode)

            } else {
                (result as B5.k_2).error("INVALID_ARGUMENT", "Video URL is required", null)
            }
            // This return keeps a handled launch from falling through to notImplemented.
            return
        }
        if (call.a == "getMemoryInfo") {
            val am = activity.getSystemService(ActivityManager::class.java)
            // Without an ActivityManager the call succeeds with null rather than an error.
            if (am == null) {
                (result as B5.k_2).success(null)
                return
            }
            val memInfo = ActivityManager.MemoryInfo()
            am.getMemoryInfo(memInfo)
            // Byte counts become MiB by integer division, so 3221225472 bytes gives 3072.
            // largeMemoryClass is already in MB.
            val data = mapOf(
                "totalMemMb"          to (memInfo.totalMem / (1024 * 1024)).toInt(),
                "availMemMb"          to (memInfo.availMem / (1024 * 1024)).toInt(),
                "isLowRamDevice"      to am.isLowRamDevice,
                "largeMemoryClassMb"  to am.largeMemoryClass,
            )
            (result as B5.k_2).success(data)
            return
        }
        (result as B5.k_2).notImplemented()
    }

    override fun b(configuration: L1.b_2.b_3): L1.b_2 {
        val context = target as Context
        val callback = configuration.c
        val name = configuration.b
        // A null or empty name is rejected before M1.d_2 is built.
        if (name.isNullOrEmpty()) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        return M1.d_2(
            context, name, callback, true, true
        )
    }

    fun onBillingResult(billingResult: com.android.billingclient.api.a_2) {
        a0_2.a(b0_2.a(billingResult), target as I5.i_2)
    }

    override fun e(message: Any?, reply: B5.a_2) {
        when (kind) {
            1 -> {
                val billingApi = target as I5.t_2
                val args = message as List<Any?>
                val handle = args[0] as Long
                val billingChoiceMode = args[1] as w_2
                val pendingPurchasesParams = args[2] as F_2
                val callback = I5.h_2(reply, 1)
                // El cliente de facturación se crea una sola vez
                if (billingApi.o == null) {
                    val context = billingApi.r
                    val listener = billingApi.s
                    val builder = r2.a_2.a_3(context)
                    builder.a = r2.e_2(pendingPurchasesParams.a)
                    // Ordinal 0 adds nothing to the builder. An unknown ordinal is only logged and
                    // leaves the builder as for ordinal 0.
                    when (billingChoiceMode.ordinal) {
                        0 -> {}
                        1 -> builder.e = true
                        2 -> builder.d = H5.g_2(1, listener)
                        else -> Log.e(
                            "BillingClientFactoryImpl",
                            "Unknown BillingChoiceMode $billingChoiceMode, Defaulting to PLAY_BILLING_ONLY"
                        )
                    }
                    builder.c = Y_2(listener)
                    if (context == null) {
                        throw IllegalArgumentException("Please provide a valid Context.")
                    }
                    val billingClient: r2.b_2
                    if (builder.c == null) {
                        if (builder.d != null) {
                            throw IllegalArgumentException("Please provide a valid listener for Google Play Billing purchases updates when enabling User Choice Billing.")
                        }
                        if (!builder.e) {
                            throw IllegalArgumentException("Please provide a valid listener for purchases updates.")
                        }
                        billingClient = if (builder.a()) A_2(context, builder) else r2.b_2(context, builder)
                    } else {
                        // When a purchases listener is set, pending-purchases params are required.
                        if (builder.a == null) {
                            throw IllegalArgumentException("Pending purchases for one-time products must be supported.")
                        }
                        billingClient = if (builder.c != null) {
                            if (builder.d == null) {
                                val pendingParams = builder.a
                                val purchasesListener = builder.c
                                if (builder.a()) A_2(pendingParams, context, purchasesListener, builder)
                                else r2.b_2(pendingParams, context, purchasesListener, builder)
                            } else {
                                val pendingParams = builder.a
                                val purchasesListener = builder.c
                                val choiceListener = builder.d
                                if (builder.a()) A_2(pendingParams, context, purchasesListener, choiceListener, builder)
                                else r2.b_2(pendingParams, context, purchasesListener, choiceListener, builder)
                            }
                        } else {
                            val pendingParams = builder.a
                            if (builder.a()) A_2(pendingParams, context, builder) else r2.b_2(pendingParams, context, builder)
                        }
                    }
                    // The client is cached on billingApi.o. Later calls reuse it and ignore any
                    // new choice mode or pending-purchases params.
                    billingApi.o = billingClient
                }
                // A RuntimeException from g is reported through the callback with code "error",
                // its message and its stack trace. Other throwables propagate.
                try {
                    billingApi.o.g(I5.s_2(billingApi, callback, handle))
                } catch (e: RuntimeException) {
                    r4.b_2.e(callback, I5.b_2("error", e.message, Log.getStackTraceString(e)))
                }
            }
            3 -> {
                val pathProvider = target as J5.c_2
                var wrapped: ArrayList<Any?> = ArrayList()
                try {
                    val context = pathProvider.o
                    val dir = context.getDir("flutter", 0)
                    // If getDir returns null, the path falls back to dataDir/app_flutter. Any
                    // throwable is turned into an error list instead of a path.
                    wrapped.add(0, (dir ?: File(context.dataDir.path, "app_flutter")).path)
                } catch (e: Throwable) {
                    wrapped = J5.a_2.a(e)
                }
                reply.j(wrapped)
            }
            4 -> {
                val prefs = target as K5.a_2
                var wrapped: ArrayList<Any?> = ArrayList()
                val args = message as ArrayList<Any?>
                val key = args[0] as String?
                val value = args[1] as Double?
                try {
                    // A null value throws here and is returned as an error list. The stored string
                    // is a fixed prefix followed by Double.toString, so 1.5 is stored as the
                    // prefix plus "1.5".
                    val valueString = value!!.toString()
                    wrapped.add(
                        0,
                        prefs.o.edit().putString(key, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu" + valueString).commit()
                    )
                } catch (e: Throwable) {
                    wrapped = K5.b_2.a(e)
                }
                reply.j(wrapped)
            }
            5 -> {
                val browserApi = target as L5.b_2
                var wrapped: ArrayList<Any?> = ArrayList()
                try {
                    // The reply is true exactly when r.i_2.a returns non-null.
                    wrapped.add(0, r.i_2.a(browserApi.a, Collections.EMPTY_LIST, false) != null)
                } catch (e: Throwable) {
                    wrapped = L5.a_2.a(e)
                }
                reply.j(wrapped)
            }
            else -> {
                val videoPlayerApi = target as K_2
                val args = message as List<Any?>
                val options = args[0] as M5.e_2
                // A success is a one-element list. M5.h_2 is reported as three nulls. Any other
                // throwable becomes [simple class name, toString, cause plus stack trace].
                val wrapped: List<Any?> = try {
                    listOf(videoPlayerApi.b(options))
                } catch (e: Throwable) {
                    if (e is M5.h_2) {
                        listOf(null, null, null)
                    } else {
                        listOf(
                            e.javaClass.simpleName,
                            e.toString(),
                            "Cause: " + e.cause + ", Stacktrace: " + Log.getStackTraceString(e)
                        )
                    }
                }
                reply.j(wrapped)
            }
        }
    }

    override fun f(task: U3.i_2) {
        O_2.b(target as Intent?)

    }

    override fun h(argument: Any?): z_2 {
        val subscriber = argument as M_2
        // c() is called only after a has produced the task, and that task is returned.
        val task = subscriber.a(I_2("S", target as String?))
        subscriber.c()
        return task

    }

    override fun i(task: U3.i_2): Any? {
        val retrier = target as N4.r_2
        var result: Any? = task
        if (!task.k()) {
            val error = task.f()
            // The retry runs only when a failed task's message contains "FID_ALREADY_USED:". It
            // calls c.d() and then c(), and otherwise the original task is returned.
            if (error != null && !TextUtils.isEmpty(error.message) && error.message!!.contains("FID_ALREADY_USED:")) {
                Log.w("FirebaseMessaging", "FID_ALREADY_USED Detected. Retrying with FID cache clearing!")
                retrier.c.d()
                result = retrier.c()
            }
        }
        return result


    }

    override fun a(listener: Any?) {
        (listener as p0.b_2).e(target as DecoderCounters)
    }
}
