/*
 * Drives MainActivity under Robolectric through key presses and advanced time, checking on-screen
 * text and visibility. The tests cover the first load and its retry, zapping and the saved index,
 * number entry, the channel info overlay, the guide overlay and the refresh key. Some tests cache
 * a playlist or guide before launch so the activity starts from them. waitFor is used where
 * loading finishes off the main thread.
 */
package com.garsalio.tv

import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.garsalio.tv.databinding.ActivityMainBinding
import com.garsalio.tv.models.Channel
import com.garsalio.tv.player.ChannelManager
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithEveryViewAndRetriesTheListOnOk() {
        val controller = launch()
        val activity = controller.get()
        // Binding the content's first child asserts the layout still has every view the binding
        // requires.
        ActivityMainBinding.bind((activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0))
        // No playlist is cached yet, so the first load ends in the error text.
        waitFor { activity.shown(R.id.error_text) }
        assertEquals("Failed to load channels. Press OK to retry.", activity.text(R.id.error_text))

        cachePlaylist(PLAYLIST)
        // OK retries the load, which this time finds the playlist cached just before.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
        waitFor { activity.shown(R.id.channel_info_overlay) }
        assertEquals("News", activity.text(R.id.channel_name))
        assertFalse(activity.shown(R.id.error_text))
        controller.destroy()
    }

    @Test
    fun playsTheRememberedChannelFromTheCache() {
        val activity = launchPlaying(1).get()
        assertEquals("Sport", activity.text(R.id.channel_name))
        // Index 1 is the second entry, so its shown number is 2.
        assertEquals("2", activity.text(R.id.channel_number))
        assertTrue(activity.shown(R.id.player_view))
    }

    @Test
    fun zapsWithWrapAndRemembersTheIndex() {
        val activity = launchPlaying(2).get()
        // From the last entry, UP wraps to the first; CHANNEL_DOWN then wraps back to the last,
        // and PAGE_DOWN steps back to Sport.
        press(activity, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("News", activity.text(R.id.channel_name))
        press(activity, KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals("Movies", activity.text(R.id.channel_name))
        press(activity, KeyEvent.KEYCODE_PAGE_DOWN)
        assertEquals("Sport", activity.text(R.id.channel_name))

        // A new ChannelManager that is given the same list restores index 1, so the last switch
        // was saved.
        val restored = ChannelManager(app)
        restored.setChannels(Channel.parseM3U(PLAYLIST))
        assertEquals(1, restored.getCurrentIndex())
    }

    @Test
    fun digitsPickTheChannelWithThatNumber() {
        val activity = launchPlaying().get()
        press(activity, KeyEvent.KEYCODE_7)
        assertTrue(activity.shown(R.id.number_input_overlay))
        assertEquals("7", activity.text(R.id.number_text))
        // After 2000 ms the typed number is committed and picks the entry numbered 7.
        advance(2000)
        assertEquals("Movies", activity.text(R.id.channel_name))

        press(activity, KeyEvent.KEYCODE_4)
        advance(2000)
        // No entry has number 4, so the channel stays the same and a toast reports it.
        assertEquals("Channel 4 not found", ShadowToast.getTextOfLatestToast())

        press(activity, KeyEvent.KEYCODE_2)
        // BACK drops the typed digit; even after 2500 ms nothing is switched and the overlay is
        // gone.
        press(activity, KeyEvent.KEYCODE_BACK)
        advance(2500)
        assertFalse(activity.shown(R.id.number_input_overlay))
        assertEquals("Movies", activity.text(R.id.channel_name))

        // A refreshed list waits for the next switch, which applies it; 1 still picks News.
        val server = MockWebServer().apply { enqueue(MockResponse().setBody(PLAYLIST_NEWS_LAST)) }
        runBlocking { (activity.field("channelManager") as ChannelManager).loadInBackground(server.url("/").toString()) }
        press(activity, KeyEvent.KEYCODE_1)
        advance(2000)
        assertEquals("News", activity.text(R.id.channel_name))
        server.shutdown()
    }

    /** Launches on channel 1 with guide data for News and Sport, waiting until the guide has loaded. */
    private fun launchWithGuide(): MainActivity {
        cachePlaylist(PLAYLIST)
        cacheGuide(guide("news.hd", "sport.hd"))
        val activity = launch().get()
        waitFor {
            // Each poll presses SEARCH before reading now_title, so the check keeps reopening the
            // info overlay until it shows the guide's current title.
            press(activity, KeyEvent.KEYCODE_SEARCH)
            activity.text(R.id.now_title) == "news.hd now"
        }
        return activity
    }

    @Test
    fun channelInfoShowsNowAndNextAndHidesItself() {
        val activity = launchWithGuide()
        assertEquals("1", activity.text(R.id.channel_number))
        assertTrue(activity.text(R.id.now_time).matches(Regex("\\d\\d:\\d\\d - \\d\\d:\\d\\d")))
        // About 50 percent, within 2, means the current programme is about half over.
        assertEquals(50.0, activity.findViewById<ProgressBar>(R.id.now_progress).progress.toDouble(), 2.0)
        assertEquals("news.hd next", activity.text(R.id.next_title))
        assertTrue(activity.shown(R.id.next_container))
        advance(5300)
        assertFalse(activity.shown(R.id.channel_info_overlay))
        press(activity, KeyEvent.KEYCODE_I)
        assertTrue(activity.shown(R.id.channel_info_overlay))
        press(activity, KeyEvent.KEYCODE_PROG_BLUE)
        advance(300)
        assertFalse(activity.shown(R.id.channel_info_overlay))
    }

    @Test
    fun guideListsEveryChannelAndPlaysTheSelectedRow() {
        val activity = launchWithGuide()
        press(activity, KeyEvent.KEYCODE_G)
        advance(300)
        // The header shows the focused row's channel: its current title and description, plus the
        // total row count.
        assertEquals("news.hd now", activity.text(R.id.program_title))
        assertEquals("3 channels", activity.text(R.id.channel_count))
        assertEquals("About news.hd", activity.text(R.id.program_description))
        val list = activity.findViewById<RecyclerView>(R.id.channel_list)
        assertEquals(3, list.childCount)
        val sport = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("sport.hd next", sport.findViewById<android.widget.TextView>(R.id.next_playing).text.toString())

        // Moving focus to the Sport row updates the header, and ENTER plays that row and closes
        // the guide.
        sport.requestFocus()
        assertEquals("sport.hd now", activity.text(R.id.program_title))
        press(activity, KeyEvent.KEYCODE_ENTER)
        advance(300)
        assertFalse(activity.shown(R.id.epg_guide_overlay))
        assertEquals("Sport", activity.text(R.id.channel_name))

        // Each key is expected to flip the guide's visibility: GREEN shows it, G hides it,
        // SETTINGS shows it and BACK hides it.
        for (toggle in listOf(KeyEvent.KEYCODE_PROG_GREEN, KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_SETTINGS, KeyEvent.KEYCODE_BACK)) {
            val shown = activity.shown(R.id.epg_guide_overlay)
            press(activity, toggle)
            advance(300)
            assertEquals(!shown, activity.shown(R.id.epg_guide_overlay))
        }
        // The guide is hidden after BACK, and after MENU plus 30.3 s it must still be hidden.
        press(activity, KeyEvent.KEYCODE_MENU)
        advance(30_300)
        assertFalse(activity.shown(R.id.epg_guide_overlay))
    }

    @Test
    fun redKeyStartsARefresh() {
        val activity = launchPlaying().get()
        press(activity, KeyEvent.KEYCODE_PROG_RED)
        // The red key only starts a refresh; the test checks the toast, not the result.
        assertEquals("Refreshing playlist...", ShadowToast.getTextOfLatestToast())
    }
}
