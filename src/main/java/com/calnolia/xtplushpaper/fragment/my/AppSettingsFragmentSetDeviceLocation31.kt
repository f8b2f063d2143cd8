/*
 * Sends the given latitude and longitude strings for one device to the backend and reports the
 * outcome as a toast. The network call runs in the caller's coroutine context, and only the UI
 * work is switched to the main dispatcher. That UI work is skipped entirely when the fragment is
 * no longer added, because getString on a detached fragment would throw.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.data.DeviceLocationRequest
import com.calnolia.xtplushpaper.network.NetworkManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AppSettingsFragmentSetDeviceLocation31(
    private val deviceId: String,
    private val lat: String,
    private val lon: String,
    private val fragment: AppSettingsFragment
) {
    suspend operator fun invoke() {
        try {
            val request = DeviceLocationRequest(
                device_id = deviceId,
                lat = lat,
                lon = lon
            )
            
            val response = NetworkManager.apiService.setDeviceLocation(request)
            
            withContext(Dispatchers.Main) {
                if (fragment.isAdded) {
                    // Success needs both an HTTP 2xx status and a body whose success flag is true,
                    // so a 200 with no body or success=false is reported as a failure.
                    if (response.isSuccessful && response.body()?.success == true) {
                        fragment.showToast(fragment.getString(R.string.app_settings_device_location_success))
                        Logger.d(fragment.getFragmentTag(), "✅ 设备定位设置成功")
                    } else {
                        // Falls back to the generic unknown-error string when the body or its
                        // message is null, then formats it into the failure template.
                        val errorMsg = response.body()?.message ?: fragment.getString(R.string.service_error_unknown)
                        val toastMsg = fragment.getString(R.string.app_settings_device_location_failed, errorMsg)
                        fragment.showToast(toastMsg)
                        Logger.e(fragment.getFragmentTag(), "❌ 设备定位设置失败: $errorMsg")
                    }
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                if (fragment.isAdded) {
                    // Any exception from building the request or making the call lands here; one
                    // without a message shows the generic unknown-error text.
                    val errorMsg = e.message ?: fragment.getString(R.string.service_error_unknown)
                    val toastMsg = fragment.getString(R.string.app_settings_device_location_failed, errorMsg)
                    fragment.showToast(toastMsg)
                    Logger.e(fragment.getFragmentTag(), "❌ 设备定位设置异常", e)
                }
            }
        }
    }
}
