/*
 * Turns an XMLTV document into per-channel guides in one forward pass of a pull parser. parse
 * walks the events and hands each programme start tag to readProgramme. readProgramme reads that
 * tag's attributes, then consumes everything up to the matching end tag, so the outer loop resumes
 * right after the programme. parseTime converts the start and stop attributes to instants. The
 * kept programmes are then grouped by channel id, and each group is sorted by start time.
 */
package com.garsalio.tv.epg

import android.util.Xml
import com.garsalio.tv.models.ChannelEpg
import com.garsalio.tv.models.Program
import java.io.StringReader
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser

/**
 * Reads an XMLTV guide into one ChannelEpg per channel id. A programme without a channel, a
 * title or readable start and stop times is skipped; text that isn't well-formed XML throws.
 */
class EpgParser {

    fun parse(xml: String): Map<String, ChannelEpg> {
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        val programs = mutableListOf<Program>()
        var event = parser.next()
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "programme") {
                readProgramme(parser)?.let { programs.add(it) }
            }
            event = parser.next()
        }
        // groupBy keeps channels in first-seen order, and sortedBy is stable, so programmes with
        // equal start times stay in document order.
        return programs.groupBy { it.channelId }
            .mapValues { (id, list) -> ChannelEpg(id, list.sortedBy { it.startTime }) }
    }

    private fun readProgramme(parser: XmlPullParser): Program? {
        // Attributes have to be read now, while the parser still sits on the programme's start
        // tag; after next() they would belong to another event.
        val channel = parser.getAttributeValue(null, "channel")
        val start = parseTime(parser.getAttributeValue(null, "start"))
        val stop = parseTime(parser.getAttributeValue(null, "stop"))
        var title: String? = null
        var description: String? = null
        var category: String? = null
        var icon: String? = null
        val depth = parser.depth
        // Stops only at the end tag at the programme's own depth; end tags of children such as
        // title, or of a self-closing icon, are one level deeper and pass through.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.depth == depth)) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            // Each ?: keeps the first title, desc, category or icon seen. nextText leaves the
            // parser on that child's end tag, which the loop condition then skips.
            when (parser.name) {
                "title" -> title = title ?: parser.nextText().trim()
                "desc" -> description = description ?: parser.nextText().trim()
                "category" -> category = category ?: parser.nextText().trim()
                "icon" -> icon = icon ?: parser.getAttributeValue(null, "src")
            }
        }
        // The loop has already consumed the children, so a rejected programme still leaves the
        // parser positioned after it for parse to continue.
        if (channel.isNullOrEmpty() || start == null || stop == null || title.isNullOrEmpty()) return null
        return Program(channel, title, description, start, stop, category, icon)
    }

    /**
     * XMLTV times: yyyyMMddHHmmss, then an optional zone offset such as +0100; UTC without one.
     */
    private fun parseTime(value: String?): Date? {
        val text = value?.trim() ?: return null
        // Anything shorter cannot hold the 14 digits of date and time, for example a value written
        // with dashes.
        if (text.length < 14) return null
        val offset = text.substring(14).trim()
        // A new formatter on each call, because SimpleDateFormat keeps parse state and is not
        // thread-safe.
        val format = SimpleDateFormat(if (offset.isEmpty()) "yyyyMMddHHmmss" else "yyyyMMddHHmmss Z", Locale.US)
        // This zone only applies to values without an offset; with the Z pattern, the parsed
        // offset decides the instant.
        format.timeZone = TimeZone.getTimeZone("UTC")
        format.isLenient = false
        // Rebuilds the input with exactly one space before the offset, so an offset written with
        // or without a space after the 14 digits matches the pattern.
        val input = if (offset.isEmpty()) text.substring(0, 14) else "${text.substring(0, 14)} $offset"
        val position = ParsePosition(0)
        // parse with a ParsePosition returns null instead of throwing, and comparing the index
        // with the length also rejects trailing text that the pattern left unread.
        return format.parse(input, position)?.takeIf { position.index == input.length }
    }
}
