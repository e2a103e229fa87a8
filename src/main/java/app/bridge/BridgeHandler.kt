/*
 * Adapts one object to several callback interfaces: Player listener events, critical sections,
 * task completion, Flutter basic-message and method-call handlers, plus an HTTP sender and an IME
 * content commit. Within each callback, kind picks the branch, and target is cast to the type that
 * branch expects, so a handler built with a mismatched target fails with a ClassCastException when
 * the callback runs. onMethodCall, sendRequest and commitContent never read kind; they cast target
 * directly to MainActivity, CctTransportBackend and AppCompatEditText respectively. Message and
 * method replies are sent synchronously from the callback, except for the cast_play method call,
 * which replies through the runnable it hands the result to.
 */
package app.bridge

import android.content.ClipData
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.KeyEvent

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.ListenerSet

import app.bridge.KeyEventRunnable

import com.google.android.datatransport.cct.CctTransportBackend
import com.google.android.datatransport.cct.internal.LogResponse
import com.google.android.datatransport.runtime.logging.Logging
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.firebase.encoders.EncodingException
import com.google.firebase.encoders.json.JsonDataEncoderBuilder
import com.google.firebase.encoders.json.JsonValueObjectEncoderContext
import com.google.firebase.messaging.WithinAppServiceConnection

import app.channels.BackgroundTaskRunnable
import app.channels.CastLaunchRunnable
import app.channels.MainActivityStopRunnable
import app.channels.PlayerActionRunnable
import app.channels.PlayerUiRunnable
import app.channels.SetAppFlagRunnable

import app.dispatch.DispatchRunnable

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import com.velvino.app.MainActivity
import com.velvino.app.PlayerActivity

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.pathprovider.PathProviderPlugin
import io.flutter.plugins.sharedpreferences.LegacySharedPreferencesPlugin
import io.flutter.plugins.urllauncher.UrlLauncher
import io.flutter.plugins.videoplayer.Messages
import io.flutter.plugins.videoplayer.VideoPlayerPlugin

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Shared callback implementation; [kind] selects the behaviour that runs and
 * [target] is the object that behaviour works on.
 */
class BridgeHandler(
    val kind: Int,
    val target: Any,
) : OnCompleteListener<Any?>,
    BasicMessageChannel.MessageHandler<Any?>,
    MethodChannel.MethodCallHandler,
    SynchronizationGuard.CriticalSection<Any?>,
    ListenerSet.Event<Player.Listener> {

    /**
     * Only kind 12 forwards anything, and for it target must be a MediaMetadata; any other kind
     * leaves the listener untouched.
     */
    override fun invoke(listener: Player.Listener) {
        val playerListener = listener as Player.Listener
        when (kind) {
            12 -> playerListener.onMediaMetadataChanged(target as MediaMetadata)
        }
    }

    /**
     * Kind 10 returns cleanUp(); every other kind drains the entries from loadActiveContexts() and returns null.
     */
    override fun execute(): Any? {
        return when (kind) {
            10 -> (target as EventStore).cleanUp()
            else -> {
                val initializer = target as WorkInitializer
                // Every active context in the store goes back to the scheduler with 1 as the
                // second argument; an empty store schedules nothing, and the branch still returns
                // null.
                val pending = initializer.store.loadActiveContexts()
                for (entry in pending) initializer.scheduler.schedule(entry, 1)
                null
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onComplete(task: Task<Any?>) {
        // Kind 0 expects target to be a function taking a Result; any other kind only completes
        // the bind request's completion source with null, which trySetResult tolerates even if
        // that source is already complete.
        when (kind) {
            0 -> {
                val successful = task.isSuccessful
                val callback = target as (Result<Any?>) -> Unit
                if (successful) {
                    // The result is read only on the success path; a failed task goes to the other
                    // branch instead.
                    val result = task.result
                    callback(Result.success(result))
                } else {
                    // A task that is unsuccessful but carries no exception still reports a
                    // failure, using a generic Exception with the text "Unknown error".
                    callback(Result.failure(task.exception ?: Exception("Unknown error")))
                }
            }
            else -> (target as WithinAppServiceConnection.BindRequest).taskCompletionSource.trySetResult(null)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any?>) {
        // Each branch replies with a list. Success puts the value at index 0, and an error thrown
        // inside the try replaces the whole list with the matching plugin's wrapError output.
        when (kind) {
            2 -> {
                val pathProvider = target as PathProviderPlugin
                var replyMap = ArrayList<Any?>()
                try {
                    // Replies with a single-element list holding the application cache directory
                    // path.
                    replyMap.add(0, pathProvider.context.cacheDir.path)
                } catch (t: Throwable) {
                    replyMap = io.flutter.plugins.pathprovider.Messages.wrapError(t)
                }
                reply.reply(replyMap)
            }
            4 -> {
                val prefsPlugin = target as LegacySharedPreferencesPlugin
                var replyMap = ArrayList<Any?>()
                // The message must be a list with the key at index 0 and the value at index 1.
                // These reads sit outside the try, so a short or mistyped list throws from
                // onMessage instead of producing a wrapped error reply.
                val args = message as ArrayList<Any?>
                val key = args[0] as String?
                val value = args[1] as String?
                try {
                    // commit writes synchronously, and its boolean becomes the reply value, so
                    // false means the write did not persist.
                    replyMap.add(0, prefsPlugin.preferences.edit().putString(key, value).commit())
                } catch (t: Throwable) {
                    replyMap = io.flutter.plugins.sharedpreferences.Messages.wrapError(t)
                }
                reply.reply(replyMap)
            }
            5 -> {
                val urlLauncher = target as UrlLauncher
                var replyMap = ArrayList<Any?>()
                try {
                    // Sends a broadcast whose action is the literal "close action" from the
                    // launcher's application context, then replies with a single null.
                    val broadcastIntent = Intent("close action")
                    urlLauncher.applicationContext.sendBroadcast(broadcastIntent)
                    replyMap.add(0, null)
                } catch (t: Throwable) {
                    replyMap = io.flutter.plugins.urllauncher.Messages.wrapError(t)
                }
                reply.reply(replyMap)
            }
            else -> {
                val videoPlayerPlugin = target as VideoPlayerPlugin
                val args = message as List<Any?>
                // Accepts any Number for the player id; for example, an Integer 3 becomes 3L
                // before dispose.
                val playerId = (args[0] as Number).toLong()
                // Success replies with a single null. Messages.FlutterError maps to [code, message, details]. Any other error
                // maps to its class name, its text, and its cause plus stack trace.
                val replyMap: List<Any?> = try {
                    videoPlayerPlugin.dispose(playerId)
                    listOf(null)
                } catch (t: Throwable) {
                    when (t) {
                        is Messages.FlutterError -> listOf(t.code, t.message, t.details)
                        else -> listOf(
                            t.javaClass.simpleName,
                            t.toString(),
                            ("Cause: " + t.cause + ", Stacktrace: " + Log.getStackTraceString(t)),
                        )
                    }
                }
                reply.reply(replyMap)
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val cached = MainActivity.cachedFlutterEngine
        // A non-null active player decides each player_* command. The command then goes to that
        // player through a runnable, and otherwise a fallback runnable runs on the main activity.
        val playerActivity = PlayerActivity.activeInstance
        val mainActivity = target as MainActivity
        // Ignores kind; target must be a MainActivity, and unknown method names answer
        // notImplemented.
        when (call.method) {
            "player_toggle" -> {
                if (playerActivity != null) {
                    mainActivity.runOnUiThread(PlayerActionRunnable(0, playerActivity))
                } else {
                    mainActivity.runOnUiThread(SetAppFlagRunnable())
                }
                // Success is replied immediately after posting, before the posted runnable has run
                // on the UI thread.
                result.success(null)
            }
            "player_pause" -> {
                if (playerActivity != null) {
                    mainActivity.runOnUiThread(PlayerUiRunnable(0, playerActivity))
                } else {
                    mainActivity.runOnUiThread(MainActivityStopRunnable())
                }
                result.success(null)
            }
            "player_play" -> {
                if (playerActivity != null) {
                    mainActivity.runOnUiThread(DispatchRunnable(4, playerActivity))
                } else {
                    mainActivity.runOnUiThread(BackgroundTaskRunnable(0))
                }
                result.success(null)
            }
            "cast_play" -> {
                val videoUrl = call.argument<String>("url")
                // A missing or empty url ends with INVALID_ARGUMENT, and no intent is built.
                if (videoUrl.isNullOrEmpty()) {
                    result.error("INVALID_ARGUMENT", "url required", null)
                } else {
                    val videoTitle = call.argument<String>("title") ?: ""
                    // Position may arrive as any Number; for example, an Int 90000 becomes 90000L,
                    // and a missing position starts at 0.
                    val startPositionMs = call.argument<Number>("position")
                        ?.toLong()
                        ?: 0L
                    val contentType = call.argument<String>("contentType") ?: ""
                    val streamId = call.argument<String>("streamId") ?: ""
                    val isLiveTv = call.argument<Boolean>("isLiveTV") ?: false
                    val channelLogo = call.argument<String>("channelLogo")
                    val nextEpisodeUrl = call.argument<String>("nextEpisodeUrl")
                    val nextEpisodeTitle = call.argument<String>("nextEpisodeTitle")
                    val nextEpisodeStreamId = call.argument<String>("nextEpisodeStreamId")

                    val intent = Intent(mainActivity, PlayerActivity::class.java).apply {
                        putExtra("video_url", videoUrl)
                        putExtra("video_title", videoTitle)
                        putExtra("start_position", startPositionMs)
                        putExtra("stream_id", streamId)
                        putExtra("content_type", contentType)
                        putExtra("is_live_tv", isLiveTv)
                        // channel_logo is added only when present. The next-episode extras are
                        // added only for a non-empty URL, with a missing title or stream id sent
                        // as an empty string.
                        if (channelLogo != null) putExtra("channel_logo", channelLogo)
                        if (!nextEpisodeUrl.isNullOrEmpty()) {
                            putExtra("next_episode_url", nextEpisodeUrl)
                            putExtra("next_episode_title", nextEpisodeTitle ?: "")
                            putExtra("next_episode_stream_id", nextEpisodeStreamId ?: "")
                        }
                    }

                    val url = videoUrl
                    val capturedResult = result
                    val activity = mainActivity
                    // This branch sends no reply itself; result travels with the intent to
                    // CastLaunchRunnable on the UI thread.
                    mainActivity.runOnUiThread(CastLaunchRunnable(intent, url, activity, capturedResult, 0))
                }
            }
            "inject_key" -> {
                val keyName = call.argument<String>("key")
                // Matching is case-sensitive. CENTER, OK and ENTER all yield DPAD_CENTER, while
                // any other name, including a missing key, yields null.
                val keyCode = when (keyName) {
                    "CENTER" -> KeyEvent.KEYCODE_DPAD_CENTER
                    "BACK" -> KeyEvent.KEYCODE_BACK
                    "MENU" -> KeyEvent.KEYCODE_MENU
                    "HOME" -> KeyEvent.KEYCODE_HOME
                    "UP" -> KeyEvent.KEYCODE_DPAD_UP
                    "DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
                    "LEFT" -> KeyEvent.KEYCODE_DPAD_LEFT
                    "RIGHT" -> KeyEvent.KEYCODE_DPAD_RIGHT
                    "OK" -> KeyEvent.KEYCODE_DPAD_CENTER
                    "ENTER" -> KeyEvent.KEYCODE_DPAD_CENTER
                    else -> null
                }
                when {
                    // A missing key argument produces the message "Unknown key: null".
                    keyCode == null -> result.error("UNKNOWN_KEY", "Unknown key: $keyName", null)
                    else -> {
                        // The event is posted to the UI thread with 8 as the runnable's second
                        // argument, and success is replied without waiting for it to run.
                        mainActivity.runOnUiThread(KeyEventRunnable(mainActivity, 8, keyCode))
                        result.success(null)
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    @Throws(IOException::class)
    fun sendRequest(request: CctTransportBackend.HttpRequest): CctTransportBackend.HttpResponse {
        // Ignores kind; target must be the CctTransportBackend whose read timeout and data encoder
        // are used.
        val backend = target as CctTransportBackend
        val requestTag = Logging.getTag("CctTransportBackend")
        val requestUrl = request.url
        // Level 4 is Log.INFO, so the URL is logged only when info logging is enabled for the tag.
        if (Log.isLoggable(requestTag, 4)) {
            Log.i(requestTag, String.format("Making request to: %s", requestUrl))
        }
        val connection = requestUrl.openConnection() as HttpURLConnection
        connection.setConnectTimeout(30_000)
        connection.setReadTimeout(backend.readTimeout)
        connection.setDoOutput(true)
        // Redirects are not followed here; 301, 302 and 307 come back to the caller with the
        // Location URL instead.
        connection.setInstanceFollowRedirects(false)
        connection.setRequestMethod("POST")
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        if (apiKey != null) connection.setRequestProperty("X-Goog-Api-Key", apiKey)

        try {
            // The body is written as gzip-compressed JSON to match the Content-Encoding header.
            // The JSON context is built from the backend encoder's JsonDataEncoderBuilder
            // configuration, including its null-value handling.
            connection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { gzip ->
                    val encoder = backend.dataEncoder
                    val body = request.requestBody
                    val writer = BufferedWriter(OutputStreamWriter(gzip))
                    val configuration = encoder.builder as JsonDataEncoderBuilder
                    val newEncoder = JsonValueObjectEncoderContext(
                        writer,
                        configuration.objectEncoders,
                        configuration.valueEncoders,
                        configuration.fallbackEncoder,
                        configuration.ignoreNullValues,
                    )
                    newEncoder.add(body, false)
                    // The writer itself is never closed, so the flush must run before the gzip
                    // stream closes; otherwise buffered characters would never reach the
                    // compressed output.
                    newEncoder.maybeUnNest()
                    newEncoder.jsonWriter.flush()
                }
            }
        } catch (e: ConnectException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return CctTransportBackend.HttpResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            Logging.e("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return CctTransportBackend.HttpResponse(500, null, 0L)
        } catch (e: EncodingException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return CctTransportBackend.HttpResponse(400, null, 0L)
        } catch (e: IOException) {
            Logging.e("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return CctTransportBackend.HttpResponse(400, null, 0L)
        }

        // The response code is read outside the try, so a failure here propagates as the declared
        // IOException rather than as a synthetic status.
        val httpResponseCode = connection.getResponseCode()
        val statusTag = Logging.getTag("CctTransportBackend")
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", httpResponseCode))
        }
        Logging.d("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        Logging.d("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // For example, 302 yields (302, Location URL, 0), while 200 yields the status with the
        // parsed nextRequestWaitMillis. Any other code, such as 404, yields that code with no URL
        // and 0.
        return when (httpResponseCode) {
            302, 301, 307 -> {
                val location = connection.getHeaderField("Location")
                CctTransportBackend.HttpResponse(httpResponseCode, URL(location), 0L)
            }
            200 -> connection.getInputStream().use { responseStream ->
                val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(responseStream)
                } else {
                    responseStream
                }
                stream.use {
                    val parsed = LogResponse.fromJson(BufferedReader(InputStreamReader(it))).nextRequestWaitMillis
                    CctTransportBackend.HttpResponse(httpResponseCode, null, parsed)
                }
            }
            else -> CctTransportBackend.HttpResponse(httpResponseCode, null, 0L)
        }
    }

    /**
     * Ignores kind; target must be an AppCompatEditText. When bit 1 of flags is set on API 25 or
     * later, read permission is requested first, and a failure returns false without delivering
     * content.
     */
    fun commitContent(inputContentInfo: InputContentInfoCompat, flags: Int, opts: Bundle?): Boolean {
        var options = opts
        if (Build.VERSION.SDK_INT >= 25 && flags and 1 != 0) {
            try {
                inputContentInfo.requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val linkUri = inputContentInfo.unwrap() as Parcelable
            // The options are copied into a new Bundle, so the caller's bundle is not changed when
            // the content-info extra is added.
            options = if (options == null) Bundle() else Bundle(options)
            options.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", linkUri)
        }
        val contentUriCompat = inputContentInfo
        val description = contentUriCompat.getDescription()
        // The clip pairs the content's description with a single item holding its content URI.
        val clip = ClipData(description, ClipData.Item(contentUriCompat.getContentUri()))
        // The builder gets the clip and source value 2.
        val builder = ContentInfoCompat.Builder(clip, 2)
        builder.setLinkUri(contentUriCompat.getLinkUri())
        // The extras carry the caller's options, or the copy that holds the unwrapped content info
        // when permission was requested.
        builder.setExtras(options)
        // true only when performReceiveContent returns null.
        return ViewCompat.performReceiveContent(target as AppCompatEditText, builder.build()) == null
    }
}
