/*
 * Holds the app's build-time settings as constants in one object: source URLs, refresh schedule,
 * optional HTTP auth, playback, UI timing, remote and touch handling, system networking values and
 * analytics. Every entry is a const val, so its value is inlined wherever it is read; changing one
 * needs a rebuild, and nothing can alter it at runtime. Units are carried by the name suffix: MS
 * for milliseconds, SECONDS and HOURS, while the refresh hour and minute are clock fields.
 * EpgManager takes its URL as a parameter and keeps its own six-hour cache limit and user-agent
 * literal instead of reading them here.
 */
package com.garsalio.tv

/**
 * Garsalio TV Configuration
 * 
 * ╔════════════════════════════════════════════════════════════════════════╗
 * ║  IMPORTANT: UPDATE YOUR URLS BELOW                                      ║
 * ║                                                                          ║
 * ║  1. PLAYLIST_URL: Your .m3u8 playlist URL                               ║
 * ║  2. EPG_URL: Your .xml or .xml.gz EPG guide URL                         ║
 * ╚════════════════════════════════════════════════════════════════════════╝
 */
object Config {
    
    // ============================================
    // USER - UPDATE THESE WITH YOUR URLS!
    // ============================================
    
    /**
     * M3U Playlist URL
     * This should be a direct link to your .m3u8 file
     */
    const val PLAYLIST_URL = "https://media.example/playlist.m3u8"
    
    /**
     * EPG (TV Guide) URL
     * This should be a direct link to your .xml or .xml.gz file
     */
    const val EPG_URL = "https://media.example/guide.xml"
    
    /**
     * Alternative: Single stream URL (if not using M3U playlist)
     */
    const val SINGLE_STREAM_URL = ""
    /**
     * Label that goes with SINGLE_STREAM_URL, the alternative to loading channels from
     * PLAYLIST_URL.
     */
    const val SINGLE_STREAM_NAME = "Live TV"
    
    // ============================================
    // Playlist Settings
    // ============================================
    
    /** Auto-refresh playlist in background */
    const val PLAYLIST_AUTO_REFRESH = true
    
    /** Hour of day to refresh playlist (0-23, 3 = 3:00 AM) */
    const val PLAYLIST_REFRESH_HOUR = 3
    
    /** Minute of refresh (0-59) */
    const val PLAYLIST_REFRESH_MINUTE = 0
    
    /** Hours between EPG refreshes */
    const val EPG_REFRESH_HOURS = 6
    
    // ============================================
    // Authentication (if your streams need it)
    // ============================================
    
    /** Enable HTTP auth for playlist/streams */
    const val HTTP_AUTH_ENABLED = false
    
    /** Username for HTTP auth (if enabled) */
    const val HTTP_AUTH_USERNAME = ""
    
    /** Password for HTTP auth (if enabled) */
    const val HTTP_AUTH_PASSWORD = ""
    
    // ============================================
    // Playback Settings
    // ============================================
    
    /** Start playing automatically when app launches */
    const val AUTO_PLAY = true
    
    /** Remember the last watched channel and restore on startup */
    const val REMEMBER_LAST_CHANNEL = true
    
    /** Buffer size in milliseconds */
    const val BUFFER_DURATION_MS = 5000L  // 5 seconds
    
    /** Max retries */
    const val MAX_RETRIES = 5
    
    /** Retry delay in milliseconds */
    const val RETRY_DELAY_MS = 3000L
    
    /** Enable subtitles by default */
    const val SUBTITLES_ENABLED_DEFAULT = false
    
    // ============================================
    // UI Settings
    // ============================================
    
    /** Enable channel number input */
    const val ENABLE_NUMBER_INPUT = true
    
    /** Number input timeout */
    const val NUMBER_INPUT_TIMEOUT_MS = 2000L
    
    /** TV Guide auto-hide timeout */
    const val GUIDE_AUTO_HIDE_MS = 30000L
    
    /** Channel info display duration */
    const val INFO_DISPLAY_DURATION_MS = 5000L
    
    /** App branding */
    const val APP_NAME = "Garsalio TV"
    
    /** Custom logo display on screen */
    const val SHOW_CUSTOM_LOGO = true
    
    /** Custom logo URL (loads from web) */
    const val CUSTOM_LOGO_URL = "https://media.example/logo.png"
    
    // ============================================
    // Remote Control & Touch
    // ============================================
    
    /** Intercept voice/microphone button */
    const val INTERCEPT_VOICE_BUTTON = true
    
    /** Block system gestures */
    const val BLOCK_SYSTEM_GESTURES = true
    
    /** Enable touch controls on screen */
    const val ENABLE_TOUCH_CONTROLS = false  // Set to true to enable touch
    
    /** Show touch control buttons */
    const val SHOW_TOUCH_BUTTONS = false
    
    // ============================================
    // System
    // ============================================
    
    const val USE_FOREGROUND_SERVICE = true
    /**
     * Like every value in this object, the system settings below are fixed at build time and have
     * no range checks.
     */
    const val KEEP_SCREEN_ON = true
    /**
     * EpgManager sends this same string as its own literal rather than reading this field, so
     * editing it here leaves the EPG request header unchanged.
     */
    const val USER_AGENT = "GarsalioTV/1.0"
    /**
     * Whole seconds, unlike the millisecond values in the playback and UI sections, so any caller
     * must convert them before passing them to a millisecond API.
     */
    const val CONNECT_TIMEOUT_SECONDS = 15
    /**
     * Twice the connect timeout: 15 seconds are allowed to establish a connection, and 30 seconds
     * for reading.
     */
    const val READ_TIMEOUT_SECONDS = 30
    /**
     * Also in seconds, and equal to READ_TIMEOUT_SECONDS at 30.
     */
    const val KEEP_ALIVE_INTERVAL_SECONDS = 30
    
    // ============================================
    // Analytics (optional)
    // ============================================
    
    /** Enable analytics reporting */
    const val ANALYTICS_ENABLED = false
    
    /** Analytics endpoint URL */
    const val ANALYTICS_URL = ""
    
    /** Device ID for analytics */
    const val ANALYTICS_DEVICE_ID = ""
    
    /** Analytics report interval in seconds */
    const val ANALYTICS_INTERVAL_SECONDS = 60
}
