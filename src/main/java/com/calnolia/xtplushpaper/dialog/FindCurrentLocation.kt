/*
 * Reads a recent cached fix and never requests new location updates. It returns a GPS fix under
 * five minutes old, otherwise a network fix under ten minutes old, otherwise null. It also returns
 * null when the location service is missing, fine-location permission is not granted, or an
 * exception is thrown, which is logged.
 */
package com.calnolia.xtplushpaper.dialog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 获取当前位置（优先使用最近的缓存位置）
 */
@Suppress("MissingPermission")
fun findCurrentLocation(context: Context): Location? {
    return try {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null
        
        // 检查权限
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }

        // 尝试获取最后已知位置（优先 GPS，然后 Network）
        val lastKnownLocation = if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            val gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            // Age is the current time minus the fix time. For example, a fix taken six minutes ago
            // is 360000 ms old, which exceeds the 300000 ms limit, so the GPS fix is dropped.
            if (gpsLocation != null && 
                System.currentTimeMillis() - gpsLocation.time < 5 * 60 * 1000) { // 5分钟内的位置
                gpsLocation
            } else null
        } else null

        // Checked only when GPS gave no fresh fix, with a looser limit of 600000 ms.
        lastKnownLocation ?: if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            val networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (networkLocation != null &&
                System.currentTimeMillis() - networkLocation.time < 10 * 60 * 1000) { // 10分钟内的位置
                networkLocation
            } else null
        } else null
    } catch (e: SecurityException) {
        Logger.e("AddSubscriptionSourceDialog", "定位权限被拒绝", e)
        null
    } catch (e: Exception) {
        Logger.e("AddSubscriptionSourceDialog", "获取定位失败", e)
        null
    }
}
