/*
 * Routes Flutter method-channel calls to the hosting MainActivity: Wi-Fi and multicast lock
 * control, a nearby-Wi-Fi permission check, and starting, updating and stopping the download and
 * cast foreground services. Each branch answers the Result once, and unknown method names get
 * notImplemented. Exceptions inside the lock branches become LOCK_FAILED errors, and those inside
 * the keepalive branches become KEEPALIVE_FAILED, with the exception message as detail. Progress
 * updates post a notification only while DownloadForegroundService.isDownloading is true.
 */
package app.channel

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.velvino.app.CastForegroundService
import com.velvino.app.DownloadForegroundService
import com.velvino.app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

/**
 * kind is not read by onMethodCall, and target must be the MainActivity that receives every call.
 */
class VivaPluginHandler(
    val kind: Int,
    val target: Any?,
) : MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // This cast runs before any branch and outside every try block, so a target that is null
        // or not a MainActivity throws out of onMethodCall instead of producing an error result.
        val activity = target as MainActivity
        when (call.method) {
            "acquireMulticastLock" -> {
                try {
                    activity.acquireMulticastLock()
                    result.success(true)
                } catch (e: Exception) {
                    result.error("LOCK_FAILED", e.message, null)
                }
            }
            "releaseMulticastLock" -> {
                try {
                    activity.releaseMulticastLock()
                    result.success(true)
                } catch (e: Exception) {
                    result.error("LOCK_FAILED", e.message, null)
                }
            }
            "acquireWifiLock" -> {
                try {
                    activity.acquireWifiLock()
                    result.success(true)
                } catch (e: Exception) {
                    result.error("LOCK_FAILED", e.message, null)
                }
            }
            "releaseWifiLock" -> {
                try {
                    activity.releaseWifiLock()
                    result.success(true)
                } catch (e: Exception) {
                    result.error("LOCK_FAILED", e.message, null)
                }
            }
            "requestNearbyPermission" -> {
                // NEARBY_WIFI_DEVICES is checked only on API 33 and later; older versions skip the
                // check and report true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val granted = activity.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) ==
                        PackageManager.PERMISSION_GRANTED
                    if (!granted) {
                        // The request is asynchronous, so its outcome is not part of this call's
                        // result.
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES),
                            4827,
                        )
                    }
                    // This reports the grant state from before any request was made, so the first
                    // call while the permission is missing answers false even if the user then
                    // grants it. The early return keeps the fallback success below from answering
                    // a second time.
                    result.success(granted)
                    return
                }
                result.success(true)
            }
            "startDownloadKeepalive" -> {
                try {
                    val title = call.argument<String>("title")
                    // A missing percent becomes 0, while a missing title is passed on as null.
                    val percent = call.argument<Int>("percent") ?: 0
                    val intent = Intent(activity, DownloadForegroundService::class.java).apply {
                        putExtra("title", title)
                        putExtra("percent", percent)
                    }
                    // From API 26 on, startForegroundService is used and plain startService is
                    // used below that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent)
                    } else {
                        activity.startService(intent)
                    }
                    result.success(true)
                } catch (e: Exception) {
                    result.error("KEEPALIVE_FAILED", e.message, null)
                }
            }
            "updateDownloadProgress" -> {
                try {
                    val title = call.argument<String>("title")
                    val percent = call.argument<Int>("percent") ?: 0
                    // Progress is posted only while the service flag is set. Otherwise the call
                    // still reports success without showing anything.
                    if (DownloadForegroundService.isDownloading) {
                        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                        // A rebuilt notification is posted under a fixed id, and the
                        // NotificationManager replaces any earlier notification with the same id.
                        notificationManager.notify(7402, DownloadForegroundService.DownloadNotificationFactory.buildNotification(activity, title, percent))
                    }
                    result.success(true)
                } catch (e: Exception) {
                    result.error("KEEPALIVE_FAILED", e.message, null)
                }
            }
            "stopDownloadKeepalive" -> {
                try {
                    val intent = Intent(activity, DownloadForegroundService::class.java)
                    // A stopService call for a service that is not running is not treated as a
                    // failure here, so success is still reported.
                    activity.stopService(intent)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("KEEPALIVE_FAILED", e.message, null)
                }
            }
            "startCastKeepalive" -> {
                try {
                    // deviceName may be absent, and then null is put in the intent extra.
                    val deviceName = call.argument<String>("deviceName")
                    val intent = Intent(activity, CastForegroundService::class.java).apply {
                        putExtra("deviceName", deviceName)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(intent)
                    } else {
                        activity.startService(intent)
                    }
                    result.success(true)
                } catch (e: Exception) {
                    result.error("KEEPALIVE_FAILED", e.message, null)
                }
            }
            "stopCastKeepalive" -> {
                try {
                    val intent = Intent(activity, CastForegroundService::class.java)
                    activity.stopService(intent)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("KEEPALIVE_FAILED", e.message, null)
                }
            }
            else -> result.notImplemented()
        }
    }
}
