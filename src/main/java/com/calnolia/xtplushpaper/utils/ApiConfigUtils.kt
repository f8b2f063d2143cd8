package com.calnolia.xtplushpaper.utils

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

/**
 * Google Play 服务可用性检查
 */
object ApiConfigUtils {
    /** Tasks 版定位接口（FusedLocationProviderClient）所需的最低 Google Play 服务版本 11.0.0 */
    private const val MIN_GMS_VERSION_FOR_TASKS = 11000000

    fun isGmsAvailable(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    fun isGmsAvailableForTasks(context: Context): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context, MIN_GMS_VERSION_FOR_TASKS) == ConnectionResult.SUCCESS
}
