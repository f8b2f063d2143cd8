/*
 * Imports a calendar file to the device through imageImportHandlerV2 under its original file name,
 * and reports whether that produced a task id.
 */
package com.calnolia.xtplushpaper.fragment

import android.net.Uri
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/** 上传今日日历到设备 - 使用ImageImportHandlerV2 */
internal fun ImportFragment.uploadTodayCalendar(
        service: UnifiedBackgroundService,
        calendarUri: Uri,
        calendarFileName: String
): Boolean {
    // 设置后台服务引用
    imageImportHandlerV2.setBackgroundService(service)

    // 开始导入流程
    val taskId =
            imageImportHandlerV2.startImageImport(
                    imageUri = calendarUri,
                    originalFileName = calendarFileName
            )

    // 导入任务已创建时检查热点模式（结果未使用）
    if (taskId.isNotEmpty()) {
        // requireContext throws IllegalStateException if the fragment is not attached.
        DeviceEndpointProvider.isHotspotMode(requireContext())
    }

    // True only when an import task was started.
    return taskId.isNotEmpty()
}
