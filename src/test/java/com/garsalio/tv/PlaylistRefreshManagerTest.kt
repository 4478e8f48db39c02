/*
 * Tests when PlaylistRefreshManager schedules its timed refresh and how a pending playlist is
 * applied. Refreshes run on a TestScope's virtual clock, and results are collected through the
 * completion listener. Some of the work finishes on real threads outside that clock, so
 * awaitResults sleeps in real time and then runs whatever the scope has queued. The default time
 * zone is shifted so that the wall clock reads a chosen hour. tearDown stops the manager and
 * restores the zone so that later tests see the machine's own zone.
 */
package com.garsalio.tv

import com.garsalio.tv.player.ChannelManager
import com.garsalio.tv.player.PlaylistRefreshManager
import java.util.SimpleTimeZone
import java.util.TimeZone
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Config.PLAYLIST_URL names a host that doesn't resolve here, so each timed refresh reports a failure. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PlaylistRefreshManagerTest {
    /**
     * Kept so tearDown can put back the default zone, which the refresh test changes for the whole
     * JVM.
     */
    private val zone = TimeZone.getDefault()
    private val scope = TestScope()
    private val results = mutableListOf<Boolean>()
    private val channels = ChannelManager(app)
    /**
     * The manager and the last test share this ChannelManager, so hasPendingUpdate reflects what
     * channels loaded in the background.
     */
    private val manager = PlaylistRefreshManager(app, channels, scope).apply { setOnRefreshCompleteListener { results.add(it) } }

    @After
    fun tearDown() {
        manager.stop()
        TimeZone.setDefault(zone)
    }

    /** A zone in which the clock now reads the given hour, to the minute. */
    private fun zoneReading(hour: Int): TimeZone {
        val day = 86_400_000L
        // Kotlin's % keeps the sign of the left side, so the result lies strictly between -day and
        // day; e.g. at 10:30 UTC asking for hour 2 gives 7_200_000 - 37_800_000 = -30_600_000, an
        // offset of -8.5 h under which local time reads 02:00.
        var offset = (hour * 3_600_000L - System.currentTimeMillis() % day) % day
        // These two steps fold the offset into ±12 h, which fits in an Int of milliseconds as
        // SimpleTimeZone requires.
        if (offset > day / 2) offset -= day
        if (offset < -day / 2) offset += day
        return SimpleTimeZone(offset.toInt(), "test")
    }

    /**
     * Gives up after ten seconds of real time, so a result that never comes fails the assertion
     * that follows rather than hanging.
     */
    private fun awaitResults(count: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (results.size < count && System.currentTimeMillis() < end) {
            Thread.sleep(5)
            // runCurrent runs only tasks already due at the current virtual time; the sleep before
            // it lets work on other threads post back first.
            scope.runCurrent()
        }
    }

    @Test
    fun refreshesNextAtTheConfiguredTimeTodayOrTomorrow() {
        // Both pairs point at a refresh at 03:00 local: from 02:00 it is one hour later today, and
        // from 04:00 it is 23 hours later, tomorrow.
        for ((hour, hoursToRefresh) in listOf(2 to 1L, 4 to 23L)) {
            TimeZone.setDefault(zoneReading(hour))
            results.clear()
            manager.start()
            // Nothing may fire a minute early, and the next two minutes must bring the refresh, a
            // window that absorbs the time passed since zoneReading.
            scope.advanceTimeBy(hoursToRefresh * 3_600_000L - 60_000)
            assertTrue(results.isEmpty())
            scope.advanceTimeBy(120_000)
            awaitResults(1)
            assertEquals(listOf(false), results)
            // Stopping here lets the next pair's start build a fresh schedule in its own zone.
            manager.stop()
        }
    }

    @Test
    fun stopEndsTheSchedule() {
        manager.start()
        manager.stop()
        // Two days would cover any daily refresh; the sleep and runCurrent give a stray one time
        // to report before results is checked.
        scope.advanceTimeBy(48 * 3_600_000L)
        Thread.sleep(100)
        scope.runCurrent()
        assertTrue(results.isEmpty())
    }

    @Test
    fun aFailedRefreshLeavesNothingPending() {
        manager.refreshNow()
        awaitResults(1)
        assertEquals(listOf(false), results)
        assertFalse(manager.hasPendingUpdate())
    }

    @Test
    fun aPendingListKeepsTheViewerOnTheSameChannel() = runBlocking {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(PLAYLIST))
        server.enqueue(MockResponse().setBody(PLAYLIST_NEWS_LAST))
        channels.loadFromUrl(server.url("/a.m3u").toString())
        channels.switchToChannel(1)
        // The new list is held, not applied, so the viewer is still on Sport at index 1.
        assertTrue(channels.loadInBackground(server.url("/b.m3u").toString()))
        assertEquals("Sport", channels.getCurrentChannel()!!.name)
        assertTrue(manager.hasPendingUpdate())
        assertTrue(manager.applyPendingUpdate())
        // In the reordered list Sport is first, so the current index follows the channel to 0
        // instead of staying at 1.
        assertEquals(listOf("Sport", "Movies", "News"), channels.getChannels().map { it.name })
        assertEquals(0, channels.getCurrentIndex())
        assertEquals("Sport", channels.getCurrentChannel()!!.name)
        assertFalse(manager.hasPendingUpdate())
        server.shutdown()
    }
}
