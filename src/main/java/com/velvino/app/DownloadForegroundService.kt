/*
 * Runs downloads as a dataSync foreground service whose notification shows a title and a
 * percentage. Each start command rebuilds the notification through the nested factory, re-promotes
 * the service under id 7402, sets the shared isDownloading flag and takes a partial wake lock if
 * none is held. onDestroy clears the flag and releases the lock, and onTimeout stops the service
 * when the system ends the dataSync time allowance.
 */
package com.velvino.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

class DownloadForegroundService : Service() {

    /**
     * Visible to other classes without a service instance; true from the first start command until
     * onDestroy.
     */
    companion object {
        @Volatile
        var isDownloading = false
    }

    var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Removes the notification and stops the service, which then runs onDestroy and clears the
     * flag and lock.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        android.util.Log.w("DownloadFGS", "⏱️ Límite de FGS dataSync — parando")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val mediaTitle = intent?.getStringExtra("title")
        // Missing percent defaults to 0, which the factory shows as an indeterminate bar.
        val progress   = intent?.getIntExtra("percent", 0) ?: 0
        val notification = DownloadNotificationFactory.buildNotification(this, mediaTitle, progress)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Id 7402 differs from the cast service's 7401, so both notifications can be shown at
            // once.
            startForeground(7402, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(7402, notification)
        }

        isDownloading = true

        if (wakeLock == null || !wakeLock!!.isHeld) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "velvino:descargas")
            // Acquired without a timeout; only onDestroy releases it.
            wakeLock?.acquire()
        }

        return START_NOT_STICKY
    }

    override fun onDestroy() {
        isDownloading = false

        // Soltar WakeLock
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null

        super.onDestroy()
    }

    object DownloadNotificationFactory {
        /**
         * Takes an unclamped progress. For example, 150 shows 100%, while -5 shows 0% with an
         * indeterminate bar. Recreating the channel on every call is allowed because an existing
         * id does not fail.
         */
        fun buildNotification(context: Context, mediaTitle: String?, progress: Int): Notification {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "descargas_vp",
                    "Descargas",
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    description = "Progreso de descargas en segundo plano"
                }
                notificationManager.createNotificationChannel(channel)
            }

            val openAppIntent = context.packageManager
                .getLaunchIntentForPackage(context.packageName)
            val pendingOpen = openAppIntent?.let {
                PendingIntent.getActivity(
                    context, 0, it,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            // Covers the pre-O builder constructor, which takes no channel id.
            @Suppress("DEPRECATION")
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, "descargas_vp")
            } else {
                Notification.Builder(context)
            }

            // setOnlyAlertOnce stops each percentage update from alerting again under the same id.
            return builder
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(if (!mediaTitle.isNullOrBlank()) mediaTitle else "Descargando")
                .setContentText("Descargando: ${progress.coerceIn(0, 100)}%")
                .setProgress(100, progress.coerceIn(0, 100), progress <= 0)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .also { pendingOpen?.let { tapIntent -> it.setContentIntent(tapIntent) } }
                .build()
        }
    }
}
