/*
 * Finishes opening the file manager once detection is done. It dismisses the opening progress,
 * then either switches networking to the detected LAN endpoint and navigates to the file manager,
 * or shows a cannot-connect dialog.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.network.LanReachabilityChecker
import com.calnolia.xtplushpaper.wifi.WiFiManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class LanModeFileManagerCoroutine(
    private val fragment: ImportFragment,
    private val lanDetected: Boolean,
    private val result: LanReachabilityChecker.EndpointResult?
) {
    suspend operator fun invoke(scope: CoroutineScope) {
            scope.ensureActive()
            fragment.dismissFileManagerOpeningProgress()
            // The type check smart-casts result so resolvedIp can be read; lanDetected alone would
            // not allow that.
            if (lanDetected && result is LanReachabilityChecker.EndpointResult.Success) {
                DeviceEndpointProvider.useLanEndpoint(result.resolvedIp)
                WiFiManager.getInstance(fragment.requireContext()).ensureLanModeOkHttpClient()
                fragment.navigateToFileManager(true)
            } else {
                fragment.showFileManagerCannotConnectDialog()
            }
    }
}
