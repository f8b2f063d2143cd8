/*
 * Builds this month's calendar image off the main thread and turns it into a content URI. It then
 * queues that URI for import: CalendarFileCreator runs on Dispatchers.IO, FileProvider wraps the
 * file, and CalendarImportAction starts the task through executeWithService. A null file or any
 * thrown exception ends in a toast instead of an import.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context

import androidx.core.content.FileProvider

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 生成月历任务
 */
class GenerateCalendarJob(
    private val context: Context,
    private val fragment: ImportFragment
) {

    suspend fun run() {
        try {
            // 生成月历文件（在 IO 线程执行耗时操作）
            val calendarFile = withContext(Dispatchers.IO) {
                CalendarFileCreator(fragment).create()
            }

            if (calendarFile != null) {
                // The authority must match a provider declared in the manifest. Otherwise
                // getUriForFile throws IllegalArgumentException, which the catch below reports.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    calendarFile
                )

                fragment.showToast(fragment.getString(R.string.calendar_generate_success))

                // 使用 UnifiedBackgroundService 处理
                val currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1
                // Calendar.MONTH is zero-based, so in June 5 + 1 gives 6. That is padded to "06"
                // and placed into the file name format.
                val calendarFileName = fragment.getString(R.string.calendar_filename_format, currentMonth.toString().padStart(2, '0'))

                fragment.executeWithService { service ->
                    CalendarImportAction(
                        fragment = fragment,
                        calendarUri = uri,
                        calendarFileName = calendarFileName
                    ).invoke(service)
                }
            } else {
                fragment.showToast(fragment.getString(R.string.calendar_generate_failed))
            }
        } catch (e: Exception) {
            // This catches failures from generation, URI creation and starting the import alike.
            // e.message may be null when it is formatted into the toast.
            Logger.e("ImportFragment", "日历生成失败", e)
            fragment.showToast(fragment.getString(R.string.calendar_generate_error, e.message))
        }
    }
}
