package com.calnolia.xtplushpaper.network

import android.content.Context

import com.calnolia.xtplushpaper.manager.DeviceManager
import com.calnolia.xtplushpaper.utils.Logger

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 设备类型拦截器
 * 
 * 用于在 API 请求中自动添加 Device-Id、Device-Type、Request-Source 和 Device_Version 请求头。
 * 
 * 对于本地设备 API 请求（SmartNetworkSelector.isDeviceApi），
 * 跳过添加 Device-Id、Device-Type、Request-Source 和 Device_Version。
 * 
 * 对于其他 API 请求，添加以下内容：
 * - Device_Version: 固定版本号
 * - Device-Id: 设备 ID（如果未选中设备则不添加）
 * - Device-Type: 设备型号（如果未选中设备则不添加）
 * - Request-Source: "Android" 字符串，标识请求来源于 Android 客户端
 */
class DeviceTypeInterceptor(private val context: Context) : Interceptor {
    
    private val TAG = "DeviceTypeInterceptor"
    
    /**
     * 拦截请求并添加设备类型请求头
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val url = originalRequest.url.toString()
        
        // 检查是否是设备 API 请求
        if (SmartNetworkSelector.isDeviceApi(url)) {
            // 本地设备 API 请求，跳过添加请求头
            Logger.d(TAG, "本地设备请求，跳过添加 Device-Type/Device-Id/Request-Source/Device_Version: $url")
            // Device API requests are sent unchanged, with none of the four headers.
            return chain.proceed(originalRequest)
        }
        
        // 非本地设备 API 请求，添加 Device-Id、Device-Type、Request-Source 和 Device_Version
        val requestBuilder = originalRequest.newBuilder()
        
        // 添加 Device_Version 请求头（不论有无选中设备）
        val deviceVersion = "2.0.4"
        // header() replaces any value the caller already set under this name, so the values from
        // this interceptor always win over per-request ones.
        requestBuilder.header("Device_Version", deviceVersion)
        
        // 始终添加 Request-Source 请求头，值为 "Android"
        // 标识此请求来源于 Android 客户端
        val requestSource = "Android"
        requestBuilder.header("Request-Source", requestSource)
        Logger.d(TAG, "添加 Request-Source: $requestSource (URL: $url)")
        
        // 获取当前选中的设备（可能为 null）
        val deviceType = getDeviceType(context)
        // Type and id are read separately, so a request can carry one of these headers without the
        // other when only one lookup yields a non-blank value.
        val deviceId = getDeviceId(context)
        
        // 添加 Device-Type 请求头（如果已选中设备）
        if (deviceType != null) {
            requestBuilder.header("Device-Type", deviceType)
            Logger.d(TAG, "添加 Device-Type: $deviceType (URL: $url)")
        } else {
            Logger.d(TAG, "未选中设备，不添加 Device-Type (URL: $url)")
        }
        
        // 添加 Device-Id 请求头（如果已选中设备）
        if (deviceId != null) {
            requestBuilder.header("Device-Id", deviceId)
            Logger.d(TAG, "添加 Device-Id: $deviceId (URL: $url)")
        } else {
            Logger.d(TAG, "未选中设备，不添加 Device-Id (URL: $url)")
        }
        
        val newRequest = requestBuilder.build()
        return chain.proceed(newRequest)
    }
    
    /**
     * 从 DeviceManager 获取设备类型
     * 
     * @return 设备类型，如果未选中设备则为 null
     */
    private fun getDeviceType(context: Context): String? {
        return try {
            val deviceManager = DeviceManager.getInstance(context)
            // A blank value counts as no selection, and any exception from the lookup is logged
            // and turned into null, so a failing DeviceManager only drops the header and never
            // blocks the request.
            deviceManager.getSelectedDeviceType()
                ?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            Logger.e(TAG, "获取 device_type 失败", e)
            null
        }
    }
    
    /**
     * 从 DeviceManager 获取设备 ID
     * 
     * @return 设备 ID，如果未选中设备则为 null
     */
    private fun getDeviceId(context: Context): String? {
        return try {
            val deviceManager = DeviceManager.getInstance(context)
            // Same rule as the type lookup: a blank or failing read yields null.
            deviceManager.getSelectedDeviceId()
                ?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            Logger.e(TAG, "获取 device_id 失败", e)
            null
        }
    }
}
