/*
 * The start: launches MainActivity in its host here, Robolectric, as Android would, presses the
 * remote keys named in -Dkeys (KeyEvent names, in order, a second apart) and prints what the
 * screen shows after the launch and after each key. The host's part is done here and nothing
 * more: the bound PlaybackService's binder is registered, a DPAD key-down that the activity leaves
 * unhandled moves focus that way as the view root does, and the main looper is run while the
 * app's loads finish. Run by the README's start command (Maven profile "start"), never by the
 * tests.
 */
package com.garsalio.tv.start

import android.app.NotificationManager
import android.content.ComponentName
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garsalio.tv.MainActivity
import com.garsalio.tv.R
import com.garsalio.tv.player.PlaybackService
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(PlaybackService::class.java).create().startCommand(0, 1).get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java), service.onBind(null)
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        run(seconds = 3)
        show(activity, "launch")
        for (name in System.getProperty("keys", "").split(' ', ',').filter { it.isNotBlank() }) {
            val code = KeyEvent.keyCodeFromString(if (name.startsWith("KEYCODE_")) name else "KEYCODE_$name")
            require(code != KeyEvent.KEYCODE_UNKNOWN) { "Unknown key: $name" }
            val handled = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            val direction = mapOf(
                KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
                KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT
            )[code]
            if (!handled && direction != null) {
                activity.window.decorView.findFocus()?.focusSearch(direction)?.requestFocus(direction)
            }
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            run(seconds = 1)
            show(activity, "key $name")
        }
        controller.pause().stop().destroy()
    }

    /** Moves the main looper's clock on by the given time, giving background work real time too. */
    private fun run(seconds: Int) {
        repeat(seconds * 20) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun show(activity: MainActivity, step: String) {
        val overlays = listOf(
            R.id.channel_info_overlay to "channel info",
            R.id.epg_guide_overlay to "guide",
            R.id.number_input_overlay to "number input"
        ).filter { activity.findViewById<View>(it.first).isShown }.map { it.second }
        val surface = listOf(R.id.player_view to "ExoPlayer (player_view)", R.id.vlc_surface to "VLC (vlc_surface)")
            .filter { activity.findViewById<View>(it.first).isShown }.map { it.second }
        val texts = mutableListOf<String>()
        collectTexts(activity.window.decorView, texts)
        val notification = activity.getSystemService(NotificationManager::class.java)
            .let { shadowOf(it).allNotifications.lastOrNull() }
            ?.extras?.getCharSequence("android.text")
        println("== after $step ==")
        println("surface:      ${surface.joinToString().ifEmpty { "none" }}")
        println("overlays:     ${overlays.joinToString().ifEmpty { "none" }}")
        println("texts:        ${texts.joinToString(" | ")}")
        println("toast:        ${ShadowToast.getTextOfLatestToast() ?: "none"}")
        println("notification: ${notification ?: "none"}")
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
