/*
 * Tests EpgParser directly and EpgManager over MockWebServer and the cache directory. They cover
 * now and next lookups, XMLTV time handling, and gzip detected either by the .gz name or by the
 * Content-Encoding header. They also check when a cached guide is reused instead of downloaded.
 * Each test builds its own EpgManager. Staleness is simulated by moving the cache file's
 * modification time.
 */
package com.garsalio.tv

import com.garsalio.tv.epg.EpgManager
import com.garsalio.tv.epg.EpgParser
import java.io.File
import java.util.Date
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgTest {
    private val server = MockWebServer()
    /**
     * The cache path the tests expect EpgManager to write; they check it, age it and delete it.
     */
    private val cache = File(app.cacheDir, "epg_cache.xml")

    @After
    fun tearDown() = server.shutdown()

    /**
     * use closes the GZIPOutputStream before the bytes are taken, so the gzip trailer is complete.
     */
    private fun gzip(text: String) = Buffer().write(
        java.io.ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray()
    )

    @Test
    fun loadsAGuideFromAUrlAndGivesNowAndNext() = runBlocking {
        server.enqueue(MockResponse().setBody(guide("news.hd")))
        val epg = EpgManager(app)
        assertTrue(epg.loadFromUrl(server.url("/guide.xml").toString()))
        // "News.HD" still finds "news.hd", so channel lookup is expected to ignore case.
        assertEquals("news.hd now", epg.getCurrentProgram("News.HD")!!.title)
        assertEquals("news.hd next", epg.getNextProgram("news.hd")!!.title)
        val now = System.currentTimeMillis()
        // A two-hour window from now must overlap exactly two programmes.
        assertEquals(2, epg.getProgramsForTimeRange("news.hd", Date(now), Date(now + 7_200_000)).size)
        assertTrue(cache.exists())
    }

    @Test
    fun readsXmltvTimesWithAndWithoutOffsetInTimeOrder() {
        val guide = EpgParser().parse(
            """<tv><programme start="20260101130000 +0100" stop="20260101140000 +0100" channel="a"><title>Second</title><category>News</category><icon src="http://i/2.png"/></programme>
            <programme start="20260101110000" stop="20260101120000" channel="a"><title>First</title></programme>
            <programme start="20260101110000" channel="a"><title>No stop</title></programme>
            <programme start="2026-01-01" stop="20260101120000" channel="a"><title>Bad start</title></programme>
            <programme start="20260101110000" stop="20260101120000" channel="b"></programme></tv>"""
        )
        val programs = guide.getValue("a").programs
        // Second comes first in the document, but sorting by start puts First ahead.
        assertEquals(listOf("First", "Second"), programs.map { it.title })
        assertEquals(1767265200000L, programs[0].startTime.time)
        // Second's 13:00 at +0100 is 12:00 UTC, one hour after First's 11:00 UTC without an
        // offset: 1767268800000 − 1767265200000 = 3,600,000 ms.
        assertEquals(1767268800000L, programs[1].startTime.time)
        assertEquals("News", programs[1].category)
        assertEquals("http://i/2.png", programs[1].iconUrl)
        assertFalse(guide.containsKey("b"))
        // This instant is 1,800,000 ms after First starts, so it falls inside First and before
        // Second.
        assertEquals("First", guide.getValue("a").getCurrentProgram(Date(1767267000000L))!!.title)
        assertEquals("Second", guide.getValue("a").getNextProgram(Date(1767267000000L))!!.title)
    }

    @Test
    fun unpacksGzipByNameAndByContentEncoding() = runBlocking {
        // The first response has no header and is unpacked only because the URL ends in .gz.
        server.enqueue(MockResponse().setBody(gzip(guide("a"))))
        server.enqueue(MockResponse().setBody(gzip(guide("b"))).setHeader("Content-Encoding", "gzip"))
        val epg = EpgManager(app)
        assertTrue(epg.loadFromUrl(server.url("/guide.xml.gz").toString()))
        assertTrue(epg.getCurrentProgram("a") != null)
        // forceRefresh makes the second load download again rather than reuse the guide cached by
        // the first.
        assertTrue(epg.loadFromUrl(server.url("/guide.xml").toString(), forceRefresh = true))
        assertTrue(epg.getCurrentProgram("b") != null)

        // A local file is unpacked by its .gz name as well.
        val file = File(app.cacheDir, "local.xml.gz").apply { writeBytes(gzip(guide("c")).readByteArray()) }
        assertTrue(epg.loadFromFile(file))
        assertTrue(epg.getCurrentProgram("c") != null)
    }

    @Test
    fun reusesAFreshCacheAndAnExpiredOneOnlyWhenTheDownloadFails() = runBlocking {
        cacheGuide(guide("cached"))
        val epg = EpgManager(app)
        assertTrue(epg.loadFromUrl(server.url("/guide.xml").toString()))
        assertTrue(epg.getCurrentProgram("cached") != null)
        // A fresh cache is served without any request reaching the server.
        assertEquals(0, server.requestCount)

        // 7 × 3,600,000 ms makes the cache seven hours old, which the test expects to count as
        // expired, so the next load downloads the "fresh" guide.
        cache.setLastModified(System.currentTimeMillis() - 7 * 3_600_000L)
        server.enqueue(MockResponse().setBody(guide("fresh")))
        assertTrue(epg.loadFromUrl(server.url("/guide.xml").toString()))
        assertTrue(epg.getCurrentProgram("fresh") != null)

        cache.setLastModified(System.currentTimeMillis() - 7 * 3_600_000L)
        // Truncated XML fails to parse. A new manager with no guide in memory must then fall back
        // to the expired cache, which now holds the "fresh" guide.
        server.enqueue(MockResponse().setBody("<tv><programme"))
        val fallback = EpgManager(app)
        assertTrue(fallback.loadFromUrl(server.url("/guide.xml").toString()))
        assertTrue(fallback.getCurrentProgram("fresh") != null)
    }

    @Test
    fun malformedXmlWithoutACacheLoadsNothing() = runBlocking {
        // Without a cache there is nothing to fall back to, so the load fails and no data is held.
        cache.delete()
        server.enqueue(MockResponse().setBody("not xml"))
        val epg = EpgManager(app)
        assertFalse(epg.loadFromUrl(server.url("/guide.xml").toString()))
        assertFalse(epg.hasData())
    }
}
