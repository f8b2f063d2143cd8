/*
 * Suspending wrapper that forwards its stored context and non-null location manager to the
 * fragment's getCurrentLocation and returns that result unchanged.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import android.location.Location

internal class AppSettingsFragmentSetDeviceLocation3Location1(
    private val fragment: AppSettingsFragment,
    private val context: Context,
    private val locationManager: android.location.LocationManager
) {
    suspend operator fun invoke(): Location? {
        return fragment.getCurrentLocation(context, locationManager)
    }
}
