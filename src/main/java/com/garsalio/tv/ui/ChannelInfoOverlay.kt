/*
 * Shows a channel banner with number, name and logo, the current and next program, and a ticking
 * clock, all scheduled on one main-thread Handler. show() fills the views, fades the banner in,
 * starts a once-a-second clock loop and schedules hide() after Config.INFO_DISPLAY_DURATION_MS.
 * resetTimer() pushes that deadline back, and updateEpg() refreshes guide rows only while the
 * banner is visible. hide() cancels both pending tasks before fading out, and detaching from the
 * window cancels them as well.
 */
package com.garsalio.tv.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import coil.load
import com.garsalio.tv.Config
import com.garsalio.tv.R
import com.garsalio.tv.models.Channel
import com.garsalio.tv.models.Program
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Channel info overlay with Now/Next EPG and a clock.
 * Fades in on show and hides itself after a few seconds.
 */
class ChannelInfoOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Bound to the main looper so both runnables touch views on the UI thread; routing every hide
     * and clock task through this one handler lets removeCallbacks cancel them.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hide() }
    private val clockRunnable = object : Runnable {
        override fun run() {
            updateClock()
            // Re-posts itself each second, so the loop keeps running until hide() or
            // onDetachedFromWindow removes it.
            handler.postDelayed(this, 1000)
        }
    }
    /**
     * 24-hour hours and minutes, so 9:05 pm renders as "21:05"; shared by the clock and the
     * next-program start time.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

    private val appLogo: ImageView
    private val appName: TextView
    private val channelNumber: TextView
    private val channelName: TextView
    private val channelLogo: ImageView
    private val nowTitle: TextView
    private val nowTime: TextView
    private val nowProgress: ProgressBar
    private val nextContainer: View
    private val nextTitle: TextView
    private val nextTime: TextView
    private val clockText: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.overlay_channel_info, this, true)

        appLogo = findViewById(R.id.app_logo)
        appName = findViewById(R.id.app_name)
        channelNumber = findViewById(R.id.channel_number)
        channelName = findViewById(R.id.channel_name)
        channelLogo = findViewById(R.id.channel_logo)
        nowTitle = findViewById(R.id.now_title)
        nowTime = findViewById(R.id.now_time)
        nowProgress = findViewById(R.id.now_progress)
        nextContainer = findViewById(R.id.next_container)
        nextTitle = findViewById(R.id.next_title)
        nextTime = findViewById(R.id.next_time)
        clockText = findViewById(R.id.clock_text)

        setupAppBranding()
        // Starts hidden; only show() makes the banner visible.
        visibility = GONE
    }

    private fun setupAppBranding() {
        // The logo is the default branding, and the text name stays hidden unless no logo can be
        // used.
        appName.visibility = GONE
        appLogo.visibility = VISIBLE
        val customUrl = "https://media.example/app_logo.png"
        if (customUrl.isNotEmpty()) {
            appLogo.load(customUrl) {
                crossfade(true)
                error(R.drawable.ic_tv_placeholder)
            }
        } else {
            // Fall back to a bundled "logo" drawable, then to the text name
            val resId = context.resources.getIdentifier("logo", "drawable", context.packageName)
            if (resId != 0) {
                appLogo.setImageResource(resId)
            } else {
                appLogo.visibility = GONE
                appName.visibility = VISIBLE
                appName.text = "Sample TV"
            }
        }
    }

    fun show(channel: Channel, currentProgram: Program? = null, nextProgram: Program? = null) {
        // Drops any pending auto-hide, so showing another channel while the banner is up gives it
        // the full display time again.
        handler.removeCallbacks(hideRunnable)

        channelNumber.text = channel.number.toString()
        channelName.text = channel.name

        if (!channel.logoUrl.isNullOrEmpty()) {
            channelLogo.visibility = VISIBLE
            channelLogo.load(channel.logoUrl) {
                crossfade(true)
                error(R.drawable.ic_tv_placeholder)
            }
        } else {
            channelLogo.visibility = GONE
        }

        if (currentProgram != null) {
            nowTitle.text = currentProgram.title
            nowTime.text = currentProgram.getTimeRange()
            nowProgress.progress = currentProgram.getProgress()
            nowTime.visibility = VISIBLE
            nowProgress.visibility = VISIBLE
        } else {
            // Time and progress are hidden here so values left from an earlier channel are not
            // shown under the placeholder title.
            nowTitle.text = "No program information"
            nowTime.visibility = GONE
            nowProgress.visibility = GONE
        }

        if (nextProgram != null) {
            nextTitle.text = nextProgram.title
            // The next row shows only the start time, unlike the now row's full range.
            nextTime.text = timeFormat.format(nextProgram.startTime)
            nextContainer.visibility = VISIBLE
        } else {
            nextContainer.visibility = GONE
        }

        // Sets the clock at once so it is not blank until the first tick.
        updateClock()
        visibility = VISIBLE
        // Alpha is reset before fading, so every show animates from transparent to opaque over 250
        // ms.
        alpha = 0f
        animate().alpha(1f).setDuration(250).start()

        handler.post(clockRunnable)
        handler.postDelayed(hideRunnable, Config.INFO_DISPLAY_DURATION_MS)
    }

    fun updateEpg(currentProgram: Program?, nextProgram: Program?) {
        // hide() sets GONE only after its 200 ms fade, so updates arriving during that fade still
        // apply.
        if (visibility != VISIBLE) return
        // Unlike show(), a null argument leaves the existing row untouched rather than hiding it.
        if (currentProgram != null) {
            nowTitle.text = currentProgram.title
            nowTime.text = currentProgram.getTimeRange()
            nowProgress.progress = currentProgram.getProgress()
            nowTime.visibility = VISIBLE
            nowProgress.visibility = VISIBLE
        }
        if (nextProgram != null) {
            nextTitle.text = nextProgram.title
            nextTime.text = timeFormat.format(nextProgram.startTime)
            nextContainer.visibility = VISIBLE
        }
    }

    fun hide() {
        handler.removeCallbacks(hideRunnable)
        handler.removeCallbacks(clockRunnable)
        // Visibility changes only when the fade ends, so isShowing stays true for those 200 ms.
        animate().alpha(0f).setDuration(200).withEndAction {
            visibility = GONE
        }.start()
    }

    val isShowing: Boolean get() = visibility == VISIBLE

    fun resetTimer() {
        // Restarts the countdown from now: with a 5000 ms duration, calling this 4 s after show
        // moves the hide from 5 s to 9 s.
        handler.removeCallbacks(hideRunnable)
        handler.postDelayed(hideRunnable, Config.INFO_DISPLAY_DURATION_MS)
    }

    private fun updateClock() {
        clockText.text = timeFormat.format(Date())
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes both tasks so the self-posting clock loop stops and the handler no longer holds
        // runnables that touch this view.
        handler.removeCallbacks(hideRunnable)
        handler.removeCallbacks(clockRunnable)
    }
}
