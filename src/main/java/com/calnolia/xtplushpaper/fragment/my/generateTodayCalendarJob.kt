/*
 * Builds today's calendar file on the IO dispatcher and shows a toast for failure or success. When
 * checkNetworkBeforeTask returns true, it passes a FileProvider URI and a month-based filename to
 * importTodayCalendar through executeWithService.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import androidx.core.content.FileProvider
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 今日日历生成任务（协程避免阻塞UI）
 */
internal suspend fun ImportFragment.generateTodayCalendarJob(ctx: Context) {
    try {
        // A null file ends the job after the failure toast, and nothing is imported.
        val file = withContext(Dispatchers.IO) { createTodayCalendarFile() }
        if (file == null) {
            showToast(getString(R.string.today_calendar_generate_failed))
            return
        }

        // 使用FileProvider生成URI
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        showToast(getString(R.string.today_calendar_generate_success))

        // 自动导入（使用后台服务）
        if (checkNetworkBeforeTask(GlobalProgressManager.TaskType.IMAGE_IMPORT)) {
            val months = arrayOf("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12")
            // Calendar.MONTH is zero-based, so March gives index 2 and selects "03".
            val monthStr = months[Calendar.getInstance().get(Calendar.MONTH)]
            val filename = getString(com.calnolia.xtplushpaper.R.string.calendar_filename_format, monthStr)
            executeWithService { service ->
                importTodayCalendar(service, uri, filename)
            }
        }
    } catch (e: Exception) {
        Logger.e("ImportFragment", "今日日历生成失败", e)
        showToast(getString(R.string.today_calendar_generate_error, e.message))
    }
}
