/*
 * ChannelManager holds the active channel list and the selected position, and fills the list from
 * a downloaded M3U playlist, a local file, a cached copy in SharedPreferences or a list passed in
 * by the caller. loadFromUrl replaces the channels at once and falls back to the cache when it
 * fails. loadInBackground only stages pendingChannels; applyPendingChannels later swaps them in
 * and keeps the same channel selected where it can. Both downloads store the raw playlist text and
 * a timestamp in prefs. Every navigation call persists the selected index, and each loader
 * restores it. The mutex wraps the swaps in the download, file and apply paths, while the
 * navigation methods and getters use channels and currentIndex directly.
 */
package com.garsalio.tv.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.garsalio.tv.models.Channel
import com.garsalio.tv.network.NetworkHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request

class ChannelManager(private val context: Context) {

    companion object {
        private const val TAG = "ChannelManager"
        private const val PREFS_NAME = "garsalio_tv_prefs"
        private const val KEY_PLAYLIST_CACHE = "playlist_cache"
        private const val KEY_LAST_PLAYLIST_UPDATE = "last_playlist_update"
        private const val KEY_LAST_CHANNEL = "last_channel_index"
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val client = NetworkHelper.httpClient
    private var channels: List<Channel> = emptyList()
    /**
     * Position in channels. Each loader clamps it to 0..size-1, and with an empty list it stays 0,
     * so getCurrentChannel returns null.
     */
    private var currentIndex = 0
    private val mutex = Mutex()
    /**
     * Playlist staged by loadInBackground; it stays non-null until applyPendingChannels takes it.
     */
    private var pendingChannels: List<Channel>? = null
    /**
     * Invoked after a successful loadFromUrl (on an IO thread) and after applyPendingChannels
     * (while the mutex is held).
     */
    private var onChannelsUpdatedListener: (() -> Unit)? = null

    fun setOnChannelsUpdatedListener(listener: () -> Unit) {
        onChannelsUpdatedListener = listener
    }

    /**
     * Returns true only when a non-empty playlist was downloaded and applied. A failed status,
     * null body, empty parse or exception all fall through to loadFromCache, and its result is
     * returned instead.
     */
    suspend fun loadFromUrl(url: String): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Loading playlist from: $url")

            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "GarsalioTV/1.0")
                .build()

            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                val content = response.body?.string()
                if (content != null) {
                    val newChannels = Channel.parseM3U(content)
                    Log.d(TAG, "Parsed ${newChannels.size} channels")

                    // An empty parse is neither applied nor cached, so the previously cached
                    // playlist survives a bad download.
                    if (newChannels.isNotEmpty()) {
                        mutex.withLock {
                            channels = newChannels
                            prefs.edit()
                                .putString(KEY_PLAYLIST_CACHE, content)
                                .putLong(KEY_LAST_PLAYLIST_UPDATE, System.currentTimeMillis())
                                .apply()

                            // Restores the saved position clamped to the new list, e.g. a saved 57
                            // with 40 channels becomes 39.
                            currentIndex = prefs.getInt(KEY_LAST_CHANNEL, 0).coerceIn(0, maxOf(0, channels.size - 1))
                        }
                        // Called outside the lock, after the new list and index are in place.
                        onChannelsUpdatedListener?.invoke()
                        return@withContext true
                    }
                }
            } else {
                Log.e(TAG, "Playlist download failed: ${response.code}")
                response.close()
            }

            // Reached on a non-2xx status, a null body or an empty parse.
            loadFromCache()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load playlist", e)
            loadFromCache()
        }
    }

    /**
     * Downloads playlist in background and stores it as pending.
     * Call [applyPendingChannels] when ready to switch to the new playlist.
     */
    suspend fun loadInBackground(url: String): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "Background loading playlist from: $url")

            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "GarsalioTV/1.0")
                .build()

            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                Log.e(TAG, "Background playlist download failed: ${response.code}")
                response.close()
                return@withContext false
            }

            // string() reads the whole body and closes it; a null body ends the load with false.
            val content = response.body?.string() ?: return@withContext false
            val newChannels = Channel.parseM3U(content)

            if (newChannels.isEmpty()) {
                return@withContext false
            }

            // Store as pending, don't apply yet
            mutex.withLock {
                pendingChannels = newChannels
                // Also save to cache for offline use
                prefs.edit()
                    .putString(KEY_PLAYLIST_CACHE, content)
                    .putLong(KEY_LAST_PLAYLIST_UPDATE, System.currentTimeMillis())
                    .apply()
            }

            Log.d(TAG, "Background loaded ${newChannels.size} channels, ready to apply")
            return@withContext true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load playlist in background", e)
            false
        }
    }

    /**
     * Applies pending channels (from background load) to active channel list.
     */
    suspend fun applyPendingChannels(): Boolean = mutex.withLock {
        // Returns false and changes nothing when no playlist is staged.
        val newChannels = pendingChannels ?: return@withLock false

        // Captured before the swap, while currentIndex still refers to the old list.
        val current = getCurrentChannel()
        channels = newChannels
        pendingChannels = null

        // Try to find the same channel in the new list by ID or stream URL
        if (current != null) {
            // A channel matches on either its id or its stream URL, and the first match wins.
            val newIndex = channels.indexOfFirst {
                it.id == current.id || it.streamUrl == current.streamUrl
            }
            // With no match, the old numeric position is kept but clamped, e.g. index 12 in a new
            // list of 8 becomes 7.
            currentIndex = if (newIndex >= 0) newIndex else currentIndex.coerceIn(0, maxOf(0, channels.size - 1))
        }

        onChannelsUpdatedListener?.invoke()
        Log.d(TAG, "Applied pending channels: ${channels.size}")
        return@withLock true
    }

    /**
     * Returns true if there are channels pending to be applied
     */
    fun hasPendingChannels(): Boolean = pendingChannels != null

    /**
     * Unlike the downloads, this does not write the cache, and it applies even an empty parse; in
     * that case channels becomes empty and the method returns false.
     */
    suspend fun loadFromFile(file: File): Boolean = withContext(Dispatchers.IO) {
        try {
            val content = file.readText()
            val newChannels = Channel.parseM3U(content)
            mutex.withLock {
                channels = newChannels
                currentIndex = prefs.getInt(KEY_LAST_CHANNEL, 0).coerceIn(0, maxOf(0, channels.size - 1))
            }
            Log.d(TAG, "Loaded ${channels.size} channels from file")
            channels.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load playlist from file", e)
            false
        }
    }

    /**
     * Called from loadFromUrl outside the mutex. Returns false when nothing is cached or the
     * cached text parses to no channels.
     */
    private fun loadFromCache(): Boolean {
        val cached = prefs.getString(KEY_PLAYLIST_CACHE, null)
        if (cached != null) {
            channels = Channel.parseM3U(cached)
            currentIndex = prefs.getInt(KEY_LAST_CHANNEL, 0).coerceIn(0, maxOf(0, channels.size - 1))
            Log.d(TAG, "Loaded ${channels.size} channels from cache")
            return channels.isNotEmpty()
        }
        return false
    }

    /**
     * Replaces the list without touching the cache or notifying the listener, and restores the
     * saved position clamped to the new size.
     */
    fun setChannels(channelList: List<Channel>) {
        channels = channelList
        currentIndex = prefs.getInt(KEY_LAST_CHANNEL, 0).coerceIn(0, maxOf(0, channels.size - 1))
    }

    fun getChannels(): List<Channel> = channels

    fun getCurrentChannel(): Channel? = channels.getOrNull(currentIndex)

    fun getCurrentIndex(): Int = currentIndex

    fun getChannelCount(): Int = channels.size

    fun hasChannels(): Boolean = channels.isNotEmpty()

    fun nextChannel(): Channel? {
        if (channels.isEmpty()) return null
        // Wraps from the last channel to the first, e.g. index 4 of 5 goes to 0.
        currentIndex = (currentIndex + 1) % channels.size
        saveCurrentChannel()
        return getCurrentChannel()
    }

    fun previousChannel(): Channel? {
        if (channels.isEmpty()) return null
        // Wraps from the first channel to the last.
        currentIndex = if (currentIndex > 0) currentIndex - 1 else channels.size - 1
        saveCurrentChannel()
        return getCurrentChannel()
    }

    fun switchToChannel(index: Int): Channel? {
        if (channels.isEmpty()) return null
        // The double modulo maps any int into range, negatives included: with 5 channels, -1 gives
        // ((-1 % 5) + 5) % 5 = 4, and 7 gives 2.
        currentIndex = ((index % channels.size) + channels.size) % channels.size
        saveCurrentChannel()
        return getCurrentChannel()
    }

    /**
     * Looks up the channel's own number field, not its list position. It returns null and leaves
     * the selection unchanged when nothing matches.
     */
    fun switchToChannelNumber(number: Int): Channel? {
        val index = channels.indexOfFirst { it.number == number }
        return if (index >= 0) switchToChannel(index) else null
    }

    fun findChannelById(id: String): Channel? {
        // Matches either id or tvgId, and the first match in list order wins.
        return channels.find { it.id == id || it.tvgId == id }
    }

    /**
     * Uses the same wrapping as switchToChannel but does not change the selection or persist
     * anything.
     */
    fun getChannel(index: Int): Channel? {
        if (channels.isEmpty()) return null
        val wrappedIndex = ((index % channels.size) + channels.size) % channels.size
        return channels.getOrNull(wrappedIndex)
    }

    /**
     * Returns 0 when no download has ever been stored.
     */
    fun getLastUpdateTime(): Long = prefs.getLong(KEY_LAST_PLAYLIST_UPDATE, 0)

    private fun saveCurrentChannel() {
        // Stores the position, not the channel id, so a restore after a playlist change selects by
        // position. apply() writes asynchronously.
        prefs.edit().putInt(KEY_LAST_CHANNEL, currentIndex).apply()
    }
}
