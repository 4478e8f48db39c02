/*
 * Shows a channel guide over playback and lets the user pick a channel with the remote. show()
 * reads the channel list and EPG data from the managers stored by setManagers, gives them to the
 * inner adapter, scrolls to and focuses the current channel, and starts a once-per-second clock
 * and an auto-hide timer on the main-thread handler. As focus moves through the list, the
 * adapter's onItemFocused callback refreshes the detail panel and restarts the timer. A click or a
 * centre/enter key sends the channel to the listener and fades the guide out, and any key press
 * while visible restarts the timer. setManagers must be called before show(), or the list shows no
 * channels.
 */
package com.garsalio.tv.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.garsalio.tv.Config
import com.garsalio.tv.R
import com.garsalio.tv.epg.EpgManager
import com.garsalio.tv.models.Channel
import com.garsalio.tv.models.Program
import com.garsalio.tv.player.ChannelManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Electronic Program Guide overlay - shows channel list with program info
 */
class EpgGuideOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    
    /**
     * Created in a field initializer before the views are looked up; it is attached to the list
     * and given its callbacks in the second init block.
     */
    private val adapter = ChannelAdapter()
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { hide() }
    /**
     * Reposts itself every second, so once posted it keeps running until hide() or
     * onDetachedFromWindow removes it.
     */
    private val clockRunnable = object : Runnable {
        override fun run() {
            updateClock()
            handler.postDelayed(this, 1000)
        }
    }
    
    private var channelManager: ChannelManager? = null
    private var epgManager: EpgManager? = null
    /**
     * Follows the focused row through onItemFocused, and the centre/enter key in dispatchKeyEvent
     * acts on it, so it must stay in step with focus.
     */
    private var selectedPosition = 0
    private var listener: OnChannelSelectedListener? = null
    
    /**
     * Both formatters take the default locale at construction; dateFormat gives the full weekday,
     * full month name and day of month.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("EEEE, MMMM d", Locale.getDefault())
    
    // The layout must be inflated before the views below are looked up
    init {
        // Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
        // which is what lets the findViewById field initializers below find them.
        LayoutInflater.from(context).inflate(R.layout.overlay_epg_guide, this, true)
    }
    
    // Views
    private val appLogo: ImageView = findViewById(R.id.app_logo)
    private val appName: TextView = findViewById(R.id.app_name)
    private val channelList: RecyclerView = findViewById(R.id.channel_list)
    private val channelCount: TextView = findViewById(R.id.channel_count)
    private val programTitle: TextView = findViewById(R.id.program_title)
    private val programTime: TextView = findViewById(R.id.program_time)
    private val programDescription: TextView = findViewById(R.id.program_description)
    private val programProgress: ProgressBar = findViewById(R.id.program_progress)
    private val clockText: TextView = findViewById(R.id.clock_text)
    private val dateText: TextView = findViewById(R.id.date_text)
    
    init {
        // Load app branding
        setupAppBranding()
        
        // Setup RecyclerView
        channelList.layoutManager = LinearLayoutManager(context)
        channelList.adapter = adapter
        
        // Only the overlay's selectedPosition follows focus here; the adapter's highlighted row is
        // not changed.
        adapter.onItemFocused = { position ->
            selectedPosition = position
            updateProgramInfo(position)
            resetTimer()
        }
        
        // Mirrors the centre/enter path in dispatchKeyEvent; nothing happens if there is no
        // ChannelManager or getChannel gives null for the position.
        adapter.onItemClicked = { position ->
            channelManager?.getChannel(position)?.let { channel ->
                listener?.onChannelSelected(channel, position)
                hide()
            }
        }
        
        // Starts hidden; being focusable lets the overlay take key events once it is shown.
        visibility = View.GONE
        isFocusable = true
        isFocusableInTouchMode = true
    }
    
    /**
     * The logo is loaded asynchronously by Coil with a crossfade, and if the load fails the
     * placeholder drawable goes into the logo view while the text name stays hidden.
     */
    private fun setupAppBranding() {
        appName.visibility = View.GONE
        appLogo.visibility = View.VISIBLE
        // Try to load logo from URL
        val logoUrl = "https://media.example/logo.png"
        if (logoUrl.isNotEmpty()) {
            val imageLoader = Coil.imageLoader(appLogo.context)
            val request = ImageRequest.Builder(appLogo.context)
                .data(logoUrl)
                .target(appLogo)
                .crossfade(true)
                .error(R.drawable.ic_tv_placeholder)
                .build()
            imageLoader.enqueue(request)
        } else {
            // Try to load logo from resources
            val resId = resources.getIdentifier("logo", "drawable", context.packageName)
            if (resId != 0) {
                appLogo.setImageResource(resId)
            } else {
                appLogo.visibility = View.GONE
                appName.visibility = View.VISIBLE
                appName.text = "Vistaview"
            }
        }
    }
    
    /**
     * Only stores the references; the guide reads from them again on every show() and focus
     * change, so data changes appear the next time it is used.
     */
    fun setManagers(channelManager: ChannelManager, epgManager: EpgManager) {
        this.channelManager = channelManager
        this.epgManager = epgManager
    }
    
    fun setOnChannelSelectedListener(listener: OnChannelSelectedListener) {
        this.listener = listener
    }
    
    fun show() {
        // Cancelling any pending hide first keeps a timer left over from an earlier show from
        // closing the guide that is just opening.
        handler.removeCallbacks(hideRunnable)
        
        // With no ChannelManager the list is empty and the count reads "0 channels".
        val channels = channelManager?.getChannels() ?: emptyList()
        adapter.setChannels(channels, epgManager)
        channelCount.text = "${channels.size} channels"
        
        // Select current channel
        selectedPosition = channelManager?.getCurrentIndex() ?: 0
        // The adapter marks this row as highlighted, and scrolling brings it into the laid-out
        // rows so the focus request below can find it.
        adapter.setSelectedPosition(selectedPosition)
        channelList.scrollToPosition(selectedPosition)
        
        updateProgramInfo(selectedPosition)
        updateClock()
        dateText.text = dateFormat.format(Date())
        
        visibility = View.VISIBLE
        // Alpha is set to 0 before the fade so every show fades in from fully transparent.
        alpha = 0f
        animate().alpha(1f).setDuration(200).start()
        
        // The clock runnable updates at once and then every second; the hide timer starts its full
        // delay here.
        handler.post(clockRunnable)
        handler.postDelayed(hideRunnable, Config.GUIDE_AUTO_HIDE_MS) // Auto-hide after 30 seconds
        
        // Focus the selected channel
        channelList.post {
            // Posted so it runs after the list lays out the scrolled rows; if the holder for that
            // position is still not present, no focus is requested.
            channelList.findViewHolderForAdapterPosition(selectedPosition)?.itemView?.requestFocus()
        }
    }
    
    fun hide() {
        // Both callbacks are removed before the fade so neither the timer nor the clock fires
        // during or after it.
        handler.removeCallbacks(hideRunnable)
        handler.removeCallbacks(clockRunnable)
        
        // Visibility stays VISIBLE until the 200 ms fade finishes, so isShowing still reads
        // true during the fade-out.
        animate()
            .alpha(0f)
            .setDuration(200)
            .withEndAction {
                visibility = View.GONE
            }
            .start()
    }
    
    /**
     * True from the start of show() until the hide fade's end action sets GONE.
     */
    val isShowing: Boolean get() = visibility == View.VISIBLE
    
    /**
     * Restarts the full auto-hide delay; key presses and focus moves call it so the guide stays
     * open while in use.
     */
    fun resetTimer() {
        handler.removeCallbacks(hideRunnable)
        handler.postDelayed(hideRunnable, Config.GUIDE_AUTO_HIDE_MS)
    }
    
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // When hidden, key events pass straight to the default dispatch.
        if (visibility != View.VISIBLE) return super.dispatchKeyEvent(event)
        
        // Only key-down is handled; the matching key-up falls through to the default dispatch.
        if (event.action == KeyEvent.ACTION_DOWN) {
            resetTimer()
            
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK,
                KeyEvent.KEYCODE_ESCAPE -> {
                    hide()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {
                    // Acts on selectedPosition, which onItemFocused keeps at the focused row; the
                    // key is consumed even when no channel is found.
                    channelManager?.getChannel(selectedPosition)?.let { channel ->
                        listener?.onChannelSelected(channel, selectedPosition)
                        hide()
                    }
                    return true
                }
            }
        }
        
        return super.dispatchKeyEvent(event)
    }
    
    private fun updateProgramInfo(position: Int) {
        // Returns without touching the panel when there is no manager or channel, so the previous
        // text stays.
        val channel = channelManager?.getChannel(position) ?: return
        // The EPG is keyed by tvgId when set, else by the channel id; ViewHolder.bind uses the
        // same key.
        val channelId = channel.tvgId ?: channel.id
        
        val currentProgram = epgManager?.getCurrentProgram(channelId)
        epgManager?.getNextProgram(channelId)
        
        // With no current program the panel shows a placeholder title, blank time and description,
        // and hides the progress bar.
        if (currentProgram != null) {
            programTitle.text = currentProgram.title
            programTime.text = currentProgram.getTimeRange()
            programDescription.text = currentProgram.description ?: "No description available"
            programProgress.progress = currentProgram.getProgress()
            programProgress.visibility = View.VISIBLE
        } else {
            programTitle.text = "No program information"
            programTime.text = ""
            programDescription.text = ""
            programProgress.visibility = View.GONE
        }
    }
    
    private fun updateClock() {
        clockText.text = timeFormat.format(Date())
    }
    
    /**
     * Without this, the self-reposting clock would keep running and the hide runnable could fire
     * on a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handler.removeCallbacks(hideRunnable)
        handler.removeCallbacks(clockRunnable)
    }
    
    interface OnChannelSelectedListener {
        fun onChannelSelected(channel: Channel, index: Int)
    }
    
    /**
     * Keeps its own selected position, set only by show() through setSelectedPosition, so the
     * highlighted row stays on the channel that was current when the guide opened while focus
     * moves separately.
     */
    private class ChannelAdapter : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {
        private var channels: List<Channel> = emptyList()
        private var epgManager: EpgManager? = null
        private var selectedPosition = 0
        
        var onItemFocused: ((Int) -> Unit)? = null
        var onItemClicked: ((Int) -> Unit)? = null
        
        fun setChannels(channels: List<Channel>, epgManager: EpgManager?) {
            this.channels = channels
            this.epgManager = epgManager
            // Rebinds every row, so the whole list is redrawn on each show().
            notifyDataSetChanged()
        }
        
        /**
         * Both rows are notified so the old highlight is cleared and the new one drawn; moving
         * from 3 to 7 rebinds rows 3 and 7.
         */
        fun setSelectedPosition(position: Int) {
            val oldPosition = selectedPosition
            selectedPosition = position
            notifyItemChanged(oldPosition)
            notifyItemChanged(position)
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_channel_guide, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Position is captured by the listeners below at bind time.
            val channel = channels[position]
            holder.bind(channel, position == selectedPosition, epgManager)
            
            // Listeners are set again at each bind so a recycled row view reports the position it
            // now shows.
            holder.itemView.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    onItemFocused?.invoke(position)
                }
            }
            
            holder.itemView.setOnClickListener {
                onItemClicked?.invoke(position)
            }
        }
        
        override fun getItemCount(): Int = channels.size
        
        /**
         * Looks up its row views once at creation, and bind fills them for each channel.
         */
        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val channelNumber: TextView = view.findViewById(R.id.channel_number)
            private val channelName: TextView = view.findViewById(R.id.channel_name)
            private val channelLogo: ImageView = view.findViewById(R.id.channel_logo)
            private val nowTime: TextView = view.findViewById(R.id.now_time)
            private val nowPlaying: TextView = view.findViewById(R.id.now_playing)
            private val nextContainer: View = view.findViewById(R.id.next_container)
            private val nextTime: TextView = view.findViewById(R.id.next_time)
            private val nextPlaying: TextView = view.findViewById(R.id.next_playing)
            
            /**
             * Each holder has its own formatter for the row's start times.
             */
            private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            
            fun bind(channel: Channel, isSelected: Boolean, epgManager: EpgManager?) {
                channelNumber.text = channel.number.toString()
                channelName.text = channel.name
                
                // Load channel logo
                if (!channel.logoUrl.isNullOrEmpty()) {
                    // The logo is loaded asynchronously into the row with a crossfade, and the
                    // placeholder drawable is shown if loading fails.
                    channelLogo.visibility = View.VISIBLE
                    val imageLoader = Coil.imageLoader(channelLogo.context)
                    val request = ImageRequest.Builder(channelLogo.context)
                        .data(channel.logoUrl)
                        .target(channelLogo)
                        .crossfade(true)
                        .error(R.drawable.ic_tv_placeholder)
                        .build()
                    imageLoader.enqueue(request)
                } else {
                    // Hide logo if no URL is provided
                    channelLogo.visibility = View.GONE
                }
                
                // Load EPG data
                val channelId = channel.tvgId ?: channel.id
                // Current and next programs are fetched on every bind, so scrolling queries the
                // EPG again for each row shown.
                val current = epgManager?.getCurrentProgram(channelId)
                val next = epgManager?.getNextProgram(channelId)
                
                if (current != null) {
                    nowTime.text = timeFormat.format(current.startTime)
                    nowPlaying.text = current.title
                    nowTime.visibility = View.VISIBLE
                } else {
                    nowTime.visibility = View.GONE
                    nowPlaying.text = "No program info"
                }
                
                // The whole next-program block is hidden when there is no next entry.
                if (next != null) {
                    nextTime.text = timeFormat.format(next.startTime)
                    nextPlaying.text = next.title
                    nextContainer.visibility = View.VISIBLE
                } else {
                    nextContainer.visibility = View.GONE
                }
                
                // The selected state drives the row's selected-state drawables, marking the
                // highlighted channel.
                itemView.isSelected = isSelected
                itemView.isFocusable = true
                itemView.isFocusableInTouchMode = true
            }
        }
    }
}
