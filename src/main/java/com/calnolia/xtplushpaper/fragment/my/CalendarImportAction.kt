/*
 * Starts an import task for a generated calendar image through the fragment's import handler. The
 * task uses the supplied file name and the wallpaper output formats enabled at that moment.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri

import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 月历导入动作
 */
class CalendarImportAction(
    private val fragment: ImportFragment,
    private val calendarUri: Uri,
    private val calendarFileName: String
) {

    /**
     * Returns true only when a task was started (a non-empty task id came back).
     */
    suspend fun invoke(service: UnifiedBackgroundService): Boolean {
        // The handler is given this service before any import is started on it.
        fragment.imageImportHandlerV2.setBackgroundService(service)
        // The preference is read on every call, so a change made since the last task applies here.
        val selectedFormats = fragment.wallpaperFormatPreference.getEnabledFormats()
        Logger.d("ImportFragment", "月历任务使用输出格式: ${selectedFormats.map { it.name }}")

        return fragment.imageImportHandlerV2.startImageImport(
            calendarUri,
            customFileName = calendarFileName,
            enabledFormats = selectedFormats
        ).isNotEmpty()
    }
}
