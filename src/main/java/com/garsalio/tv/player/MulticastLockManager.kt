package com.garsalio.tv.player

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

/**
 * Holds the app's one Wi-Fi multicast lock, which multicast streams (udp, rtp, igmp) need to
 * receive their packets.
 */
class MulticastLockManager(context: Context) {

    companion object {
        private const val TAG = "MulticastLockManager"
    }

    private val lock: WifiManager.MulticastLock? =
        (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createMulticastLock("GarsalioTV")
            ?.apply { setReferenceCounted(false) }

    fun acquire() {
        if (lock != null && !lock.isHeld) {
            lock.acquire()
            Log.d(TAG, "Multicast lock acquired")
        }
    }

    fun release() {
        if (lock != null && lock.isHeld) {
            lock.release()
            Log.d(TAG, "Multicast lock released")
        }
    }

    /**
     * Lets the lock go whatever was taken, for when the app closes.
     */
    fun forceRelease() {
        while (lock != null && lock.isHeld) {
            lock.release()
        }
    }
}
