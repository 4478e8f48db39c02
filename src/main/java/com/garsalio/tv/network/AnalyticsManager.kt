/*
 * Posts a JSON ping describing the channel last passed to setCurrentChannel, using NetworkHelper's
 * shared client and its Basic Auth header when one is present. sendPing reads the stored channel
 * and sends nothing while it is null. The device identifier is computed lazily on first use. start
 * only logs, and destroy calls stop and then cancels the IO scope.
 */
package com.garsalio.tv.network

import android.content.Context
import com.garsalio.tv.models.Channel
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * TV 시청 분석 매니저:
 * - 현재 채널 ping 전송 (device_id, 채널 정보, timestamp)
 * - Basic Auth 지원 (NetworkHelper 공유)
 */
class AnalyticsManager(
    private val context: Context
) {
    companion object {
        private const val TAG = "AnalyticsManager"
    }

    private val httpClient = NetworkHelper.httpClient

    private var pingJob: Job? = null

    /**
     * SupervisorJob keeps one failing child from cancelling the scope's other coroutines, and
     * destroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 시청 중인 채널 정보
    private var currentChannel: Channel? = null

    // MARK: - Device ID (Android ID or UUID)
    private val deviceId: String by lazy { generateDeviceId() }

    // ISO 8601 날짜 포맷터
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        // Forcing UTC makes the literal 'Z' suffix true: 14:30 in a UTC+9 zone is written as
        // 05:30Z.
        timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Analytics 비활성화 상태 — 로그만 남기고 ping loop는 시작하지 않음.
     */
    fun start() {
        android.util.Log.d(TAG, "Analytics disabled or URL not configured")
    }

    /**
     * Ping loop 중지.
     */
    fun stop() {
        pingJob?.cancel()
        pingJob = null
    }

    /**
     * 현재 채널 설정.
     */
    fun setCurrentChannel(channel: Channel?) {
        currentChannel = channel
    }

    // MARK: - Ping

    private suspend fun sendPing() {
        // The field is read once, so the whole ping uses a single channel snapshot even if
        // setCurrentChannel runs meanwhile.
        val channel = currentChannel ?: return

        try {
            val jsonBody = JSONObject().apply {
                put("device_id", deviceId)
                put("channel_number", channel.number)
                put("channel_name", channel.name)
                put("channel_id", channel.tvgId ?: channel.id)
                put("timestamp", dateFormat.format(java.util.Date()))
            }

            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body = jsonBody.toString().toRequestBody(mediaType)

            val requestBuilder = Request.Builder()
                .url("")
                .post(body)
                .header("Content-Type", "application/json")

            NetworkHelper.basicAuthHeader?.let { authValue ->
                requestBuilder.header("Authorization", authValue)
            }

            val request = requestBuilder.build()

            // execute blocks until the server answers, and use closes the response whichever
            // branch runs.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    android.util.Log.d(TAG, "Analytics ping sent: ${channel.name}")
                } else {
                    android.util.Log.w(TAG, "Analytics ping failed: ${response.code}")
                }
            }
        } catch (e: Exception) {
            // Any exception, including a network failure, is logged and swallowed, so sendPing
            // does not throw to its caller.
            android.util.Log.e(TAG, "Analytics ping error: ${e.message}")
        }
    }

    /**
     * Device ID 생성 (Android ID 또는 UUID).
     */
    private fun generateDeviceId(): String {
        // A preset device ID takes precedence when configured
        val presetId = ""
        if (presetId.isNotEmpty()) return presetId
        return try {
            // If getString returns null or throws, a random UUID is used instead, so the ID then
            // differs for each AnalyticsManager instance.
            android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
                ?: java.util.UUID.randomUUID().toString()
        } catch (e: Exception) {
            java.util.UUID.randomUUID().toString()
        }
    }

    fun destroy() {
        stop()
        scope.cancel()
    }
}
