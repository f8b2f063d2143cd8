package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 后台服务导入天气图片
 */
internal fun ImportFragment.importWeatherImage(service: UnifiedBackgroundService, weatherUri: Uri): Boolean {
    imageImportHandlerV2.setBackgroundService(service)
    // Reports true only when a task was started (an empty task id means none was).
    return imageImportHandlerV2.startImageImport(weatherUri).isNotEmpty()
}
