package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 后台服务导入天气图片
 */
internal fun ImportFragment.importWeatherImage(service: UnifiedBackgroundService, weatherUri: Uri): Boolean {
    imageImportHandlerV2.setBackgroundService(service)
    imageImportHandlerV2.startImageImport(weatherUri)
    // Always reports true; the import's outcome is not reflected here.
    return true
}
