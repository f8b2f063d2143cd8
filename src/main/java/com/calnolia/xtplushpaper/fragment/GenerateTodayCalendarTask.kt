/*
 * Builds today's calendar image off the main thread, turns it into a content URI and, after a
 * network check, hands it to the background service for import under a month-stamped file name.
 * Every outcome, including any exception, ends in a short toast.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Context
import androidx.core.content.FileProvider
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ImportFragment.generateTodayCalendarTask(context: Context) {
    try {
        val calendarFile = withContext(Dispatchers.IO) { todayCalendarFile() }
        if (calendarFile != null) {
            // The authority comes from the package name and must match the app's declared
            // FileProvider; a file outside its configured paths throws, which the catch below
            // handles.
            val calendarUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                calendarFile
            )
            android.widget.Toast.makeText(context, getString(R.string.today_calendar_generate_success), android.widget.Toast.LENGTH_SHORT).show()
            // This check runs after the success toast, so a failed check returns without importing
            // even though success was already shown.
            if (!checkNetworkBeforeTask(com.calnolia.xtplushpaper.manager.GlobalProgressManager.TaskType.IMAGE_IMPORT)) return

            val calendar = java.util.Calendar.getInstance()
            // Two-digit month number used in the file name
            val monthNames = listOf("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12")
            // Calendar.MONTH is zero-based, so March gives index 2 and the name gets "03".
            val monthNumber = monthNames[calendar.get(java.util.Calendar.MONTH)]
            val fileName = getString(R.string.calendar_filename_format, monthNumber)
            executeWithService { service -> todayCalendarImport(calendarUri, fileName) }
        } else {
            android.widget.Toast.makeText(context, getString(R.string.today_calendar_generate_failed), android.widget.Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Logger.e("ImportFragment", "今日日历生成失败", e)
        android.widget.Toast.makeText(context, getString(R.string.today_calendar_generate_error, e.message), android.widget.Toast.LENGTH_SHORT).show()
    }
}
