package com.garsalio.tv.models

/**
 * One entry of the playlist. number is the playlist's tvg-chno, or the entry's position counting
 * from 1; id is the tvg-id, else the name, so it survives a reordered or renumbered playlist.
 */
data class Channel(
    val id: String,
    val number: Int,
    val name: String,
    val streamUrl: String,
    val tvgId: String? = null,
    val logoUrl: String? = null
) {
    companion object {
        private val ATTRIBUTE = Regex("""([\w-]+)="([^"]*)"""")

        /**
         * Reads extended M3U: each #EXTINF line's attributes and the name after the comma that
         * follows them, then the next line that isn't a comment as the stream URL. An entry
         * without a URL is skipped.
         */
        fun parseM3U(content: String): List<Channel> {
            val channels = mutableListOf<Channel>()
            var info: String? = null
            for (rawLine in content.lineSequence()) {
                val line = rawLine.trim()
                when {
                    line.isEmpty() -> continue
                    line.startsWith("#EXTINF", ignoreCase = true) -> info = line
                    line.startsWith("#") -> continue
                    info != null -> {
                        channels.add(fromExtInf(info, line, channels.size + 1))
                        info = null
                    }
                }
            }
            return channels
        }

        private fun fromExtInf(info: String, url: String, position: Int): Channel {
            val attributes = ATTRIBUTE.findAll(info).associate { it.groupValues[1].lowercase() to it.groupValues[2] }
            // The name follows the first comma outside the quoted attribute values.
            val name = info.replace(ATTRIBUTE, "").substringAfter(',', "").trim().ifEmpty { url }
            val tvgId = attributes["tvg-id"]?.takeIf { it.isNotBlank() }
            return Channel(
                id = tvgId ?: name,
                number = attributes["tvg-chno"]?.trim()?.toIntOrNull() ?: position,
                name = name,
                streamUrl = url,
                tvgId = tvgId,
                logoUrl = attributes["tvg-logo"]?.takeIf { it.isNotBlank() }
            )
        }
    }
}
