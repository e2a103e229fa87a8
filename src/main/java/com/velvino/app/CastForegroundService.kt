/*
 * Keeps TV casting running in the background as a foreground service. Each start command recreates
 * the low-importance channel, builds an ongoing notification titled with the target device name
 * when one is passed, promotes the service under a fixed id, and takes a partial wake lock if none
 * is held. The lock stays held until onDestroy releases it, so stopping the service is what lets
 * the CPU sleep again.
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

/**
 * Foreground service that keeps casting to the TV alive in the background,
 * holding a partial WakeLock until the service is destroyed.
 */
class CastForegroundService : Service() {

    /**
     * Kept across start commands; null before the first start and again after onDestroy.
     */
    var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing or blank name falls back to the generic title below.
        val deviceName = intent?.getStringExtra("deviceName")
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "cast_relay",
                "Transmisión a TV",
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = "Mantiene la transmisión activa en segundo plano" }
            // Creating a channel whose id already exists does not fail, so repeating this on every
            // start command is allowed.
            notificationManager.createNotificationChannel(channel)
        }

        val openAppIntent = packageManager.getLaunchIntentForPackage(packageName)
        // Null when the package has no launch activity; the notification then has no tap action.
        val pendingOpen = openAppIntent?.let {
            PendingIntent.getActivity(
                this, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        // From O the builder must name the channel created above, so both ids have to stay equal.
        val notif = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, "cast_relay")
        else
            @Suppress("DEPRECATION") Notification.Builder(this)
        )
            .setSmallIcon(R.drawable.ic_cast_notification)
            .setContentTitle(
                if (!deviceName.isNullOrBlank()) "Transmitiendo a $deviceName"
                else "Transmitiendo a la TV"
            )
            .setContentText("Modo TV activo — toca para abrir VelviNo")
            .setOngoing(true)
            .also { pendingOpen?.let { tapIntent -> it.setContentIntent(tapIntent) } }
            .build()

        // From Q the type passed here must be one the manifest declares for this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                7401, notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
            )
        } else {
            // Reusing id 7401 makes a repeated start replace the same notification instead of
            // adding another.
            startForeground(7401, notif)
        }

        // Keep the CPU awake while casting; released in onDestroy()
        if (wakeLock == null || !wakeLock!!.isHeld) {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "velvino:cast_relay"
            )
            // Acquired without a timeout, so it is held until onDestroy releases it.
            wakeLock?.acquire()
        }

        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Releasing a lock that is not held throws, hence the isHeld check.
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
        super.onDestroy()
    }
}
