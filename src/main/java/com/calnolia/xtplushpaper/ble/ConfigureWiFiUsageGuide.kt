/*
 * Suspends 100 ms after navigating, without blocking the thread, before the caller resumes.
 */
package com.calnolia.xtplushpaper.ble

import kotlinx.coroutines.delay

/** 跳转到使用指南页面，然后稍作延迟 */
internal suspend fun configureWiFiUsageGuide(fragment: BleWiFiPasswordFragment) {
    fragment.navigateToDeviceUsageGuide()
    delay(100)
}
