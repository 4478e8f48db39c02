/*
 * Unit tests of Channel.parseM3U, run without Robolectric. They cover attribute and name parsing,
 * numbering, ids that stay the same across reorders, and skipped lines.
 */
package com.garsalio.tv

import com.garsalio.tv.models.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChannelTest {

    @Test
    fun readsTheAttributesAndTheNameAfterThem() {
        // The tvg-name value holds a comma inside quotes, yet the name is still "News HD" because
        // quoted attributes are stripped before the comma is searched; the \r\n endings are
        // trimmed away.
        val channel = Channel.parseM3U(
            "#EXTM3U\n#EXTINF:-1 tvg-id=\"news.hd\" tvg-name=\"News, HD\" tvg-logo=\"http://logo/n.png\" tvg-chno=\"12\" group-title=\"A\",News HD\r\nhttp://host/news.m3u8\r\n"
        ).single()
        assertEquals(Channel("news.hd", 12, "News HD", "http://host/news.m3u8", "news.hd", "http://logo/n.png"), channel)
    }

    @Test
    fun numbersByPositionWhereNoChannelNumberIsGiven() {
        // "x" is not a number, so Two falls back to its position 2; Three keeps its explicit 9.
        val channels = Channel.parseM3U("#EXTINF:-1,One\nudp://a\n#EXTINF:-1 tvg-chno=\"x\",Two\nudp://b\n#EXTINF:-1 tvg-chno=\"9\",Three\nudp://c\n")
        assertEquals(listOf(1, 2, 9), channels.map { it.number })
        assertNull(channels[0].tvgId)
        assertNull(channels[0].logoUrl)
    }

    @Test
    fun keepsTheIdWhenThePlaylistIsReordered() {
        // One has no tvg-id, so its id is its name in both lists; Two's id comes from tvg-id
        // whatever its position or number.
        val first = Channel.parseM3U("#EXTINF:-1,One\nudp://a\n#EXTINF:-1 tvg-id=\"two\",Two\nudp://b\n")
        val reordered = Channel.parseM3U("#EXTINF:-1 tvg-id=\"two\" tvg-chno=\"5\",Two\nudp://b\n#EXTINF:-1,One\nudp://a\n")
        assertEquals(first.map { it.id }.toSet(), reordered.map { it.id }.toSet())
        assertEquals(first[1].id, reordered[0].id)
    }

    @Test
    fun skipsEntriesWithoutAUrlAndLinesWithoutAnEntry() {
        // The orphan URL has no entry before it. "No url" is replaced by the next #EXTINF, the
        // comment and blank line are skipped, and Last has no URL. Kept therefore gets number 1,
        // because positions count only added entries.
        val channels = Channel.parseM3U("#EXTM3U\nhttp://orphan\n#EXTINF:-1,No url\n#EXTINF:-1,Kept\n# comment\n\nhttp://kept\n#EXTINF:-1,Last\n")
        assertEquals(listOf("Kept"), channels.map { it.name })
        assertEquals(1, channels[0].number)
        assertTrue(Channel.parseM3U("not a playlist").isEmpty())
        assertTrue(Channel.parseM3U("").isEmpty())
    }
}
