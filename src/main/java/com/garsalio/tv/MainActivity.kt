/*
 * Runs full-screen live TV playback and picks one of two engines for each channel: ExoPlayer
 * drawing into a PlayerView, or VLC drawing into a SurfaceView. onCreate wires the views,
 * managers, overlays, ExoPlayer and a bound background service. loadContent then fetches the
 * channel list and starts the current channel. Remote keys in onKeyDown drive channel switching,
 * overlays, subtitles and transport control. Every switch first applies any pending playlist
 * refresh, then resets retry state and calls playChannel. The shared fields isUsingVlc,
 * isPlayerReady, retryCount and pendingChannelSwitch coordinate the two engines, error retries and
 * deferred switches, all on the main thread.
 */
package com.garsalio.tv

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView

import com.garsalio.tv.epg.EpgManager
import com.garsalio.tv.models.Channel
import com.garsalio.tv.network.AnalyticsManager
import com.garsalio.tv.player.ChannelManager
import com.garsalio.tv.player.MulticastLockManager
import com.garsalio.tv.player.PlaybackService
import com.garsalio.tv.player.PlaylistRefreshManager
import com.garsalio.tv.player.VlcPlayerManager
import com.garsalio.tv.ui.ChannelInfoOverlay
import com.garsalio.tv.ui.EpgGuideOverlay
import com.garsalio.tv.ui.NumberInputOverlay

import kotlinx.coroutines.launch

/**
 * Main Activity for Garsalio TV
 * Hybrid player architecture:
 * - ExoPlayer for HTTP/HLS streams
 * - VLC for streams that VlcPlayerManager.isVlcStream accepts
 */
class MainActivity : AppCompatActivity() {

    /**
     * TAG labels every log line here; the Fire TV key-code constants are matched in onKeyDown
     * alongside the KeyEvent constants.
     */
    companion object {
        private const val TAG = "GarsalioTV"

        // Fire TV remote key codes
        private const val KEYCODE_FIRETV_VOICE = 289
        /**
         * The Fire TV remote sends KeyEvent.KEYCODE_MENU, so the guide branch in onKeyDown responds
         * to the standard Menu key too.
         */
        private const val KEYCODE_FIRETV_MENU = KeyEvent.KEYCODE_MENU    // Menu button
        /**
         * The Fire TV remote sends the standard KeyEvent.KEYCODE_BACK.
         */
        private const val KEYCODE_FIRETV_BACK = KeyEvent.KEYCODE_BACK     // Back button
        /**
         * The Fire TV remote sends KeyEvent.KEYCODE_HOME; onKeyDown maps it to showing the channel
         * info overlay.
         */
        private const val KEYCODE_FIRETV_HOME = KeyEvent.KEYCODE_HOME     // Home button
    }

    /**
     * Only one of playerView and vlcSurface is VISIBLE at a time; playWithVlc and
     * playWithExoPlayer swap them.
     */
    private lateinit var playerView: PlayerView
    private lateinit var vlcSurface: SurfaceView
    /**
     * Assigned in initializePlayer; onStart, onResume and onDestroy check ::player.isInitialized
     * before touching it.
     */
    private lateinit var player: ExoPlayer
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var errorText: TextView
    /**
     * The overlays come from the layout, and their isShowing state decides how onKeyDown routes
     * keys.
     */
    private lateinit var channelInfoOverlay: ChannelInfoOverlay
    private lateinit var epgGuideOverlay: EpgGuideOverlay
    private lateinit var numberInputOverlay: NumberInputOverlay

    // Player managers
    private lateinit var vlcPlayer: VlcPlayerManager
    /**
     * Acquired in playWithVlc only for udp, rtp and igmp URLs, released when playback moves back
     * to ExoPlayer, and force-released in onDestroy.
     */
    private lateinit var multicastLock: MulticastLockManager
    /**
     * True while the last channel went to VLC; it decides which engine to stop on the next switch
     * and which engine retryPlayback restarts.
     */
    private var isUsingVlc = false

    /**
     * Both ChannelManager and the refresh manager use this one instance, so an applied playlist
     * update changes the list the activity navigates.
     */
    private lateinit var channelManager: ChannelManager
    private lateinit var epgManager: EpgManager
    private lateinit var analyticsManager: AnalyticsManager
    private lateinit var playlistRefreshManager: PlaylistRefreshManager

    /**
     * Main-looper handler that carries both the keep-alive runnable and the delayed error retries;
     * removeCallbacksAndMessages(null) clears both at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Shared by the ExoPlayer and VLC error paths and capped at 5; it is reset on STATE_READY, in
     * playChannel, on every switch and on a manual retry.
     */
    private var retryCount = 0
    /**
     * Off by default; applySubtitlePreference pushes it into ExoPlayer's track selection on each
     * toggle and each time the player reaches READY.
     */
    private var subtitlesEnabled = false
    /**
     * Becomes true only after the channel list loads; it gates auto-resume in onStart/onResume and
     * decides whether OK reloads the list or retries playback.
     */
    private var isInitialized = false
    private var isPlayerReady = false
    /**
     * Consumed on ExoPlayer STATE_READY, which plays this channel and then leaves the field null.
     */
    private var pendingChannelSwitch: Channel? = null

    // Keep-alive ping every 30 seconds
    private val keepAliveRunnable = object : Runnable {
        // Logs and reposts itself, so once posted it repeats every 30 s until the handler's
        // callbacks are removed; each channel switch removes and reposts it, restarting the 30 s
        // interval.
        override fun run() {
            Log.v(TAG, "Keep-alive ping")
            handler.postDelayed(this, Config.KEEP_ALIVE_INTERVAL_SECONDS * 1000L)
        }
    }

    // Background playback service
    private var playbackService: PlaybackService? = null
    private var serviceBound = false

    /**
     * The cast assumes the service's onBind returns PlaybackService.LocalBinder; until this runs,
     * playbackService is null and playChannel skips the notification update.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as PlaybackService.LocalBinder
            playbackService = binder.getService()
            serviceBound = true
            Log.d(TAG, "Playback service connected")
        }

        // Android calls this when the service's connection is lost unexpectedly, not on
        // unbindService; clearing the reference stops later notification updates.
        override fun onServiceDisconnected(name: ComponentName?) {
            playbackService = null
            serviceBound = false
            Log.d(TAG, "Playback service disconnected")
        }
    }

    /**
     * Order matters here: views are looked up before the overlays get their managers, VLC
     * callbacks are set before anything plays, and ExoPlayer exists before loadContent can reach
     * playWithExoPlayer.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep screen on for playback
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The layout must be inflated before findViewById and before hideSystemUI works on the
        // decor view.
        setContentView(R.layout.activity_main)

        // Full screen immersive mode
        hideSystemUI()

        // Initialize views
        playerView = findViewById(R.id.player_view)
        vlcSurface = findViewById(R.id.vlc_surface)
        loadingIndicator = findViewById(R.id.loading_indicator)
        errorText = findViewById(R.id.error_text)
        channelInfoOverlay = findViewById(R.id.channel_info_overlay)
        epgGuideOverlay = findViewById(R.id.epg_guide_overlay)
        numberInputOverlay = findViewById(R.id.number_input_overlay)

        // Hide default controller - we use custom overlays
        playerView.useController = false

        // Disable touch on player
        playerView.setOnTouchListener { _, _ -> true }

        // Initialize managers
        channelManager = ChannelManager(this)
        // The refresh manager runs on lifecycleScope, so its coroutines are cancelled when the
        // activity is destroyed.
        epgManager = EpgManager(this)
        playlistRefreshManager = PlaylistRefreshManager(this, channelManager, lifecycleScope)
        analyticsManager = AnalyticsManager(this)

        // Initialize player managers
        multicastLock = MulticastLockManager(this)
        vlcPlayer = VlcPlayerManager(this)
        // initialize comes before attachSurface, and the callbacks are registered before any play
        // call, so the first state events are not missed.
        vlcPlayer.initialize()
        vlcPlayer.attachSurface(vlcSurface)
        setupVlcCallbacks()

        // Start analytics monitoring
        analyticsManager.start()

        // Listen for playlist refresh completion
        playlistRefreshManager.setOnRefreshCompleteListener { success ->
            if (success) {
                // The refreshed list is not swapped in here; the switch methods call
                // applyPendingUpdate before moving, so the stream that is playing is not
                // interrupted.
                Log.d(TAG, "Playlist refresh ready, will apply on next channel switch")
            }
        }

        // Setup overlay managers
        epgGuideOverlay.setManagers(channelManager, epgManager)
        // Only the index is forwarded, so it must refer to ChannelManager's list order; the
        // Channel argument is ignored.
        epgGuideOverlay.setOnChannelSelectedListener(object : EpgGuideOverlay.OnChannelSelectedListener {
            override fun onChannelSelected(channel: Channel, index: Int) {
                switchToChannel(index)
            }
        })

        // Entered values are channel numbers, not list positions; switchToChannelNumber resolves
        // them.
        numberInputOverlay.setOnNumberEnteredListener(object : NumberInputOverlay.OnNumberEnteredListener {
            override fun onNumberEntered(number: Int) {
                switchToChannelNumber(number)
            }
        })

        // Initialize ExoPlayer
        initializePlayer()

        // Start playback service for background audio
        startPlaybackService()

        // Start keep-alive pings
        handler.postDelayed(keepAliveRunnable, Config.KEEP_ALIVE_INTERVAL_SECONDS * 1000L)

        // Load content
        loadContent()
    }

    /**
     * Starting the service before binding keeps it alive after unbind; onDestroy both unbinds it
     * and stops it.
     */
    private fun startPlaybackService() {
        val intent = Intent(this, PlaybackService::class.java)
        startService(intent)
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Lets content draw behind the system bars and hides them; a swipe shows them only briefly.
     * onResume calls this again because returning to the activity can restore the bars.
     */
    private fun hideSystemUI() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    /**
     * Builds the single ExoPlayer reused for every non-VLC channel; the listener's callbacks run
     * on the main thread.
     */
    private fun initializePlayer() {
        player = ExoPlayer.Builder(this).build().also { exoPlayer ->
            playerView.player = exoPlayer

            exoPlayer.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        // IDLE is also the state after an error or stop(), so readiness is cleared
                        // there too.
                        Player.STATE_IDLE -> {
                            isPlayerReady = false
                        }
                        Player.STATE_BUFFERING -> {
                            showLoading(true)
                            isPlayerReady = false
                        }
                        // READY resets retryCount and reapplies the subtitle setting, since new
                        // media can bring new text tracks; it then runs any deferred switch.
                        Player.STATE_READY -> {
                            showLoading(false)
                            // Player ready - now safe to switch channels
                            isPlayerReady = true
                            retryCount = 0
                            applySubtitlePreference()
                            // Execute pending channel switch if any
                            pendingChannelSwitch?.let { channel ->
                                pendingChannelSwitch = null
                                playChannel(channel)
                            }
                        }
                        // Seeking to 0 and playing restarts the current media item, so a finite
                        // stream loops rather than stopping.
                        Player.STATE_ENDED -> {
                            // Live stream ended - try to play again
                            exoPlayer.seekTo(0)
                            exoPlayer.play()
                        }
                    }
                }

                // Every ExoPlayer error goes through handleError's bounded retry.
                override fun onPlayerError(error: PlaybackException) {
                    handleError(error)
                }

                override fun onTracksChanged(tracks: Tracks) {
                    Log.d(TAG, "Tracks changed")
                }
            })

            // Start playback as soon as the player is ready
            exoPlayer.playWhenReady = true
        }
    }

    /**
     * Shows the spinner, which a player state callback or showError later clears. The coroutine
     * runs on lifecycleScope, so it is cancelled if the activity is destroyed mid-load.
     */
    private fun loadContent() {
        showLoading(true)

        lifecycleScope.launch {
            // The branches take the first configured source: a playlist URL, else a single stream
            // wrapped as channel number 1, else failure.
            val success = if (Config.PLAYLIST_URL.isNotEmpty()) {
                // Load from M3U playlist
                channelManager.loadFromUrl(Config.PLAYLIST_URL)
            } else if (Config.SINGLE_STREAM_URL.isNotEmpty()) {
                // Fallback to single stream
                channelManager.setChannels(listOf(
                    Channel(
                        id = "single",
                        number = 1,
                        name = Config.SINGLE_STREAM_NAME,
                        streamUrl = Config.SINGLE_STREAM_URL
                    )
                ))
                true
            } else {
                Log.e(TAG, "No playlist or stream URL configured")
                false
            }

            // isInitialized is set before playback starts, so onStart/onResume and the OK key
            // treat the app as loaded. The background refresh starts only once a first list
            // exists.
            if (success) {
                Log.d(TAG, "Loaded ${channelManager.getChannelCount()} channels")
                isInitialized = true

                // Start background playlist refresh
                playlistRefreshManager.start()

                // Start playing
                playCurrentChannel()

                // Load EPG in background
                if (Config.EPG_URL.isNotEmpty()) {
                    // The EPG loads in a child coroutine, so playback does not wait for it; until
                    // it finishes, the info overlay may show no program data.
                    launch {
                        epgManager.loadFromUrl(Config.EPG_URL)
                    }
                }
            } else {
                // With the error text visible and isInitialized false, OK leads to retryPlayback,
                // which calls loadContent again.
                showError("Failed to load channels. Press OK to retry.")
            }
        }
    }

    private fun playCurrentChannel() {
        // Returns silently when ChannelManager has no current channel, for example after an empty
        // list.
        val channel = channelManager.getCurrentChannel() ?: return
        playChannel(channel)
    }

    /**
     * The shared path for every channel change. Resetting retryCount gives each channel a fresh 5
     * retries, the engine is chosen from the URL by VlcPlayerManager.isVlcStream, and the info
     * overlay is shown whichever engine plays.
     */
    private fun playChannel(channel: Channel) {
        Log.d(TAG, "Playing channel: ${channel.name} - ${channel.streamUrl}")

        showLoading(true)
        hideError()
        retryCount = 0

        // Update notification
        playbackService?.updateNotification(channel.name)

        // Update analytics
        analyticsManager.setCurrentChannel(channel)

        // Choose player based on stream type
        if (VlcPlayerManager.isVlcStream(channel.streamUrl)) {
            playWithVlc(channel)
        } else {
            playWithExoPlayer(channel)
        }

        // Update overlay
        showChannelInfo(channel)
    }

    /**
     * Play using VLC (for streams that VlcPlayerManager.isVlcStream accepts)
     */
    private fun playWithVlc(channel: Channel) {
        // ExoPlayer is stopped and cleared only on a move from ExoPlayer to VLC; back-to-back VLC
        // channels just pass a new URL to VLC.
        Log.d(TAG, "Using VLC for: ${channel.streamUrl}")

        // Stop ExoPlayer if running
        if (!isUsingVlc) {
            player.stop()
            player.clearMediaItems()
        }

        isUsingVlc = true

        // Show VLC surface, hide ExoPlayer surface
        playerView.visibility = View.GONE
        vlcSurface.visibility = View.VISIBLE

        // Acquire multicast lock for UDP/RTP/IGMP streams
        if (channel.streamUrl.lowercase().let {
            it.startsWith("udp://") || it.startsWith("rtp://") || it.startsWith("igmp://")
        }) {
            multicastLock.acquire()
        }

        // Play with VLC
        vlcPlayer.play(channel.streamUrl)
    }

    /**
     * Play using ExoPlayer (for HTTP/HLS streams)
     */
    private fun playWithExoPlayer(channel: Channel) {
        // VLC is stopped and the multicast lock released only on a move from VLC to ExoPlayer.
        Log.d(TAG, "Using ExoPlayer for: ${channel.streamUrl}")

        // Stop VLC if running
        if (isUsingVlc) {
            vlcPlayer.stop()
            multicastLock.release()
        }

        isUsingVlc = false

        // Show ExoPlayer surface, hide VLC surface
        vlcSurface.visibility = View.GONE
        playerView.visibility = View.VISIBLE

        // A new factory is built for each channel, with a 15 s connect timeout and a 30 s read
        // timeout; cross-protocol redirects let http and https redirect to each other.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(Config.CONNECT_TIMEOUT_SECONDS * 1000)
            .setReadTimeoutMs(Config.READ_TIMEOUT_SECONDS * 1000)
            .setUserAgent("GarsalioTV/1.0")
            .setAllowCrossProtocolRedirects(true)

        // Detect HLS streams
        val uri = Uri.parse(channel.streamUrl)
        // HLS is chosen if the URL contains "m3u8" anywhere. For example, ".../live.m3u8?token=x"
        // and ".../m3u8/feed" both go to HlsMediaSource, and ".../stream.ts" goes to
        // ProgressiveMediaSource.
        val mediaSource: BaseMediaSource = if (channel.streamUrl.contains(".m3u8") ||
                                               channel.streamUrl.contains("m3u8")) {
            HlsMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri))
        } else {
            ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(MediaItem.fromUri(uri))
        }

        // setMediaSource replaces the previous item, and prepare must come before play for the new
        // source to load.
        player.setMediaSource(mediaSource)
        player.prepare()
        player.play()
    }

    /**
     * Every VLC callback is wrapped in runOnUiThread, so views and the shared state fields are
     * only touched on the main thread.
     */
    private fun setupVlcCallbacks() {
        vlcPlayer.onPrepared = {
            runOnUiThread {
                showLoading(false)
                isPlayerReady = true
            }
        }

        vlcPlayer.onPlaying = {
            runOnUiThread {
                showLoading(false)
                isPlayerReady = true
                retryCount = 0
                hideError()
            }
        }

        vlcPlayer.onBuffering = { buffering ->
            runOnUiThread {
                // The value is a percentage: 45 shows the spinner and 100 hides it.
                if (buffering < 100) {
                    showLoading(true)
                } else {
                    showLoading(false)
                }
            }
        }

        vlcPlayer.onError = { error ->
            runOnUiThread {
                Log.e(TAG, "VLC error: $error")
                handleVlcError()
            }
        }

        vlcPlayer.onStopped = {
            runOnUiThread {
                isPlayerReady = false
            }
        }
    }

    /**
     * Mirrors handleError for VLC and shares the same retryCount. The first error shows "Retrying
     * (1/5)" and retries after 3 s; after the fifth retry, the next error shows the final message
     * and stops retrying.
     */
    private fun handleVlcError() {
        showLoading(false)
        isPlayerReady = false

        if (retryCount < Config.MAX_RETRIES) {
            retryCount++
            showError("Connection error. Retrying ($retryCount/${Config.MAX_RETRIES})...")

            handler.postDelayed({
                // Skips the retry if the activity is finishing or destroyed; onDestroy also clears
                // the handler.
                if (!isFinishing && !isDestroyed) {
                    hideError()
                    vlcPlayer.retry()
                }
            }, Config.RETRY_DELAY_MS)
        } else {
            showError("Failed to connect. Press OK to retry or change channel.")
        }
    }

    private fun showChannelInfo(channel: Channel) {
        // EPG data is keyed by tvgId when the playlist supplied one, and by the channel id
        // otherwise.
        val channelEpgId = channel.tvgId ?: channel.id
        val currentProgram = epgManager.getCurrentProgram(channelEpgId)
        val nextProgram = epgManager.getNextProgram(channelEpgId)
        channelInfoOverlay.show(channel, currentProgram, nextProgram)
    }

    /**
     * If a refreshed playlist is waiting, it is applied in a coroutine and the switch runs only
     * after that. The index points into the list the caller saw, so the switch goes to the same
     * channel, by id or stream URL, in the new list, and to none if it is gone. Otherwise the
     * switch is synchronous.
     */
    private fun switchToChannel(index: Int) {
        // Check for pending playlist update before switching
        if (playlistRefreshManager.hasPendingUpdate()) {
            val channel = channelManager.getChannel(index)
            lifecycleScope.launch {
                playlistRefreshManager.applyPendingUpdate()
                val newIndex = channelManager.getChannels()
                    .indexOfFirst { it.id == channel?.id || it.streamUrl == channel?.streamUrl }
                if (newIndex >= 0) performChannelSwitch(newIndex)
            }
        } else {
            performChannelSwitch(index)
        }
    }

    private fun performChannelSwitch(index: Int) {
        // A null from ChannelManager leaves playback, timers and error state untouched.
        val channel = channelManager.switchToChannel(index) ?: return
        // Reset keep-alive timer on channel switch
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(keepAliveRunnable, Config.KEEP_ALIVE_INTERVAL_SECONDS * 1000L)
        hideError()
        retryCount = 0
        playChannel(channel)
    }

    private fun switchToChannelNumber(number: Int) {
        // Linear search by channel number, where the first match wins if numbers repeat. For
        // example, number 7 stored at index 3 becomes switchToChannel(3).
        val index = channelManager.getChannels().indexOfFirst { it.number == number }
        if (index >= 0) {
            switchToChannel(index)
        } else {
            Toast.makeText(this, "Channel $number not found", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Does nothing without channels; otherwise it uses the same apply-pending-update-then-switch
     * pattern as switchToChannel.
     */
    private fun nextChannel() {
        if (!channelManager.hasChannels()) return

        // Check for pending playlist update
        if (playlistRefreshManager.hasPendingUpdate()) {
            lifecycleScope.launch {
                playlistRefreshManager.applyPendingUpdate()
                performNextChannel()
            }
        } else {
            performNextChannel()
        }
    }

    private fun performNextChannel() {
        // Resets timers and retry state the same way as performChannelSwitch; which channel comes
        // next is decided by ChannelManager.nextChannel.
        val channel = channelManager.nextChannel() ?: return
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(keepAliveRunnable, Config.KEEP_ALIVE_INTERVAL_SECONDS * 1000L)
        hideError()
        retryCount = 0
        playChannel(channel)
    }

    /**
     * Mirror of nextChannel for the previous channel.
     */
    private fun previousChannel() {
        if (!channelManager.hasChannels()) return

        // Check for pending playlist update
        if (playlistRefreshManager.hasPendingUpdate()) {
            lifecycleScope.launch {
                playlistRefreshManager.applyPendingUpdate()
                performPreviousChannel()
            }
        } else {
            performPreviousChannel()
        }
    }

    private fun performPreviousChannel() {
        val channel = channelManager.previousChannel() ?: return
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(keepAliveRunnable, Config.KEEP_ALIVE_INTERVAL_SECONDS * 1000L)
        hideError()
        retryCount = 0
        playChannel(channel)
    }

    /**
     * Flips the flag, applies it at once, and shows a toast with the new state.
     */
    private fun toggleSubtitles() {
        subtitlesEnabled = !subtitlesEnabled
        applySubtitlePreference()
        val status = if (subtitlesEnabled) "ON" else "OFF"
        Toast.makeText(this, "Subtitles: $status", Toast.LENGTH_SHORT).show()
    }

    /**
     * buildUpon copies the current parameters, so only the text-track setting changes. This
     * affects ExoPlayer only; VLC playback is not touched.
     */
    private fun applySubtitlePreference() {
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
            .build()
    }

    /**
     * Up to 5 automatic retries, 3 s apart; each one calls prepare on the same media source, which
     * the player still holds after the error.
     */
    private fun handleError(error: PlaybackException) {
        Log.e(TAG, "Playback error: ${error.message}", error)
        showLoading(false)
        isPlayerReady = false

        if (retryCount < Config.MAX_RETRIES) {
            retryCount++
            showError("Connection error. Retrying ($retryCount/${Config.MAX_RETRIES})...")

            handler.postDelayed({
                if (!isFinishing && !isDestroyed) {
                    hideError()
                    player.prepare()
                    player.play()
                }
            }, Config.RETRY_DELAY_MS)
        } else {
            showError("Failed to connect. Press OK to retry or change channel.")
        }
    }

    /**
     * errorText visibility is also the signal that makes the OK key call retryPlayback.
     */
    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    private fun hideError() {
        errorText.visibility = View.GONE
    }

    private fun showLoading(show: Boolean) {
        loadingIndicator.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * A manual retry resets the counter, so up to 5 more automatic retries follow. It reloads the
     * channel list if it never loaded, and otherwise restarts whichever engine was last used.
     */
    private fun retryPlayback() {
        retryCount = 0
        hideError()
        // Channels were never loaded: retry loading the playlist
        if (!isInitialized) {
            loadContent()
            return
        }
        showLoading(true)
        if (isUsingVlc) {
            vlcPlayer.retry()
        } else {
            player.prepare()
            player.play()
        }
    }

    /**
     * While the guide is open, it receives every key through dispatchKeyEvent first; the !! assumes
     * the framework passed a non-null event. Keys that it leaves go on to the branches below, and
     * keys that no branch handles fall through to super.onKeyDown.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d(TAG, "Key pressed: $keyCode")

        // Handle overlay navigation first
        if (epgGuideOverlay.isShowing && epgGuideOverlay.dispatchKeyEvent(event!!)) {
            return true
        }

        when (keyCode) {
            // D-Pad navigation
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (!epgGuideOverlay.isShowing) {
                    nextChannel()
                    return true
                }
            }
            KeyEvent.KEYCODE_PAGE_UP,
            KeyEvent.KEYCODE_CHANNEL_UP -> {
                nextChannel()
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (!epgGuideOverlay.isShowing) {
                    previousChannel()
                    return true
                }
            }
            KeyEvent.KEYCODE_PAGE_DOWN,
            KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                previousChannel()
                return true
            }

            // Seeking
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                if (!epgGuideOverlay.isShowing) {
                    player.seekBack()
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                if (!epgGuideOverlay.isShowing) {
                    player.seekForward()
                    return true
                }
            }

            // Enter/OK
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                // OK has a priority order: a visible error triggers a retry; otherwise it hides
                // the info overlay if shown, or shows it for the current channel.
                if (errorText.isVisible) {
                    retryPlayback()
                } else if (channelInfoOverlay.isShowing) {
                    channelInfoOverlay.hide()
                } else {
                    channelManager.getCurrentChannel()?.let { showChannelInfo(it) }
                }
                return true
            }

            // EPG Guide
            KeyEvent.KEYCODE_G,
            KEYCODE_FIRETV_MENU,
            KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_GUIDE,
            KeyEvent.KEYCODE_PROG_GREEN,
            KeyEvent.KEYCODE_TV_DATA_SERVICE -> {
                if (!epgGuideOverlay.isShowing) {
                    epgGuideOverlay.show()
                } else {
                    epgGuideOverlay.hide()
                }
                return true
            }
            KeyEvent.KEYCODE_SETTINGS -> {
                if (!epgGuideOverlay.isShowing) {
                    epgGuideOverlay.show()
                } else {
                    epgGuideOverlay.hide()
                }
                return true
            }

            // Info
            KeyEvent.KEYCODE_I,
            KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_INFO,
            KeyEvent.KEYCODE_PROG_BLUE -> {
                // Info keys toggle the channel info overlay; Home, Search and Assist below only
                // show it.
                if (!channelInfoOverlay.isShowing) {
                    channelManager.getCurrentChannel()?.let { showChannelInfo(it) }
                } else {
                    channelInfoOverlay.hide()
                }
                return true
            }
            KEYCODE_FIRETV_HOME -> {
                channelManager.getCurrentChannel()?.let { showChannelInfo(it) }
                return true
            }
            KeyEvent.KEYCODE_SEARCH,
            KeyEvent.KEYCODE_ASSIST -> {
                channelManager.getCurrentChannel()?.let { showChannelInfo(it) }
                return true
            }

            // Number keys for direct channel entry
            KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> {
                numberInputOverlay.appendDigit(0)
                return true
            }
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1 -> {
                numberInputOverlay.appendDigit(1)
                return true
            }
            KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2 -> {
                numberInputOverlay.appendDigit(2)
                return true
            }
            KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3 -> {
                numberInputOverlay.appendDigit(3)
                return true
            }
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_4 -> {
                numberInputOverlay.appendDigit(4)
                return true
            }
            KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_NUMPAD_5 -> {
                numberInputOverlay.appendDigit(5)
                return true
            }
            KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_NUMPAD_6 -> {
                numberInputOverlay.appendDigit(6)
                return true
            }
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_7 -> {
                numberInputOverlay.appendDigit(7)
                return true
            }
            KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_NUMPAD_8 -> {
                numberInputOverlay.appendDigit(8)
                return true
            }
            KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_NUMPAD_9 -> {
                numberInputOverlay.appendDigit(9)
                return true
            }

            // Back/Exit
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_ESCAPE -> {
                when {
                    numberInputOverlay.isShowing -> numberInputOverlay.clear()
                    channelInfoOverlay.isShowing -> channelInfoOverlay.hide()
                    epgGuideOverlay.isShowing -> epgGuideOverlay.hide()
                }
                return true
            }

            // Subtitles
            KeyEvent.KEYCODE_C,
            KeyEvent.KEYCODE_S,
            KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_CAPTIONS,
            KeyEvent.KEYCODE_PROG_YELLOW,
            KeyEvent.KEYCODE_TV_TELETEXT -> {
                toggleSubtitles()
                return true
            }

            // Mute/Volume - let system handle
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_VOLUME_MUTE -> {
                // Volume keys are passed to super so the system adjusts the volume.
                return super.onKeyDown(keyCode, event)
            }

            // Force playlist refresh (red key)
            KeyEvent.KEYCODE_PROG_RED -> {
                Toast.makeText(this, "Refreshing playlist...", Toast.LENGTH_SHORT).show()
                // Starts a refresh at once; the result is held as a pending update until the next
                // channel switch.
                playlistRefreshManager.refreshNow()
                return true
            }

            // Play/Pause
            KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                // These transport keys act on ExoPlayer only.
                if (player.isPlaying) {
                    player.pause()
                } else {
                    player.play()
                }
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                player.play()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                player.pause()
                return true
            }
            KeyEvent.KEYCODE_MEDIA_STOP -> {
                player.stop()
                return true
            }
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Returning true consumes every touch, matching the touch listener on playerView.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consume all touch events
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when {
            numberInputOverlay.isShowing -> numberInputOverlay.clear()
            channelInfoOverlay.isShowing -> channelInfoOverlay.hide()
            epgGuideOverlay.isShowing -> epgGuideOverlay.hide()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Show current channel info on new intents
        channelManager.getCurrentChannel()?.let { showChannelInfo(it) }
    }

    override fun onStart() {
        super.onStart()
        // Resumes ExoPlayer only after channels have loaded; onPause and onStop do not pause, so
        // audio keeps playing in the background.
        if (::player.isInitialized && isInitialized) {
            player.play()
        }
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // Hides the system bars again and resumes ExoPlayer under the same conditions as onStart.
        if (::player.isInitialized && isInitialized) {
            player.play()
        }
    }

    override fun onPause() {
        super.onPause()
        // Playback is not paused here
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * The handler is cleared first so no retry or keep-alive runs against released players. The
     * service is unbound before being stopped, and each player is released only if it was created.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)

        // Stop managers
        playlistRefreshManager.stop()
        analyticsManager.destroy()

        // Unbind service
        if (serviceBound) {
            unbindService(serviceConnection)
            serviceBound = false
        }

        // Stop service
        stopService(Intent(this, PlaybackService::class.java))

        // Release players
        if (::vlcPlayer.isInitialized) {
            vlcPlayer.release()
        }
        if (::multicastLock.isInitialized) {
            multicastLock.forceRelease()
        }
        if (::player.isInitialized) {
            player.release()
        }
    }
}
