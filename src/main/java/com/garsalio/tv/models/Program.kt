/*
 * Holds one scheduled broadcast for a channel and derives from its start and end dates whether it
 * is live, its percent progress, its clock-time range and its length in minutes.
 */
package com.garsalio.tv.models

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class Program(
    val channelId: String,
    val title: String,
    val description: String? = null,
    val startTime: Date,
    val endTime: Date,
    val category: String? = null,
    val iconUrl: String? = null
) {
    fun isLive(now: Date = Date()): Boolean {
        return now.after(startTime) && now.before(endTime)
    }

    fun getProgress(now: Date = Date()): Int {
        if (now.before(startTime)) return 0
        if (now.after(endTime)) return 100
        
        val duration = endTime.time - startTime.time
        val elapsed = now.time - startTime.time
        // For a 60-minute show queried 15 minutes in, this gives 15/60*100 = 25; before the start
        // it is 0 and after the end it is 100.
        return ((elapsed.toFloat() / duration) * 100).toInt()
    }

    fun getTimeRange(): String {
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        return "${sdf.format(startTime)} - ${sdf.format(endTime)}"
    }

    fun getDurationMinutes(): Int {
        return ((endTime.time - startTime.time) / 60000).toInt()
    }
}
