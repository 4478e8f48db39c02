package com.garsalio.tv.player

import android.content.Context
import android.util.Log
import com.garsalio.tv.Config
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Refreshes the playlist once a day at Config.PLAYLIST_REFRESH_HOUR:PLAYLIST_REFRESH_MINUTE, or at
 * once on request. A refresh only downloads the list; ChannelManager holds it as pending until
 * MainActivity applies it at the next channel switch.
 */
class PlaylistRefreshManager(
    private val context: Context,
    private val channelManager: ChannelManager,
    private val scope: CoroutineScope
) {

    companion object {
        private const val TAG = "PlaylistRefreshManager"
    }

    private var scheduleJob: Job? = null
    private var onRefreshComplete: ((Boolean) -> Unit)? = null

    fun setOnRefreshCompleteListener(listener: (Boolean) -> Unit) {
        onRefreshComplete = listener
    }

    fun start() {
        if (!Config.PLAYLIST_AUTO_REFRESH || scheduleJob?.isActive == true) return
        scheduleJob = scope.launch {
            while (isActive) {
                delay(millisUntilNextRefresh())
                refresh()
            }
        }
    }

    fun stop() {
        scheduleJob?.cancel()
        scheduleJob = null
    }

    fun refreshNow() {
        scope.launch { refresh() }
    }

    fun hasPendingUpdate(): Boolean = channelManager.hasPendingChannels()

    suspend fun applyPendingUpdate(): Boolean = channelManager.applyPendingChannels()

    private suspend fun refresh() {
        val success = channelManager.loadInBackground(Config.PLAYLIST_URL)
        Log.d(TAG, "Playlist refresh ${if (success) "succeeded" else "failed"}")
        onRefreshComplete?.invoke(success)
    }

    /**
     * Time from now to the next refresh hour and minute: later today, or tomorrow once it has
     * passed.
     */
    private fun millisUntilNextRefresh(): Long {
        val now = Calendar.getInstance()
        val next = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, Config.PLAYLIST_REFRESH_HOUR)
            set(Calendar.MINUTE, Config.PLAYLIST_REFRESH_MINUTE)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            if (!after(now)) add(Calendar.DAY_OF_MONTH, 1)
        }
        return next.timeInMillis - now.timeInMillis
    }
}
