/*
 * Runs LAN reachability detection with the fragment's context; requireContext throws if the
 * fragment is detached.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.network.LanReachabilityChecker

internal class LanDetectionCoroutine(
    private val fragment: ImportFragment
) {
    suspend operator fun invoke(): LanReachabilityChecker.EndpointResult {
            return LanReachabilityChecker.detect(fragment.requireContext())
    }
}
