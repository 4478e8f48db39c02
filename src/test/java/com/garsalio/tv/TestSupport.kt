package com.garsalio.tv

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.garsalio.tv.player.PlaybackService
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Helpers that do the host's part for the tests: the bound service, the looper and the keys. */
val app get() = RuntimeEnvironment.getApplication()

const val PLAYLIST = """#EXTM3U
#EXTINF:-1 tvg-id="news.hd" tvg-logo="" tvg-chno="1",News
http://127.0.0.1:9/news.ts
#EXTINF:-1 tvg-id="sport.hd" tvg-chno="2",Sport
http://127.0.0.1:9/sport.ts
#EXTINF:-1 tvg-chno="7",Movies
http://127.0.0.1:9/movies.ts
"""

/** PLAYLIST as a refresh may bring it, with News moved last. */
val PLAYLIST_NEWS_LAST = PLAYLIST.lines().let { it.drop(3).take(4) + it.take(3) }.joinToString("\n")

fun cachePlaylist(m3u: String, lastIndex: Int = 0) {
    app.getSharedPreferences("garsalio_tv_prefs", Context.MODE_PRIVATE).edit()
        .putString("playlist_cache", m3u).putInt("last_channel_index", lastIndex).commit()
}

fun cacheGuide(xml: String) = File(app.cacheDir, "epg_cache.xml").writeText(xml)

/** A guide whose programme on each channel runs from an hour ago to an hour on, then another. */
fun guide(vararg channels: String): String {
    val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    val hour = 3_600_000L
    val now = System.currentTimeMillis()
    fun t(offset: Long) = format.format(Date(now + offset))
    return "<tv>" + channels.joinToString("") { id ->
        """<programme start="${t(-hour)}" stop="${t(hour)}" channel="$id"><title>$id now</title><desc>About $id</desc></programme>""" +
            """<programme start="${t(hour)}" stop="${t(2 * hour)}" channel="$id"><title>$id next</title></programme>"""
    } + "</tv>"
}

/** Registers the service's binder as Android would hand it to bindService. */
fun bindPlaybackService(): PlaybackService {
    val service = Robolectric.buildService(PlaybackService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, PlaybackService::class.java), service.onBind(null)
    )
    return service
}

fun launch(): ActivityController<MainActivity> {
    bindPlaybackService()
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Launches on the channel at lastIndex of PLAYLIST, cached, and waits until it plays. */
fun launchPlaying(lastIndex: Int = 0): ActivityController<MainActivity> {
    cachePlaylist(PLAYLIST, lastIndex)
    return launch().also { controller -> waitFor { controller.get().shown(R.id.channel_info_overlay) } }
}

/** Runs the main looper, without moving its clock, until the condition holds. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

fun press(activity: Activity, keyCode: Int) {
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!
