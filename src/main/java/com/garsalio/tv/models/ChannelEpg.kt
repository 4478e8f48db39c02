package com.garsalio.tv.models

import java.util.Date

/**
 * One channel's guide: its programmes in time order.
 */
data class ChannelEpg(
    val channelId: String,
    val programs: List<Program>
) {
    fun getCurrentProgram(now: Date = Date()): Program? = programs.find { it.isLive(now) }

    fun getNextProgram(now: Date = Date()): Program? = programs.find { it.startTime.after(now) }

    /**
     * The programmes that overlap the range, in time order.
     */
    fun getProgramsInRange(start: Date, end: Date): List<Program> =
        programs.filter { it.startTime.before(end) && it.endTime.after(start) }
}
