/*
 * Runs a LAN reachability check on the IO dispatcher, then passes its outcome to
 * LanModeFileManagerCoroutine on the main dispatcher. A SecurityException or any other exception
 * from the check is logged and leaves the result null, which then counts as no LAN detected.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.network.LanReachabilityChecker
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class FileManagerOpeningCoroutine(
    private val fragment: ImportFragment
) {
    suspend operator fun invoke(scope: CoroutineScope) {
            var result: LanReachabilityChecker.EndpointResult? = null
            try {
                result = withContext(Dispatchers.IO) {
                    LanDetectionCoroutine(fragment).invoke()
                }
            } catch (e: SecurityException) {
                Logger.w(
                    fragment.fragmentTag,
                    "LAN检测缺少权限(如CHANGE_WIFI_MULTICAST_STATE)，跳过预检测: ${e.message}"
                )
            } catch (e: Exception) {
                Logger.e(fragment.fragmentTag, "LAN检测异常，跳过预检测", e)
            }

            // Cancellation thrown during detection is caught above as an ordinary Exception, so
            // this check rethrows it before any UI step runs.
            scope.ensureActive()
            // Only a Success result counts; a null or any other result means no LAN.
            val lanDetected = result is LanReachabilityChecker.EndpointResult.Success
            withContext(Dispatchers.Main) {
                LanModeFileManagerCoroutine(fragment, lanDetected, result).invoke(this)
            }
    }
}
