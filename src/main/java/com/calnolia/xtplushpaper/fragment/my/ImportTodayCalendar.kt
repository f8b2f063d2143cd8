package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 导入今日月历任务
 *
 * @param service 后台服务实例
 * @param calendarUri 月历图片URI
 * @param calendarFileName 月历文件名
 */
internal suspend fun ImportFragment.importTodayCalendar(
    service: UnifiedBackgroundService,
    calendarUri: Uri,
    calendarFileName: String
): Boolean {
    // 设置后台Service
    imageImportHandlerV2.setBackgroundService(service)

    // 读取启用的输出格式
    val formats = wallpaperFormatPreference.getEnabledFormats()
    Logger.d("ImportFragment", "今日月历任务使用输出格式: ${formats.map { it.name }}")
    
    val taskId = imageImportHandlerV2.startImageImport(calendarUri, false, calendarFileName, formats)
    
    // The hotspot check runs only when a non-empty task id came back.
    if (taskId.isNotEmpty()) {
        DeviceEndpointProvider.isHotspotMode(requireContext())
    }
    
    // Returns true only when a non-empty task id was returned.
    return taskId.isNotEmpty()
}
