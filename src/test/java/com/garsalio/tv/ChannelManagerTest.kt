/*
 * Tests ChannelManager loading a playlist from a URL served by MockWebServer and from a file. They
 * also cover falling back to a cached playlist when the server errors or returns an empty list,
 * and the failure left when no usable cache exists.
 */
package com.garsalio.tv

import com.garsalio.tv.player.ChannelManager
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelManagerTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun loadsAPlaylistFromAUrl() = runBlocking {
        server.enqueue(MockResponse().setBody(PLAYLIST))
        val manager = ChannelManager(app)
        assertTrue(manager.loadFromUrl(server.url("/playlist.m3u8").toString()))
        assertEquals(listOf("News", "Sport", "Movies"), manager.getChannels().map { it.name })
        // The playlist request must carry this User-Agent.
        assertEquals("GarsalioTV/1.0", server.takeRequest().getHeader("User-Agent"))
    }

    @Test
    fun loadsAPlaylistFromAFile() = runBlocking {
        val file = File(app.cacheDir, "list.m3u").apply { writeText(PLAYLIST) }
        val manager = ChannelManager(app)
        assertTrue(manager.loadFromFile(file))
        // 7 is a channel number rather than a position, since the list has only three entries.
        assertEquals("Movies", manager.switchToChannelNumber(7)!!.name)
        // A file that doesn't exist makes the load report false.
        assertFalse(manager.loadFromFile(File(app.cacheDir, "missing.m3u")))
    }

    @Test
    fun fallsBackToTheCacheOnAnHttpErrorOrAnEmptyList() = runBlocking {
        // With the saved index 2, the cache load resumes on the third entry, Movies.
        cachePlaylist(PLAYLIST, lastIndex = 2)
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("#EXTM3U\n"))
        val manager = ChannelManager(app)
        // The first request gets 500, so the load still reports true by using the cache.
        assertTrue(manager.loadFromUrl(server.url("/a").toString()))
        assertEquals("Movies", manager.getCurrentChannel()!!.name)
        // Clearing the channels first means the count of 3 can only come from the cache, after the
        // second response parsed to no entries.
        manager.setChannels(emptyList())
        assertTrue(manager.loadFromUrl(server.url("/b").toString()))
        assertEquals(3, manager.getChannelCount())

        cachePlaylist("")
        server.enqueue(MockResponse().setResponseCode(404))
        // An empty cache together with a 404 leaves nothing to load, so the result is false.
        assertFalse(ChannelManager(app).loadFromUrl(server.url("/c").toString()))
    }
}
