/*
 * Relaunches MainActivity when the device reports that it has finished booting, through any of
 * three boot actions; every other action is logged and ignored. onReceive filters on the action
 * and hands off to startApp, which builds the launch intent and fires it.
 */
package com.garsalio.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives boot completed broadcast and starts the app automatically.
 */
class BootReceiver : BroadcastReceiver() {
    
    companion object {
        private const val TAG = "GarsalioTV.BootReceiver"
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Boot received: ${intent.action}")
        
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "amazon.intent.action.FIRE_TV_HOME_ASSISTANT_READY" -> {
                Log.d(TAG, "Starting Garsalio TV after boot")
                startApp(context)
            }
        }
    }
    
    private fun startApp(context: Context) {
        try {
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required because a receiver's Context has no activity task;
                // CLEAR_TOP and SINGLE_TOP reuse an existing MainActivity instead of stacking
                // another copy.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            // Launch failures are logged and swallowed, so an exception here never escapes
            // onReceive.
            context.startActivity(launchIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start app after boot", e)
        }
    }
}
