/*
 * Checks stream playback in MainActivity under Robolectric. start caches a playlist of the given
 * URLs and waits until the first channel's info overlay shows. The tests check that the URL picks
 * between the ExoPlayer view and the VLC surface, and that the multicast lock is held only while
 * the udp entry plays. They also cover five retries at 3000 ms spacing followed by waiting for OK,
 * retries from ExoPlayer errors, and transport and subtitle keys.
 */
package com.garsalio.tv

import android.net.wifi.WifiManager
import android.view.KeyEvent
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.garsalio.tv.player.VlcPlayerManager
import java.net.ServerSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val server = MockWebServer()
    /**
     * Kept in a field so tearDown can destroy the activity and its players even when an assertion
     * fails.
     */
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.destroy()
        server.shutdown()
    }

    private fun start(vararg urls: String): MainActivity {
        // Entries are named Channel 1 to Channel n in the order given, with positions as numbers.
        cachePlaylist("#EXTM3U\n" + urls.mapIndexed { i, url -> "#EXTINF:-1,Channel ${i + 1}\n$url\n" }.joinToString(""))
        controller = launch()
        val activity = controller!!.get()
        waitFor { activity.shown(R.id.channel_info_overlay) }
        return activity
    }

    /**
     * Binds a free ephemeral port and closes it again, leaving a port with nothing listening.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    @Test
    fun picksTheEngineByUrlAndHoldsTheMulticastLockForUdp() {
        // A minimal HLS media playlist for the first channel to fetch.
        server.enqueue(MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\nseg.ts\n"))
        val activity = start(server.url("/live/index.m3u8").toString(), "udp://@239.0.0.1:1234", server.url("/movie.ts").toString())
        assertTrue(activity.shown(R.id.player_view))
        assertFalse(activity.shown(R.id.vlc_surface))
        // The server must see the .m3u8 request, so the first entry really went through ExoPlayer.
        assertEquals("/live/index.m3u8", server.takeRequest(10, java.util.concurrent.TimeUnit.SECONDS)?.path)
        // Reads the lock held by the activity's MulticastLockManager, to check its state on each
        // switch.
        val lock = activity.field("multicastLock").field("lock") as WifiManager.MulticastLock

        press(activity, KeyEvent.KEYCODE_DPAD_UP)
        // The udp entry plays on the VLC surface and takes the multicast lock.
        assertTrue(activity.shown(R.id.vlc_surface))
        assertFalse(activity.shown(R.id.player_view))
        assertTrue(lock.isHeld)
        // Waits for the udp load to settle before the next switch.
        waitFor { !activity.shown(R.id.loading_indicator) }

        press(activity, KeyEvent.KEYCODE_DPAD_UP)
        // The http .ts entry goes back to ExoPlayer, and leaving udp releases the lock.
        assertTrue(activity.shown(R.id.player_view))
        assertFalse(lock.isHeld)
    }

    @Test
    fun retriesAFailingStreamFiveTimesThenWaitsForOk() {
        val port = closedPort()
        val activity = start("rtsp://127.0.0.1:$port/live")
        for (attempt in 1..5) {
            // Each failed attempt shows its number out of five, and the next comes 3000 ms later.
            waitFor { activity.text(R.id.error_text) == "Connection error. Retrying ($attempt/5)..." }
            advance(3000)
        }
        waitFor { activity.text(R.id.error_text) == "Failed to connect. Press OK to retry or change channel." }
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        // OK starts a new series from attempt 1.
        waitFor { activity.text(R.id.error_text) == "Connection error. Retrying (1/5)..." }

        // Once the stream plays again, a later drop starts over from the first of five retries.
        ServerSocket(port).use {
            advance(3000)
            val vlc = activity.field("vlcPlayer") as VlcPlayerManager
            waitFor { vlc.isPlaying() }
            // Calling onError directly simulates a drop after playback has resumed, which must
            // start again from attempt 1.
            vlc.onError!!("dropped")
            assertTrue(activity.shown(R.id.error_text))
            assertEquals("Connection error. Retrying (1/5)...", activity.text(R.id.error_text))
        }
    }

    @Test
    fun exoPlayerErrorsRetryToo() {
        val activity = start("http://127.0.0.1:${closedPort()}/live.ts")
        val end = System.currentTimeMillis() + 20_000
        // Polls real time for up to 20 s, advancing the clock and sleeping briefly, because
        // ExoPlayer's loading runs on its own threads.
        while (activity.text(R.id.error_text) != "Connection error. Retrying (1/5)..." && System.currentTimeMillis() < end) {
            advance(100)
            Thread.sleep(5)
        }
        assertEquals("Connection error. Retrying (1/5)...", activity.text(R.id.error_text))
    }

    @Test
    fun transportAndSubtitleKeys() {
        val activity = start(server.url("/movie.ts").toString())
        val player = activity.findViewById<PlayerView>(R.id.player_view).player!!
        // MEDIA_PAUSE clears playWhenReady, SPACE sets it again, and MEDIA_STOP leaves the player
        // idle.
        press(activity, KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertFalse(player.playWhenReady)
        press(activity, KeyEvent.KEYCODE_SPACE)
        assertTrue(player.playWhenReady)
        press(activity, KeyEvent.KEYCODE_MEDIA_STOP)
        assertEquals(Player.STATE_IDLE, player.playbackState)

        // C turns subtitles on by removing text from the disabled track types; CAPTIONS turns them
        // off again.
        press(activity, KeyEvent.KEYCODE_C)
        assertEquals("Subtitles: ON", ShadowToast.getTextOfLatestToast())
        assertFalse(player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))
        press(activity, KeyEvent.KEYCODE_CAPTIONS)
        assertEquals("Subtitles: OFF", ShadowToast.getTextOfLatestToast())
        assertTrue(player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))
    }
}
