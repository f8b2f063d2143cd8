/*
 * Resolves the device location in stages. After a fine-location permission check, it tries the GPS
 * last-known fix and then the network last-known fix, accepting each only if it is fresh enough.
 * Otherwise it requests live updates from one enabled provider. The live request runs on the main
 * thread inside a cancellable suspension. It ends on the first fix, on a one-second timeout that
 * falls back to the last-known fix, or on cancellation, which removes the listener.
 */
package com.calnolia.xtplushpaper.dialog

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

private const val TAG = "AddWeatherAddressDialog"

/**
 * 获取当前位置（优先使用最后已知位置）
 * 缺少权限或定位失败时返回null
 */
internal suspend fun AddWeatherAddressDialog.getCurrentLocation(context: Context): Location? {
    // Any SecurityException or other exception except cancellation ends here, so callers only ever
    // see a location or null unless cancelled.
    return try {
        // A missing or non-LocationManager service yields null without logging.
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        
        // 检查权限
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        
        // Only ACCESS_FINE_LOCATION is checked; without it no provider is queried.
        if (!hasPermission) {
            Logger.e(TAG, "缺少定位权限")
            return null
        }
        
        // 检查GPS是否启用
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        
        // 优先使用GPS的最后已知位置
        if (gpsEnabled) {
            try {
                val lastGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (lastGpsLocation != null) {
                    val timeDiff = System.currentTimeMillis() - lastGpsLocation.time
                    // GPS位置在5分钟内有效
                    if (timeDiff < 5 * 60 * 1000) {
                        Logger.d(TAG, "✅ 获取到GPS最后已知位置，时间差=${timeDiff}ms")
                        return lastGpsLocation
                    }
                    Logger.d(TAG, "GPS最后已知位置过期，时间差=${timeDiff}ms")
                }
            } catch (e: SecurityException) {
                Logger.e(TAG, "获取GPS位置权限被拒绝", e)
            }
        }
        
        // 检查网络是否启用
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        
        // GPS最后已知位置不可用时，尝试网络定位的最后已知位置
        if (networkEnabled) {
            try {
                val lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                if (lastNetworkLocation != null) {
                    val timeDiff = System.currentTimeMillis() - lastNetworkLocation.time
                    // 网络位置在10分钟内有效
                    if (timeDiff < 10 * 60 * 1000) {
                        Logger.d(TAG, "✅ 获取到网络最后已知位置，时间差=${timeDiff}ms")
                        return lastNetworkLocation
                    }
                    Logger.d(TAG, "网络最后已知位置过期，时间差=${timeDiff}ms")
                }
            } catch (e: SecurityException) {
                Logger.e(TAG, "获取网络位置权限被拒绝", e)
            }
        }
        
        // 定位提供者都未启用时返回null
        if (!gpsEnabled && !networkEnabled) {
            Logger.e(TAG, "所有定位提供者都未启用（GPS和网络定位都关闭）")
            return null
        }
        
        // 尝试主动请求位置更新
        Logger.d(TAG, "最后已知位置不可用，开始主动请求位置更新...")
        // The listener and the timeout Handler are bound to the main looper, and withContext hands
        // the result back to the caller's dispatcher afterwards.
        val locationResult = withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<Location?> { continuation ->
                try {
                    // 优先使用GPS，如果不可用则使用网络定位
                    val provider = if (gpsEnabled) {
                        LocationManager.GPS_PROVIDER
                    } else if (networkEnabled) {
                        LocationManager.NETWORK_PROVIDER
                    } else {
                        null
                    }
                    
                    if (provider == null) {
                        continuation.resume(null)
                        return@suspendCancellableCoroutine
                    }
                    
                    // The listener unregisters itself on the first fix. The isActive check stops a
                    // fix that arrives after the timeout or cancellation from resuming the
                    // continuation a second time.
                    val locationListener = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            locationManager.removeUpdates(this)
                            if (continuation.isActive) {
                                continuation.resume(location)
                            }
                        }
                        
                        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                        override fun onProviderEnabled(provider: String) {}
                        override fun onProviderDisabled(provider: String) {}
                    }
                    
                    // 请求位置更新（单次）
                    try {
                        // Zero minimum time and distance ask for updates as often as the provider
                        // produces them, and the first one ends the wait.
                        locationManager.requestLocationUpdates(
                            provider,
                            0L,
                            0f,
                            locationListener,
                            Looper.getMainLooper()
                        )
                        
                        // 设置完成后，立即取消（只需要一次位置）
                        if (continuation.isActive) {
                            // 延迟1秒后取消，给位置更新一些时间
                            Handler(Looper.getMainLooper()).postDelayed({
                                // After 1000 ms without a fix, updates stop and the provider's
                                // last-known location is returned with no age check. A GPS fix 8
                                // minutes old that was rejected earlier can be returned here, or
                                // null if none exists.
                                locationManager.removeUpdates(locationListener)
                                if (continuation.isActive) {
                                    // 尝试获取最后已知位置
                                    val finalLocation = try {
                                        locationManager.getLastKnownLocation(provider)
                                    } catch (e: SecurityException) {
                                        Logger.e(TAG, "获取最终位置权限被拒绝", e)
                                        null
                                    }
                                    continuation.resume(finalLocation)
                                }
                            }, 1000)
                        }
                        
                        // If the caller's coroutine is cancelled before a result, the listener is
                        // removed so updates stop.
                        continuation.invokeOnCancellation {
                            try {
                                locationManager.removeUpdates(locationListener)
                            } catch (e: Exception) {
                                Logger.e(TAG, "移除位置监听器失败", e)
                            }
                        }
                    } catch (e: SecurityException) {
                        // A rejected request resumes with null at once, since the timeout is never
                        // posted in this case.
                        Logger.e(TAG, "请求位置更新权限被拒绝", e)
                        if (continuation.isActive) {
                            continuation.resume(null)
                        }
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "主动请求位置更新失败", e)
                    if (continuation.isActive) {
                        continuation.resume(null)
                    }
                }
            }
        }
        
        locationResult
    } catch (e: SecurityException) {
        Logger.e(TAG, "定位权限被拒绝", e)
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Logger.e(TAG, "获取定位失败", e)
        null
    }
}
