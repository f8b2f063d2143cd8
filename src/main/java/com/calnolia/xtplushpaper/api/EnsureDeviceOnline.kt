package com.calnolia.xtplushpaper.api

import com.calnolia.xtplushpaper.config.DeviceConfig
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import java.io.IOException
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Waits until the reader answers GET /status on the current endpoint, asking again every 500 ms.
 * Returns false once timeoutMs has passed without a 2xx answer.
 */
internal suspend fun OkHttpClient.ensureDeviceOnline(timeoutMs: Long): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    val request = Request.Builder()
        .url(DeviceEndpointProvider.getBaseUrl() + DeviceConfig.API_STATUS_ENDPOINT)
        .get()
        .build()
    while (true) {
        try {
            newCall(request).execute().use { if (it.isSuccessful) return true }
        } catch (e: IOException) {
            // Not reachable yet; try again until the deadline.
        }
        if (System.currentTimeMillis() >= deadline) return false
        delay(500)
    }
}
