package app.plugins

import ToggleErrors
import ToggleMessage
import altbilling.ExternalChoice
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
import androidx.lifecycle.v_2
import billing.StatusCallback
import browser.LinkErrors
import browser.LinkOpener
import buildinfo.BuildInfo
import channels.BasicChannel
import channels.CallChannel
import channels.ChannelCall
import channels.ChannelCodec
import channels.ChannelReply
import channels.ResultReply
import collect.ProductList
import com.velvino.app.MainActivity
import extractor.TrackEntry
import functions.Transform
import media.Listeners
import notify.NotificationBuilders
import org.json.JSONObject
import purchases.BillingProduct
import purchases.BillingProductList
import purchases.BillingProductType
import purchases.BillingReplySender
import purchases.BillingResultMapper
import purchases.BillingStatusReply
import purchases.PurchaseCallbackApi
import purchases.ReplyAdapter
import purchases.ReplyHandler
import push.IncomingMessage
import text.ErrorFormatter
import toggle.ToggleApi
import video.BridgeError
import video.ChannelBridge
import video.PurchaseBridge
import worker.AppTask

/**
 * Shared callback object: [kind] selects which branch runs and [target] holds the bound object.
 */
class NativeServiceHandler(val kind: Int, val target: Any?) :
    v_2<Any?>,
    BasicChannel.Handler<Any?>,
    CallChannel.CallHandler,
    Transform<Any?, Any?>,
    Listeners.FinishedEvent<Any?>,
    Listeners.Event<Any?> {

    /**
     * The target must be a ProductList; the event object is cast without a check.
     */
    override fun onEvent(o: Any?) {
        (o as androidx.media3.common.f_2.c_2).B(target as ProductList)
    }

    override fun apply(o: Any?): Any? {
        val entry = o as TrackEntry
        // Returns the input unchanged; a value that is not a TrackEntry fails the cast.
        return entry
    }

    override fun onFinished(o: Any?, flags: androidx.media3.common.d_2) {
        val listener = o as androidx.media3.common.f_2.c_2
        listener.F(androidx.media3.common.f_2.b_2(flags))
    }

    fun onBillingStatus(result: com.android.billingclient.api.a_2) {
        BillingReplySender.sendStatus(BillingStatusReply(BillingResultMapper.map(result), ""), target as StatusCallback)
    }

    override fun d(o: Any?) {
        val message = o as IncomingMessage
        val plugin = target as MessagingPlugin
        val map = MessageMapper.toMap(message)
        // The message is forwarded as a map, and no result callback is given.
        plugin.channel.invokeMethod("Messaging#onMessage", map, null)
    }

    override fun onMessage(message: Any?, callback: ChannelReply) {
        when (kind) {
            4 -> {
                val opener = target as LinkOpener
                var list: ArrayList<Any?> = ArrayList()
                val args = message as ArrayList<*>
                val url = args[0] as String
                val headers = args[1] as Map<*, *>?
                try {
                    // A missing activity is thrown so the catch below turns it into the LinkErrors
                    // reply.
                    if (opener.activity == null) {
                        throw LinkErrors.NoActivityException()
                    }
                    val intent = Intent("android.intent.action.VIEW").setData(Uri.parse(url))
                        .putExtra("com.android.browser.headers", LinkOpener.toBundle(headers))
                    // No app able to handle the intent gives a false reply, not an error.
                    val opened = try {
                        opener.activity.startActivity(intent)
                        true
                    } catch (e: ActivityNotFoundException) {
                        false
                    }
                    list.add(0, opened)
                } catch (e: Throwable) {
                    list = LinkErrors.wrap(e)
                }
                callback.reply(list)
            }
            5 -> {
                val bridge = target as PurchaseBridge
                // Every player is disposed before the map is cleared; if a dispose throws, clear()
                // is skipped and all entries stay in the map.
                var i = 0
                val result: List<Any?> = try {
                    while (i < bridge.players.size()) {
                        bridge.players.valueAt(i).dispose()
                        i++
                    }
                    bridge.players.clear()
                    // Success replies with a single null, matching the one-element shape of the
                    // other bridge replies.
                    listOf(null)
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
            6 -> {
                val bridge = target as ChannelBridge
                val result: List<Any?> = try {
                    bridge.player.stop()
                    listOf(null)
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
            else -> {
                val api = target as ToggleApi
                val toggleMessage = (message as List<*>)[0] as ToggleMessage
                val result: List<Any?> = try {
                    api.toggle(toggleMessage)
                    listOf(null)
                } catch (e: Throwable) {
                    // Toggle failures use ToggleErrors, not the three-field bridge error shape.
                    ToggleErrors.wrap(e)
                }
                callback.reply(result)
            }
        }
    }

    fun onAlternativeBillingChoice(details: ExternalChoice) {
        val json: JSONObject = details.json
        val rawId = json.optString("originalExternalTransactionId")
        // optString returns an empty string for a missing key, so an absent original ID is sent as
        // null.
        val originalId = if (rawId.isEmpty()) null else rawId
        val token = json.optString("externalTransactionToken")
        val productList = details.products.map { product ->
            val id = product.id
            val type = product.type
            var productType = BillingProductType.INAPP
            // Only "subs" maps to SUBS; every other type, including unknown ones, stays INAPP.
            if (type != "inapp" && type == "subs") {
                productType = BillingProductType.SUBS
            }
            BillingProduct(id, product.offerToken, productType)
        }
        val choice = BillingProductList(originalId, token, productList)
        val task = AppTask(1)
        val adapter = ReplyAdapter(0, task)
        val api = target as PurchaseCallbackApi
        val codec = PurchaseCallbackApi.codec.value as ChannelCodec
        val messenger = api.messenger
        // The channel name and the reply handler's name must be the same string so the reply is
        // matched to this call.
        BasicChannel<Any?>(
            messenger,
            "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling",
            codec, null
        ).send(
            listOf(choice),
            ReplyHandler(
                adapter, 0,
                "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"
            )
        )
    }

    override fun onMethodCall(call: ChannelCall, result: CallChannel.CallResult) {
        val engine = MainActivity.engine
        val method = call.method
        if (method != null) {
            val activity = target as MainActivity
            when (method) {
                "getBuildInfo" -> {
                    try {
                        val applicationContext: Context = activity.applicationContext
                        val list = BuildInfo.collect(applicationContext)
                        (result as ResultReply).success(list)
                        return
                    } catch (e: Exception) {
                        val message = e.message
                        (result as ResultReply).error("E1", message, null)
                        return
                    }
                }
                "getSourceInfo" -> {
                    try {
                        val applicationContext: Context = activity.applicationContext
                        val packageManager: PackageManager = applicationContext.packageManager
                        // From API 30 the installer is read through getInstallSourceInfo. Older
                        // versions use getInstallerPackageName; either failure is sent back as
                        // error E2.
                        val source = if (Build.VERSION.SDK_INT >= 30) {
                            packageManager.getInstallSourceInfo(applicationContext.packageName)
                                .installingPackageName
                        } else {
                            packageManager.getInstallerPackageName(applicationContext.packageName)
                        }
                        (result as ResultReply).success(source)
                        return
                    } catch (e: Exception) {
                        val message = e.message
                        (result as ResultReply).error("E2", message, null)
                        return
                    }
                }
                "showPush" -> {
                    val title = call.argument("title") as String? ?: ""
                    val body = call.argument("body") as String? ?: ""
                    // Nothing is posted when both title and body are blank, but the call still
                    // succeeds with null.
                    if (!title.isBlank() || !body.isBlank()) {
                        // The channel is ensured before building, because API 26 and later post
                        // through a channel-based builder.
                        activity.ensurePushChannel()
                        val manager = activity.getSystemService(NotificationManager::class.java)
                        // Without a NotificationManager no notification is shown and no error is
                        // returned.
                        if (manager != null) {
                            val pendingIntent = PendingIntent.getActivity(
                                activity, 0,
                                Intent(activity, MainActivity::class.java).addFlags(536870912), 201326592
                            )
                            val notification = (if (Build.VERSION.SDK_INT >= 26) NotificationBuilders.channelBuilder(activity)
                            else Notification.Builder(activity)).setSmallIcon(2131231169).setColor(-1900717)
                                .setContentTitle(title).setContentText(body)
                                .setStyle(Notification.BigTextStyle().bigText(body))
                                .setContentIntent(pendingIntent).setAutoCancel(true).build()
                            // The ID keeps the low 31 bits of elapsedRealtime so it is never
                            // negative. A SecurityException from notify is swallowed so the call
                            // still succeeds.
                            try {
                                manager.notify(
                                    (SystemClock.elapsedRealtime() and 0x7fffffffL).toInt(),
                                    notification
                                )
                            } catch (e: SecurityException) {
                            }
                        }
                    }
                    (result as ResultReply).success(null)
                    return
                }
                "ensurePushChannel" -> {
                    activity.ensurePushChannel()
                    (result as ResultReply).success(null)
                    return
                }
                else -> {}
            }
        }
        (result as ResultReply).notImplemented()
    }
}
