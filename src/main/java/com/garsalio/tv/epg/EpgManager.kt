/*
 * Loads programme-guide XML from a URL or a local file, passes the text to EpgParser and keeps the
 * resulting per-channel map in memory for lookups. loadFromUrl first reuses the on-disk cache if
 * it is under six hours old. Otherwise it downloads the guide, decompresses gzip when indicated,
 * parses it and writes the plain XML back to the cache. Any thrown error falls back to the cached
 * copy whatever its age. All lookup methods go through getChannelEpg and read the map installed by
 * the last successful load, and both loaders are suspend functions that run on the IO dispatcher.
 */
package com.garsalio.tv.epg

import android.content.Context
import android.util.Log
import com.garsalio.tv.models.ChannelEpg
import com.garsalio.tv.models.Program
import com.garsalio.tv.network.NetworkHelper
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * EPG Manager with caching support.
 */
class EpgManager(private val context: Context) {

    companion object {
        private const val TAG = "EpgManager"
        private const val CACHE_FILE = "epg_cache.xml"
        /**
         * The limit is 21,600,000 ms, so a cache written 5 hours ago (18,000,000 ms) is reused,
         * while one written 7 hours ago is not.
         */
        private const val CACHE_DURATION_HOURS = 6
    }

    private val client = NetworkHelper.httpClient
    private val parser = EpgParser()
    
    /**
     * Replaced as a whole only after a parse succeeds, so a failed load leaves the previous map in
     * place for readers.
     */
    private var epgData: Map<String, ChannelEpg> = emptyMap()
    private var lastUpdateTime: Long = 0

    /**
     * Load EPG from URL.
     */
    suspend fun loadFromUrl(url: String, forceRefresh: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        try {
            // Check cache first
            if (!forceRefresh && isCacheValid()) {
                // A cache that exists but cannot be read or parsed yields null, and control falls
                // through to a fresh download.
                val cachedData = loadFromCache()
                if (cachedData != null) {
                    epgData = cachedData
                    Log.d(TAG, "Loaded EPG from cache: ${epgData.size} channels")
                    return@withContext true
                }
            }

            // Download fresh EPG
            Log.d(TAG, "Downloading EPG from: $url")
            
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "GarsalioTV/1.0")
                .build()
            // execute() blocks the calling thread, which is why the whole function runs under
            // Dispatchers.IO.
            val response = client.newCall(request).execute()
            
            // A non-success status returns false directly, because only thrown exceptions reach
            // the cache fallback below.
            if (!response.isSuccessful) {
                Log.e(TAG, "EPG download failed: ${response.code}")
                response.close()
                return@withContext false
            }
            
            val body = response.body ?: return@withContext false
            
            // Handle gzipped EPG
            val stream = if (url.endsWith(".gz") || response.header("Content-Encoding") == "gzip") {
                // Decompresses when the URL ends in .gz or the server labels the body as gzip, so
                // guide.xml.gz is unpacked even without that header.
                GZIPInputStream(body.byteStream())
            } else {
                body.byteStream()
            }
            // use closes the reader, and with it the response body stream.
            val xmlContent = stream.bufferedReader().use { it.readText() }
            
            // Parse EPG
            epgData = parser.parse(xmlContent)
            // The cache receives the decompressed text, written only after parsing succeeds, so
            // loadFromCache reads it without gzip and a malformed download never overwrites a good
            // cache.
            lastUpdateTime = System.currentTimeMillis()
            
            // Save to cache
            saveToCache(xmlContent)
            
            Log.d(TAG, "Loaded EPG: ${epgData.size} channels")
            true
        } catch (e: Exception) {
            // This fallback does not check the cache's age, so an expired copy is still used when
            // the download or the parse throws.
            Log.e(TAG, "Failed to load EPG", e)
            
            // Try to use cache as fallback
            val cached = loadFromCache()
            if (cached != null) {
                epgData = cached
                true
            } else {
                false
            }
        }
    }

    /**
     * Load EPG from file.
     */
    suspend fun loadFromFile(file: File): Boolean = withContext(Dispatchers.IO) {
        try {
            // A local file is treated as gzip by its name alone, since there is no response header
            // to check.
            val content = if (file.name.endsWith(".gz")) {
                GZIPInputStream(file.inputStream()).bufferedReader().use { it.readText() }
            } else {
                file.readText()
            }
            
            epgData = parser.parse(content)
            lastUpdateTime = System.currentTimeMillis()
            
            Log.d(TAG, "Loaded EPG from file: ${epgData.size} channels")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load EPG from file", e)
            false
        }
    }

    /**
     * Get EPG data for a channel by its TVG ID.
     */
    fun getChannelEpg(channelId: String): ChannelEpg? {
        // Tries the exact key first, then a linear case-insensitive scan, so "News.HD" finds a key
        // stored as "news.hd"; if several keys differ only in case, the first in map iteration
        // order wins.
        return epgData[channelId] ?: epgData.entries.find { 
            it.key.equals(channelId, ignoreCase = true) 
        }?.value
    }

    /**
     * Get the current program for a channel.
     */
    fun getCurrentProgram(channelId: String): Program? {
        return getChannelEpg(channelId)?.getCurrentProgram()
    }

    /**
     * Get the next program for a channel.
     */
    fun getNextProgram(channelId: String): Program? {
        return getChannelEpg(channelId)?.getNextProgram()
    }

    /**
     * Get programs for a time range.
     */
    fun getProgramsForTimeRange(channelId: String, start: Date, end: Date): List<Program> {
        return getChannelEpg(channelId)?.getProgramsInRange(start, end) ?: emptyList()
    }

    /**
     * Get all EPG data.
     */
    fun getAllEpgData(): Map<String, ChannelEpg> = epgData

    /**
     * Check if we have EPG data.
     */
    fun hasData(): Boolean = epgData.isNotEmpty()

    /**
     * Check if cache is still valid.
     */
    private fun isCacheValid(): Boolean {
        val cacheFile = File(context.cacheDir, CACHE_FILE)
        if (!cacheFile.exists()) return false
        
        // Age is measured from the file's modification time, which every successful download
        // refreshes through saveToCache.
        val age = System.currentTimeMillis() - cacheFile.lastModified()
        val maxAge = TimeUnit.HOURS.toMillis(CACHE_DURATION_HOURS.toLong())
        
        return age < maxAge
    }

    /**
     * Load EPG from cache.
     */
    private fun loadFromCache(): Map<String, ChannelEpg>? {
        return try {
            val cacheFile = File(context.cacheDir, CACHE_FILE)
            if (cacheFile.exists()) {
                parser.parse(cacheFile.readText())
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load cache", e)
            null
        }
    }

    /**
     * Save EPG to cache.
     */
    private fun saveToCache(content: String) {
        try {
            val cacheFile = File(context.cacheDir, CACHE_FILE)
            // writeText replaces the whole file, so the cache always holds just the latest parsed
            // guide.
            cacheFile.writeText(content)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save cache", e)
        }
    }
}
