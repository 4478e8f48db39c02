/*
 * Collects remote-control digits into a channel number of up to four digits and shows them in a
 * small fading overlay. Each appendDigit restarts a timeout on the main-thread handler; when it
 * fires, or when submitNow() is called, submitNumber reports a positive number to the listener and
 * fades out. clear() drops the digits without reporting. The digit string and the one pending
 * runnable are the only state, and hide's end action empties the display.
 */
package com.garsalio.tv.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.garsalio.tv.Config
import com.garsalio.tv.R

/**
 * Number input overlay for direct channel selection
 */
class NumberInputOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Held as text so leading zeros show while typing; "07" is displayed as entered and submitted
     * as 7.
     */
    private var currentNumber = ""
    private var listener: OnNumberEnteredListener? = null
    
    // The layout must be inflated before the view below is looked up
    init {
        LayoutInflater.from(context).inflate(R.layout.overlay_number_input, this, true)
    }
    
    private val numberText: TextView = findViewById(R.id.number_text)
    
    /**
     * Removed before each new digit and by submitNow, clear and detachment, so only the timeout
     * from the latest digit can fire.
     */
    private val submitRunnable = Runnable {
        submitNumber()
    }
    
    init {
        visibility = View.GONE
    }
    
    fun setOnNumberEnteredListener(listener: OnNumberEnteredListener) {
        this.listener = listener
    }
    
    fun appendDigit(digit: Int) {
        // Cancelling first makes the timeout count from the latest digit.
        handler.removeCallbacks(submitRunnable)
        
        // Start over after 4 digits
        if (currentNumber.length >= 4) {
            // After "1234", pressing 5 gives "5" rather than "12345".
            currentNumber = ""
        }
        
        currentNumber += digit.toString()
        
        // Update display
        numberText.text = currentNumber
        
        // Show overlay with animation; the fade-in also replaces a fade-out still running after a
        // submit or clear, whose end action would hide the new digits.
        if (visibility != View.VISIBLE) {
            visibility = View.VISIBLE
            alpha = 0f
        }
        animate().alpha(1f).setDuration(150).start()
        
        // Auto-submit after 2 seconds of no input
        handler.postDelayed(submitRunnable, Config.NUMBER_INPUT_TIMEOUT_MS)
    }
    
    fun clear() {
        handler.removeCallbacks(submitRunnable)
        currentNumber = ""
        hide()
    }
    
    fun submitNow() {
        handler.removeCallbacks(submitRunnable)
        submitNumber()
    }
    
    val isShowing: Boolean get() = visibility == View.VISIBLE
    
    private fun submitNumber() {
        if (currentNumber.isNotEmpty()) {
            val number = currentNumber.toIntOrNull()
            // "0" or "000" parses to 0 and is dropped without calling the listener, though the
            // overlay still closes.
            if (number != null && number > 0) {
                listener?.onNumberEntered(number)
            }
        }
        
        currentNumber = ""
        hide()
    }
    
    /**
     * The text is cleared only in the end action, so the digits stay visible while fading out.
     */
    private fun hide() {
        animate()
            .alpha(0f)
            .setDuration(150)
            .withEndAction {
                visibility = View.GONE
                numberText.text = ""
            }
            .start()
    }
    
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handler.removeCallbacks(submitRunnable)
    }
    
    interface OnNumberEnteredListener {
        fun onNumberEntered(number: Int)
    }
}
