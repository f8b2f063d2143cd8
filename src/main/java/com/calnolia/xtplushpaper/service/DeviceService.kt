package com.calnolia.xtplushpaper.service

import com.calnolia.xtplushpaper.data.DeviceLocationRequest
import com.calnolia.xtplushpaper.network.NetworkManager

/**
 * 设备相关云端接口：上报阅读器定位（POST /api/v1/secondary_screen/device/location）。
 */
object DeviceService {

    /**
     * 上报设备坐标。成功需 HTTP 2xx 且 body.success == true。
     * isNormal: 调用方标记本次上报是否为常规上报；该接口的请求体没有对应字段，不随请求发送。
     */
    @Suppress("DEPRECATION", "UNUSED_PARAMETER")
    suspend fun reportLocation(deviceId: String, lat: String, lon: String, isNormal: Boolean): Result<Unit> = runCatching {
        val response = NetworkManager.apiService.setDeviceLocation(DeviceLocationRequest(deviceId, lat, lon))
        val body = response.body()
        if (!response.isSuccessful || body?.success != true) {
            throw IllegalStateException(body?.message ?: "HTTP ${response.code()}")
        }
    }
}
