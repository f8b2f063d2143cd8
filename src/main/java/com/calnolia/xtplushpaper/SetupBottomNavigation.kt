/*
 * Decides whether the Vision tab should show, then switches to the main dispatcher to set up the
 * bottom navigation.
 */
package com.calnolia.xtplushpaper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.setupBottomNavigation() {
    // 检查 Vision 配置
    val shouldShowVision = shouldShowVision()
    // 在主线程中更新 UI
    withContext(Dispatchers.Main) {
        showBottomNavigationFragment(shouldShowVision)
    }
}
