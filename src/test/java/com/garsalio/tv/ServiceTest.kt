/*
 * Checks PlaybackService's notification and foreground lifetime, and that BootReceiver opens
 * MainActivity. Notifications are read through Robolectric's shadow NotificationManager, and the
 * last one posted is taken as the current one. The first test launches on the cached playlist at
 * index 0 (News), changes channel with a key, and checks that the activity starts the service and
 * stops it when destroyed.
 */
package com.garsalio.tv

import android.app.NotificationManager
import android.content.Intent
import android.view.KeyEvent
import com.garsalio.tv.player.PlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /**
     * A getter, so each use shadows the system service as it is at that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * "android.text" is the key under which Notification keeps its body text.
     */
    private fun notificationText() = notifications.allNotifications.last().extras.getCharSequence("android.text").toString()

    @Test
    fun notificationNamesTheChannelPlayingAndTheActivityStopsTheService() {
        val controller = launchPlaying()
        val activity = controller.get()
        assertEquals("News", notificationText())
        // From News, the first entry, DPAD_DOWN lands on Movies, the last one, so down steps
        // backwards and wraps around.
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("Movies", notificationText())
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        controller.destroy()
        assertEquals(PlaybackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun runsInTheForegroundUntilDestroyed() {
        // With no channel playing yet, the first foreground notification carries the loading text.
        val controller = Robolectric.buildService(PlaybackService::class.java).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        assertEquals(app.getString(R.string.loading), service.lastForegroundNotification.extras.getCharSequence("android.text").toString())
        assertEquals("Garsalio TV", service.lastForegroundNotification.extras.getCharSequence("android.title").toString())
        controller.destroy()
        assertTrue(service.isForegroundStopped)
        // This is true only if stopForeground was asked to remove the notification as well.
        assertTrue(service.notificationShouldRemoved)
    }

    @Test
    fun bootActionsLaunchTheActivity() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON", "amazon.intent.action.FIRE_TV_HOME_ASSISTANT_READY")) {
            // single() fails unless the manifest routes the action to exactly one receiver.
            val registered = app.packageManager.queryBroadcastReceivers(Intent(action).setPackage(app.packageName), 0)
            assertEquals(BootReceiver::class.java.name, registered.single().activityInfo.name)
            BootReceiver().onReceive(app, Intent(action))
            val started = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, started.component!!.className)
            val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Masking with the three flags lets the intent carry other flags too.
            assertEquals(flags, started.flags and flags)
        }
        // An action outside the three launches nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
