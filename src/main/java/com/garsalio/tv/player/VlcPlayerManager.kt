/*
 * Plays network streams through one LibVLC engine and one MediaPlayer, drawing video onto a
 * SurfaceView and reporting player events through optional callback properties. initialize builds
 * the engine with global options and installs a listener that turns VLC events into those
 * callbacks. play sets up the engine on demand, stops the current item, builds a Media with
 * options for its URL scheme and starts it. attachSurface and detachSurface bind and unbind the
 * video output. The remaining getters and setters pass through to the player and return fixed
 * defaults while it is null, and release tears everything down so that a later play starts over.
 */
package com.garsalio.tv.player

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.SurfaceView
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IVLCVout

/**
 * VLC Player Manager - plays UDP, RTP, IGMP, RTSP and MMS streams through LibVLC
 */
class VlcPlayerManager(private val context: Context) {

    companion object {
        private const val TAG = "VlcPlayerManager"

        fun isVlcStream(url: String): Boolean {
            val lower = url.lowercase()
            return lower.startsWith("udp://") ||
                lower.startsWith("rtp://") ||
                lower.startsWith("igmp://") ||
                lower.startsWith("mms://") ||
                lower.startsWith("rtsp://") ||
                lower.startsWith("mmsh://")
        }
    }

    /**
     * A non-null value marks the engine as built; initialize and play test this field rather than
     * mediaPlayer.
     */
    private var libVLC: LibVLC? = null
    /**
     * Stays null before initialize, after a failed initialize and after release, so every
     * pass-through method below does nothing or returns its default.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var surfaceView: SurfaceView? = null
    /**
     * Kept so detachSurface can remove the same callback instance that attachSurface added.
     */
    private var voutCallback: IVLCVout.Callback? = null
    /**
     * Remembered for retry; stop clears it.
     */
    private var currentUrl: String? = null
    private var isPlaying = false

    // Callbacks
    var onPlaying: (() -> Unit)? = null
    var onStopped: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onBuffering: ((Float) -> Unit)? = null
    /**
     * Fired from the Buffering event each time buffering reaches 100, so it can fire more than
     * once for one stream.
     */
    var onPrepared: (() -> Unit)? = null

    /**
     * Get LibVLC options for streaming (both video and audio)
     */
    private fun getVlcOptions(): ArrayList<String> {
        // These options apply to every media item; play adds per-item options with a ":" prefix on
        // top of them.
        val options = ArrayList<String>()

        // Video options
        options.add("--no-drop-late-frames")
        options.add("--no-skip-frames")

        // Network options
        options.add("--rtsp-tcp")                    // Use TCP for RTSP
        options.add("--network-caching=1000")        // 1 second network buffer
        options.add("--live-caching=1000")           // 1 second live buffer
        options.add("--sout-mux-caching=1000")
        options.add("--udp-timeout=5000")            // 5 second UDP timeout

        // Codec options - prefer MediaCodec decoders, fall back to any
        options.add("--codec=mediacodec_ndk,mediacodec,iomx,all")
        options.add("--deinterlace=0")               // Disable deinterlacing
        options.add("--deinterlace-mode=blend")

        // Audio options
        options.add("--aout=opensles")               // Use OpenSL ES for audio
        options.add("--audio-time-stretch")          // Enable audio time stretching

        // Debug
        options.add("-vvv")                          // Verbose logging

        return options
    }

    /**
     * Initialize LibVLC
     */
    fun initialize() {
        // Makes repeated calls harmless, so play can call this without first checking state.
        if (libVLC != null) return

        try {
            val options = getVlcOptions()
            // If this throws, libVLC stays null and the error goes to onError, so the next play
            // call tries to initialize again.
            libVLC = LibVLC(context, options)
            mediaPlayer = MediaPlayer(libVLC)
            // The callback properties are read when each event arrives, so callbacks assigned
            // after initialize still take effect.
            mediaPlayer?.setEventListener { event ->
                when (event.type) {
                    MediaPlayer.Event.Playing -> {
                        Log.d(TAG, "VLC: Playing")
                        isPlaying = true
                        onPlaying?.invoke()
                    }
                    MediaPlayer.Event.Paused -> {
                        Log.d(TAG, "VLC: Paused")
                        isPlaying = false
                    }
                    MediaPlayer.Event.Stopped -> {
                        Log.d(TAG, "VLC: Stopped")
                        isPlaying = false
                        onStopped?.invoke()
                    }
                    MediaPlayer.Event.EndReached -> {
                        Log.d(TAG, "VLC: End reached")
                        isPlaying = false
                    }
                    MediaPlayer.Event.EncounteredError -> {
                        Log.e(TAG, "VLC: Error encountered")
                        isPlaying = false
                        onError?.invoke("Playback error")
                    }
                    MediaPlayer.Event.Buffering -> {
                        // A percentage, for example 45.0 reaches only onBuffering, while 100.0
                        // also triggers onPrepared.
                        val buffering = event.buffering
                        Log.d(TAG, "VLC: Buffering $buffering%")
                        onBuffering?.invoke(buffering)
                        if (buffering >= 100f) {
                            onPrepared?.invoke()
                        }
                    }
                    MediaPlayer.Event.Vout -> {
                        Log.d(TAG, "VLC: Video output count: ${event.voutCount}")
                    }
                }
            }
            Log.d(TAG, "VLC initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize VLC", e)
            onError?.invoke("Failed to initialize VLC: ${e.message}")
        }
    }

    /**
     * Attach to surface for video output
     */
    fun attachSurface(surface: SurfaceView) {
        surfaceView = surface
        // Does nothing if initialize has not run yet; the surface is still stored, but nothing
        // binds it later, so attach only after initialize.
        mediaPlayer?.vlcVout?.apply {
            setVideoView(surface)
            attachViews()
            // detachSurface removes the callback added here, so attaching again adds no listener.
            addCallback(object : IVLCVout.Callback {
                override fun onSurfacesCreated(vlcVout: IVLCVout) {
                    Log.d(TAG, "VLC surfaces created")
                }
                override fun onSurfacesDestroyed(vlcVout: IVLCVout) {
                    Log.d(TAG, "VLC surfaces destroyed")
                }
            }.also { voutCallback = it })
        }
    }

    /**
     * Detach surface
     */
    fun detachSurface() {
        mediaPlayer?.vlcVout?.detachViews()
        voutCallback?.let { mediaPlayer?.vlcVout?.removeCallback(it) }
        surfaceView = null
    }

    /**
     * Play a stream URL
     */
    fun play(url: String) {
        // Sets up the engine on first use so callers may skip initialize.
        if (libVLC == null) {
            initialize()
        }

        try {
            currentUrl = url
            // Halts the previous stream before its media is replaced.
            mediaPlayer?.stop()

            // Per-item options: udp and igmp URLs get caching and a UDP timeout, rtp gets a
            // timeout, and rtsp forces TCP. mms and mmsh URLs get none of these and use only the
            // global options.
            val media = Media(libVLC, Uri.parse(url)).apply {
                // Add stream-specific options
                when {
                    url.startsWith("udp://") || url.startsWith("igmp://") -> {
                        addOption(":network-caching=1000")
                        addOption(":live-caching=1000")
                        addOption(":udp-timeout=5000")
                    }
                    url.startsWith("rtp://") -> {
                        addOption(":network-caching=1000")
                        addOption(":rtp-timeout=5000")
                    }
                    url.startsWith("rtsp://") -> {
                        addOption(":network-caching=1000")
                        addOption(":rtsp-tcp")
                    }
                }
            }

            mediaPlayer?.setMedia(media)
            // The player keeps its own reference to the media once setMedia has run, so the local
            // handle can be released before play.
            media.release()
            mediaPlayer?.play()

            Log.d(TAG, "Playing: $url")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play: $url", e)
            onError?.invoke("Failed to play: ${e.message}")
        }
    }

    /**
     * Stop playback
     */
    fun stop() {
        // Because this clears currentUrl, a retry after stop does nothing.
        mediaPlayer?.stop()
        isPlaying = false
        currentUrl = null
    }

    /**
     * Pause playback
     */
    fun pause() {
        mediaPlayer?.pause()
    }

    /**
     * Resume playback
     */
    fun resume() {
        mediaPlayer?.play()
    }

    /**
     * Check if currently playing
     */
    fun isPlaying(): Boolean = mediaPlayer?.isPlaying == true

    /**
     * Get current position in milliseconds
     */
    fun getPosition(): Long = mediaPlayer?.time ?: 0L

    /**
     * Get duration in milliseconds
     */
    fun getDuration(): Long = mediaPlayer?.length ?: 0L

    /**
     * Seek to position
     */
    fun seekTo(position: Long) {
        // The position is in milliseconds, the same unit getPosition returns.
        mediaPlayer?.setTime(position)
    }

    /**
     * Set volume
     */
    fun setVolume(volume: Int) {
        mediaPlayer?.setVolume(volume)
    }

    /**
     * Get current volume
     */
    fun getVolume(): Int = mediaPlayer?.volume ?: 100

    /**
     * Set aspect ratio
     */
    fun setAspectRatio(ratio: String?) {
        // The value, including null, is passed to the player unchanged.
        mediaPlayer?.setAspectRatio(ratio)
    }

    /**
     * Set scale (zoom level)
     */
    fun setScale(scale: Float) {
        // The value is passed to the player unchanged.
        mediaPlayer?.setScale(scale)
    }

    /**
     * Get audio track count
     */
    fun getAudioTrackCount(): Int = mediaPlayer?.audioTracksCount ?: 0

    /**
     * Get/Set audio track
     */
    fun getAudioTrack(): Int = mediaPlayer?.audioTrack ?: -1
    /**
     * Takes a VLC track id, such as one read from getAudioTrack; -1 from getAudioTrack means there
     * is no player.
     */
    fun setAudioTrack(index: Int) {
        mediaPlayer?.setAudioTrack(index)
    }

    /**
     * Get subtitle track count
     */
    fun getSubtitleTrackCount(): Int = mediaPlayer?.spuTracksCount ?: 0

    /**
     * Get/Set subtitle track
     */
    fun getSubtitleTrack(): Int = mediaPlayer?.spuTrack ?: -1
    /**
     * Takes a VLC subtitle track id, in the same form getSubtitleTrack returns.
     */
    fun setSubtitleTrack(index: Int) {
        mediaPlayer?.setSpuTrack(index)
    }

    /**
     * Retry playback of the last URL
     */
    fun retry() {
        // Goes through play, so the current item is stopped and the Media is rebuilt with its
        // scheme options; it does nothing before the first play or after stop.
        currentUrl?.let { play(it) }
    }

    /**
     * Release resources
     */
    fun release() {
        // Stops and unbinds the views before the player is released, and releases the player
        // before the engine it was created from.
        stop()
        detachSurface()
        mediaPlayer?.release()
        mediaPlayer = null
        libVLC?.release()
        // Clearing this lets a later play build a fresh engine through initialize.
        libVLC = null
        Log.d(TAG, "VLC released")
    }
}
