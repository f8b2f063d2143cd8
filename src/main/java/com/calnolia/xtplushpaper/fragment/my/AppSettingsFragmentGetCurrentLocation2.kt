/*
 * Picks a recent cached device location without requesting a new fix. A GPS last-known fix is
 * returned if it is under five minutes old. Otherwise a network fix under ten minutes old is used,
 * then the stale GPS fix, then null. Permission and provider checks run first, and every failure
 * path logs under the fragment's tag and returns null instead of throwing.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.ContextCompat
import com.calnolia.xtplushpaper.utils.Logger

internal class AppSettingsFragmentGetCurrentLocation2(
    private val locationManager: android.location.LocationManager?,
    private val fragment: AppSettingsFragment,
    private val context: Context
) {
    /**
     * Returns null when the manager is missing, fine permission is not granted, no provider yields
     * a usable fix, or anything throws.
     */
    operator fun invoke(): Location? {
        return try {
            if (locationManager == null) {
                Logger.e(fragment.getFragmentTag(), "LocationManager为null")
                return null
            }
            
            // 检查权限
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Only ACCESS_FINE_LOCATION is checked, so a coarse-only grant also ends here with
                // null.
                Logger.e(fragment.getFragmentTag(), "缺少定位权限")
                return null
            }
            
            // 优先使用GPS位置（最准确），然后是网络定位
            var bestLocation: Location? = null
            
            // 1. 优先使用GPS（最准确）
            if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                val gpsLocation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)
                } else {
                    @Suppress("DEPRECATION")
                    locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER)
                }
                // The GPS fix is kept even when stale, so step 3 can still return it. For example,
                // a GPS fix 400 s old fails the 300000 ms test; if the network fix is then 700 s
                // old, this 400 s GPS fix is returned.
                bestLocation = gpsLocation
                
                if (gpsLocation != null) {
                    // 检查位置时间（如果位置太旧，优先使用网络定位）
                    val locationAge = System.currentTimeMillis() - gpsLocation.time
                    // Age is wall-clock milliseconds since the fix's timestamp: a fix 299 s old
                    // returns here, while one 300 s old falls through to the network provider.
                    if (locationAge < 300000L) { // 5分钟内
                        bestLocation = gpsLocation
                        Logger.d(fragment.getFragmentTag(), "✅ 使用GPS最后已知位置（${locationAge / 1000}秒前，精度=${gpsLocation.accuracy}m）")
                        return bestLocation
                    } else {
                        Logger.d(fragment.getFragmentTag(), "GPS位置过旧（${locationAge / 1000}秒前），尝试网络定位")
                    }
                } else {
                    Logger.d(fragment.getFragmentTag(), "GPS无最后已知位置，尝试网络定位")
                }
            } else {
                Logger.d(fragment.getFragmentTag(), "GPS未开启，使用网络定位")
            }
            
            // 2. 如果GPS不可用或位置过旧，使用网络定位
            if (locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
                val networkLocation = locationManager.getLastKnownLocation(
                    android.location.LocationManager.NETWORK_PROVIDER
                )
                if (networkLocation != null) {
                    val locationAge = System.currentTimeMillis() - networkLocation.time
                    // 网络定位允许更长时间的缓存
                    if (locationAge < 600000L) { // 10分钟内
                        bestLocation = networkLocation
                        Logger.d(fragment.getFragmentTag(), "✅ 使用网络定位（${locationAge / 1000}秒前，精度=${networkLocation.accuracy}m）")
                        return bestLocation
                    } else {
                        // This stale network fix is not remembered, so step 3 can only ever return
                        // a GPS fix.
                        Logger.d(fragment.getFragmentTag(), "网络定位过旧（${locationAge / 1000}秒前）")
                    }
                }
            }
            
            // 3. 如果都没有，使用最后一个GPS位置（无论多旧）
            if (bestLocation != null) {
                // bestLocation is non-null here only when GPS was enabled and its last-known fix
                // failed the five-minute test.
                Logger.w(fragment.getFragmentTag(), "⚠️ 使用过旧的GPS位置（${(System.currentTimeMillis() - bestLocation.time) / 1000}秒前）")
                return bestLocation
            }
            
            Logger.e(fragment.getFragmentTag(), "❌ 无法获取任何位置信息（GPS和网络定位都不可用）")
            null
        } catch (e: SecurityException) {
            // A SecurityException is caught separately so that a permission revoked after the
            // check above is logged as a denial.
            Logger.e(fragment.getFragmentTag(), "获取定位失败：权限被拒绝", e)
            null
        } catch (e: Exception) {
            Logger.e(fragment.getFragmentTag(), "获取定位失败", e)
            null
        }
    }
}
