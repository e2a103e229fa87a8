/*
 * Implements one callback class that stands in for several plugin listeners and handlers, picking
 * behavior from the object cast out of target and, for channel messages, from kind. Media3
 * listener events forward cues or player events to a Player.Listener, and the LiveData observer
 * relays a RemoteMessage to the Firebase messaging channel. The billing callbacks turn Play
 * Billing results into replies for the in-app purchase plugin. onMessage answers three message
 * channels by kind, and onMethodCall serves build info, installer source and local notifications
 * for MainActivity. Each branch assumes target was built with the matching type, so a mismatch
 * surfaces as a ClassCastException.
 */
package app.plugins

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.Observer
import androidx.media3.common.FlagSet
import androidx.media3.common.Player
import androidx.media3.common.text.Cue
import androidx.media3.common.util.ListenerSet
import buildinfo.BuildInfo
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.UserChoiceDetails
import com.google.firebase.messaging.RemoteMessage
import com.velvino.app.MainActivity
import dev.fluttercommunity.plus.wakelock.ToggleMessage
import dev.fluttercommunity.plus.wakelock.WakelockPlusApi
import dev.fluttercommunity.plus.wakelock.wrapError
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingUtils
import io.flutter.plugins.inapppurchase.Messages.InAppPurchaseCallbackApi
import io.flutter.plugins.inapppurchase.Messages.PlatformBillingConfigResponse
import io.flutter.plugins.inapppurchase.Messages.PlatformProductType
import io.flutter.plugins.inapppurchase.Messages.PlatformUserChoiceDetails
import io.flutter.plugins.inapppurchase.Messages.PlatformUserChoiceProduct
import io.flutter.plugins.inapppurchase.Messages.VoidResult
import io.flutter.plugins.inapppurchase.Translator
import io.flutter.plugins.urllauncher.UrlLauncher
import io.flutter.plugins.videoplayer.Messages
import io.flutter.plugins.videoplayer.VideoPlayerPlugin
import notify.NotificationBuilders
import org.json.JSONObject
import text.ErrorFormatter

/**
 * Shared callback object: [kind] selects which branch runs and [target] holds the bound object.
 */
class NativeServiceHandler(val kind: Int, val target: Any?) :
    Observer<Any?>,
    BasicMessageChannel.MessageHandler<Any?>,
    MethodChannel.MethodCallHandler,
    ListenerSet.IterationFinishedEvent<Any>,
    ListenerSet.Event<Any> {

    /**
     * The target must be the list of cues; the event object is cast without a check.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    override fun invoke(listener: Any) {
        (listener as Player.Listener).onCues(target as List<Cue>)
    }

    /** The target must be the player whose events are reported. */
    override fun invoke(listener: Any, flags: FlagSet) {
        // The listener cast is unchecked as well, so each listener this event is dispatched to
        // must be a Player.Listener; Player.Events wraps the flags so onEvents can test which
        // events happened together in this batch.
        val playerListener = listener as Player.Listener
        playerListener.onEvents(target as Player, Player.Events(flags))
    }

    /**
     * Completes a pending plugin Result with the billing config: target must be that Result, the
     * BillingResult is converted by Translator.fromBillingResult, and the second field is always
     * an empty string.
     */
    @Suppress("UNCHECKED_CAST")
    fun onBillingStatus(result: BillingResult) {
        (target as io.flutter.plugins.inapppurchase.Messages.Result<PlatformBillingConfigResponse>).success(PlatformBillingConfigResponse(Translator.fromBillingResult(result), ""))
    }

    override fun onChanged(value: Any?) {
        // value must be a non-null RemoteMessage or the cast throws; the message is sent to Dart
        // as a map under "Messaging#onMessage", and the null callback means no answer from Dart is
        // awaited.
        val message = value as RemoteMessage
        val plugin = target as FlutterFirebaseMessagingPlugin
        val map = FlutterFirebaseMessagingUtils.remoteMessageToMap(message)
        plugin.channel.invokeMethod("Messaging#onMessage", map, null)
    }

    override fun onMessage(message: Any?, callback: BasicMessageChannel.Reply<Any?>) {
        // Kind 4 launches a URL, kind 5 releases all video players and any other kind toggles the
        // wakelock; each replies with a one-element list holding the result or null on success,
        // and an error list on failure.
        when (kind) {
            4 -> {
                val opener = target as UrlLauncher
                var replyList: ArrayList<Any?> = ArrayList()
                // Arguments are positional: index 0 is the URL and index 1 an optional header map,
                // which may be null.
                val args = message as ArrayList<*>
                val url = args[0] as String
                val headers = args[1] as Map<*, *>?
                try {
                    // A missing activity is thrown so the catch below turns it into the wrapped
                    // error reply.
                    if (opener.activity == null) {
                        throw io.flutter.plugins.urllauncher.Messages.FlutterError("NO_ACTIVITY", "Launching a URL requires a foreground activity.", null)
                    }
                    // The headers travel as a Bundle under the browser headers extra, built from
                    // the header map by UrlLauncher.extractBundle.
                    val intent = Intent("android.intent.action.VIEW").setData(Uri.parse(url))
                        .putExtra("com.android.browser.headers", UrlLauncher.extractBundle(headers as Map<String, String>?))
                    // An ActivityNotFoundException means no app can open the URL; it becomes false
                    // rather than an error, so Dart receives [false], while any other throwable
                    // goes to the outer catch and the wrapped error list.
                    val opened = try {
                        opener.activity!!.startActivity(intent)
                        true
                    } catch (e: ActivityNotFoundException) {
                        false
                    }
                    replyList.add(0, opened)
                } catch (e: Throwable) {
                    replyList = io.flutter.plugins.urllauncher.Messages.wrapError(e)
                }
                callback.reply(replyList)
            }
            5 -> {
                val bridge = target as VideoPlayerPlugin
                // Players are released by index through size() and valueAt(), then the collection
                // is cleared so no released player stays reachable; if a release throws part way,
                // the later players are neither released nor cleared and the error list is
                // replied.
                var i = 0
                val result: List<Any?> = try {
                    while (i < bridge.videoPlayers.size()) {
                        bridge.videoPlayers.valueAt(i).release()
                        i++
                    }
                    bridge.videoPlayers.clear()
                    listOf(null)
                } catch (e: Throwable) {
                    // Error replies are three-element lists: code, message and details for a
                    // FlutterError, otherwise the class simple name, toString and an
                    // ErrorFormatter text holding the cause and the stack trace.
                    if (e is Messages.FlutterError) {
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
            else -> {
                val api = target as WakelockPlusApi
                // The first list element must already be a decoded ToggleMessage; any other shape
                // throws before the try.
                val toggleMessage = (message as List<*>)[0] as ToggleMessage
                val result: List<Any?> = try {
                    api.toggle(toggleMessage)
                    listOf(null)
                } catch (e: Throwable) {
                    // Toggle failures use wrapError, the same three-field plugin error shape.
                    wrapError(e)
                }
                callback.reply(result)
            }
        }
    }

    fun onAlternativeBillingChoice(details: UserChoiceDetails) {
        // Converts an alternative-billing user choice from its parsed JSON into platform details
        // and sends them to Dart through the callback API held as target.
        val json: JSONObject = details.mParsedJson
        val rawId = json.optString("originalExternalTransactionId")
        // optString returns an empty string for a missing key, so a missing or empty
        // originalExternalTransactionId becomes null, while the token is passed on as is and may
        // be empty.
        val originalId = if (rawId.isEmpty()) null else rawId
        val token = json.optString("externalTransactionToken")
        val productList = details.products.map { product ->
            val id = product.id
            val type = product.type
            // Only "subs" maps to SUBS; every other type stays INAPP, for example "inapp" gives
            // INAPP, "subs" gives SUBS and an unknown "other" gives INAPP.
            var productType = PlatformProductType.INAPP
            if (type != "inapp" && type == "subs") {
                productType = PlatformProductType.SUBS
            }
            PlatformUserChoiceProduct(id, product.offerToken, productType)
        }
        val choice = PlatformUserChoiceDetails(originalId, token, productList)
        val api = target as InAppPurchaseCallbackApi
        // The answer from Dart is not used; a failed send is only logged.
        api.userSelectedalternativeBilling(choice, object : VoidResult {
            override fun success() {}

            override fun error(error: Throwable) {
                Log.e("IN_APP_PURCHASE", "userSelectedalternativeBilling handler error: $error")
            }
        })
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A null method or an unknown name falls through to notImplemented; each handled branch
        // returns right after replying, so every call gets exactly one reply.
        val engine = MainActivity.cachedFlutterEngine
        val method = call.method
        if (method != null) {
            val activity = target as MainActivity
            when (method) {
                "getBuildInfo" -> {
                    try {
                        val applicationContext: Context = activity.applicationContext
                        // The collected build details are sent as they are; any Exception is
                        // reported with error code "E1" and the exception message.
                        val buildDetails = BuildInfo.collect(applicationContext)
                        (result as MethodChannel.Result).success(buildDetails)
                        return
                    } catch (e: Exception) {
                        val message = e.message
                        (result as MethodChannel.Result).error("E1", message, null)
                        return
                    }
                }
                "getSourceInfo" -> {
                    try {
                        val applicationContext: Context = activity.applicationContext
                        val packageManager: PackageManager = applicationContext.packageManager
                        // API 30 and later read the installer from getInstallSourceInfo, earlier
                        // versions from getInstallerPackageName; an Exception, such as a
                        // NameNotFoundException for the package, is reported as "E2".
                        val source = if (Build.VERSION.SDK_INT >= 30) {
                            packageManager.getInstallSourceInfo(applicationContext.packageName)
                                .installingPackageName
                        } else {
                            packageManager.getInstallerPackageName(applicationContext.packageName)
                        }
                        (result as MethodChannel.Result).success(source)
                        return
                    } catch (e: Exception) {
                        val message = e.message
                        (result as MethodChannel.Result).error("E2", message, null)
                        return
                    }
                }
                "showPush" -> {
                    // Missing arguments become empty strings, and a notification is posted only if
                    // title or body has non-whitespace text; for example title "  " with body ""
                    // posts nothing but still replies success(null).
                    val title = call.argument("title") as String? ?: ""
                    val body = call.argument("body") as String? ?: ""
                    if (!title.isBlank() || !body.isBlank()) {
                        // The notification channel is ensured before anything is built or posted;
                        // a missing NotificationManager skips posting but still replies success.
                        activity.ensureNotificationChannel()
                        val manager = activity.getSystemService(NotificationManager::class.java)
                        if (manager != null) {
                            // Tapping the notification opens MainActivity; request code 0 is used
                            // for every notification.
                            val pendingIntent = PendingIntent.getActivity(
                                activity, 0,
                                Intent(activity, MainActivity::class.java).addFlags(536870912), 201326592
                            )
                            // Before API 26 a plain Notification.Builder is used; BigTextStyle
                            // shows the whole body when expanded, and auto-cancel removes the
                            // notification once tapped.
                            val notification = (if (Build.VERSION.SDK_INT >= 26) NotificationBuilders.channelBuilder(activity)
                            else Notification.Builder(activity)).setSmallIcon(2131231169).setColor(-1900717)
                                .setContentTitle(title).setContentText(body)
                                .setStyle(Notification.BigTextStyle().bigText(body))
                                .setContentIntent(pendingIntent).setAutoCancel(true).build()
                            try {
                                // Masking elapsedRealtime to 31 bits gives a non-negative int id,
                                // for example 0x180000001 ms becomes 1, so posts in different
                                // milliseconds get different ids and stack rather than replace
                                // each other; a SecurityException from notify is dropped and the
                                // call still replies success.
                                manager.notify(
                                    (SystemClock.elapsedRealtime() and 0x7fffffffL).toInt(),
                                    notification
                                )
                            } catch (e: SecurityException) {
                            }
                        }
                    }
                    (result as MethodChannel.Result).success(null)
                    return
                }
                "ensurePushChannel" -> {
                    // Lets Dart create the notification channel ahead of any push without posting
                    // anything.
                    activity.ensureNotificationChannel()
                    (result as MethodChannel.Result).success(null)
                    return
                }
                else -> {}
            }
        }
        (result as MethodChannel.Result).notImplemented()
    }
}
