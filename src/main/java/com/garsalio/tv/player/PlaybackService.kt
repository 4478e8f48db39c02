/*
 * Runs playback as a started and bound service. onCreate registers the notification channel, and
 * onStartCommand promotes the service to the foreground only when Config.USE_FOREGROUND_SERVICE is
 * set. A client that binds gets the instance through LocalBinder and calls updateNotification.
 * That call stores the channel name and reposts the notification under the same id, replacing the
 * one shown. onDestroy takes the foreground state and its notification away.
 */
package com.garsalio.tv.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.garsalio.tv.Config
import com.garsalio.tv.MainActivity
import com.garsalio.tv.R

/**
 * Keeps playback going in the background: started, it runs in the foreground with a notification
 * that names the channel playing; MainActivity binds it to update that notification.
 */
class PlaybackService : Service() {

    companion object {
        /**
         * The same id is used both to create the channel and to build each notification; a
         * mismatch would leave notifications without a channel on API 26 and above.
         */
        private const val CHANNEL_ID = "garsalio_tv_playback"
        /**
         * startForeground and notify share this id, so each update replaces the notification
         * instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 1
    }

    /**
     * Returns the service object itself, which only works for clients in the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): PlaybackService = this@PlaybackService
    }

    private val binder = LocalBinder()
    /**
     * Stays null until the first update, so the notification shows the loading string until then.
     */
    private var channelName: String? = null

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26, Build.VERSION_CODES.O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, Config.APP_NAME, NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Config.USE_FOREGROUND_SERVICE) {
            startForeground(NOTIFICATION_ID, buildNotification())
        }
        // START_STICKY has the system recreate the service after killing it, with a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    fun updateNotification(channelName: String) {
        this.channelName = channelName
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE gives the required
        // mutability flag, which newer Android versions demand.
        val openApp = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(Config.APP_NAME)
            .setContentText(channelName ?: getString(R.string.loading))
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
