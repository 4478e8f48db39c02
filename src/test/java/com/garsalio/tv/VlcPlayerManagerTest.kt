/*
 * Checks which addresses VlcPlayerManager hands to VLC, and that retry replays the last stream
 * only until stop. Playing events arrive on the main looper, so waitFor runs that looper until
 * they are counted.
 */
package com.garsalio.tv

import com.garsalio.tv.player.VlcPlayerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VlcPlayerManagerTest {

    @Test
    fun takesTheVlcSchemesInAnyCase() {
        for (scheme in listOf("udp", "rtp", "igmp", "rtsp", "mms", "mmsh", "UDP", "Rtsp")) {
            assertTrue(scheme, VlcPlayerManager.isVlcStream("$scheme://host:1234/x"))
        }
        for (url in listOf("http://host/live.m3u8", "https://host/a.ts", "file:///udp://x", "")) {
            assertFalse(url, VlcPlayerManager.isVlcStream(url))
        }
    }

    @Test
    fun retriesTheLastStreamButNothingAfterStop() {
        val vlc = VlcPlayerManager(app)
        var playing = 0
        vlc.onPlaying = { playing++ }
        vlc.initialize()
        vlc.play("udp://@239.0.0.1:1234")
        waitFor { playing == 1 }
        vlc.retry()
        waitFor { playing == 2 }
        vlc.stop()
        vlc.retry()
        // The sleep lets any thread started by retry post back, and advance runs it, so a stray
        // replay would raise playing to 3.
        Thread.sleep(200)
        advance(100)
        assertEquals(2, playing)
    }
}
