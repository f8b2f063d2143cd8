/*
 * Suspends until one location fix arrives, or returns null when no provider is enabled,
 * registration throws, or 30 seconds pass without an update. A single listener object is
 * registered with the GPS provider, the network provider, or both, depending on the two flags, so
 * whichever provider reports first supplies the result. Every completion path cancels the timeout
 * job. Where registration happened, it also removes the listener, and the isActive checks stop the
 * continuation from being resumed twice.
 */
package com.calnolia.xtplushpaper.dialog

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

private suspend fun requestCurrentLocation(
    isGpsEnabled: Boolean,
    locationManager: LocationManager,
    isNetworkEnabled: Boolean
): Location? = suspendCancellableCoroutine { continuation ->
    var timeoutJob: Job? = null
    
    val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            Logger.d("AddWeatherAddressDialog", "✅ 获取到位置更新: 纬度=${location.latitude}, 经度=${location.longitude}, 精度=${location.accuracy}m, 提供者=${location.provider}")
            // 成功后移除监听和超时
            try {
                if (isGpsEnabled) {
                    locationManager.removeUpdates(this)
                }
                if (isNetworkEnabled) {
                    locationManager.removeUpdates(this)
                }
            } catch (e: Exception) {
                Logger.e("AddWeatherAddressDialog", "移除位置监听器失败", e)
            }
            timeoutJob?.cancel()
            // The timeout or a cancellation may already have completed the continuation, and
            // resuming it a second time would throw.
            if (continuation.isActive) {
                continuation.resume(location)
            }
        }
        
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }
        
        override fun onProviderEnabled(provider: String) {
            Logger.d("AddWeatherAddressDialog", "定位提供者已启用: $provider")
        }
        
        override fun onProviderDisabled(provider: String) {
            Logger.w("AddWeatherAddressDialog", "定位提供者已禁用: $provider")
        }
    }
    
    // 设置30秒超时
    timeoutJob = CoroutineScope(Dispatchers.Main).launch {
        // The job runs in its own scope on the main dispatcher, so it is not tied to the caller
        // and must be cancelled explicitly on every other completion path; 30000 ms is the
        // 30-second limit.
        delay(30000)
        if (continuation.isActive) {
            Logger.w("AddWeatherAddressDialog", "定位请求超时（30秒）")
            // 超时后移除监听
            try {
                if (isGpsEnabled) {
                    locationManager.removeUpdates(locationListener)
                }
                if (isNetworkEnabled) {
                    locationManager.removeUpdates(locationListener)
                }
            } catch (e: Exception) {
                Logger.e("AddWeatherAddressDialog", "移除位置监听器失败", e)
            }
            continuation.resume(null)
        }
    }
    
    try {
        // 注册位置监听器
        var requested = false
        
        // Each enabled provider gets a 1000 ms, 1 m update request with the same listener, so with
        // both flags true two providers feed one callback.
        if (isGpsEnabled) {
            Logger.d("AddWeatherAddressDialog", "请求GPS位置更新...")
            // 使用 network + gps 组合，1000ms 间隔
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000L,  // 1秒间隔
                1f,     // 最小位移变化（米）
                locationListener
            )
            requested = true
        }
        
        if (isNetworkEnabled) {
            Logger.d("AddWeatherAddressDialog", "请求网络位置更新...")
            // 使用 network + gps 组合，1000ms 间隔
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                1000L,  // 1秒间隔
                1f,     // 最小位移变化（米）
                locationListener
            )
            requested = true
        }
        
        // This is only reached when both flags are false; the timeout is cancelled first so it
        // cannot fire later.
        if (!requested) {
            Logger.e("AddWeatherAddressDialog", "所有定位提供者都未启用")
            timeoutJob?.cancel()
            continuation.resume(null)
            return@suspendCancellableCoroutine
        }
        
        Logger.d("AddWeatherAddressDialog", "已请求 ${(if (isGpsEnabled) 1 else 0) + (if (isNetworkEnabled) 1 else 0)} 个定位提供者，等待位置更新...")
        
        // 当协程被取消时取消超时任务
        continuation.invokeOnCancellation {
            // This handler is installed only after registration succeeded, so cancelling the
            // caller stops the timeout and detaches the listener from the providers.
            timeoutJob?.cancel()
            try {
                if (isGpsEnabled) {
                    locationManager.removeUpdates(locationListener)
                }
                if (isNetworkEnabled) {
                    locationManager.removeUpdates(locationListener)
                }
            } catch (e: Exception) {
                Logger.e("AddWeatherAddressDialog", "取消时移除位置监听器失败", e)
            }
        }
    } catch (e: SecurityException) {
        // requestLocationUpdates throws SecurityException when location permission has not been
        // granted, and the caller then gets null instead of an exception.
        Logger.e("AddWeatherAddressDialog", "请求位置更新权限被拒绝", e)
        timeoutJob?.cancel()
        continuation.resume(null)
    } catch (e: Exception) {
        Logger.e("AddWeatherAddressDialog", "请求位置更新失败: ${e.message}", e)
        timeoutJob?.cancel()
        continuation.resume(null)
    }
}
