/*
 * Generates the current month's calendar image on the IO dispatcher and imports it through the
 * bound background service. The image is exposed as a FileProvider content URI and imported under
 * a name built from the current month. A null result and any thrown exception each end in their
 * own short toast.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Context
import android.widget.Toast
import androidx.core.content.FileProvider
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 生成日历并导入
 */
private suspend fun ImportFragment.generateCalendar(ctx: Context) {
    try {
        // 在IO线程生成日历
        val calendarFile = withContext(Dispatchers.IO) { calendarGenerator.generateCurrentMonthCalendar() }

        if (calendarFile != null) {
            // Throws if the authority or file location does not match the FileProvider
            // configuration; the catch turns that into an error toast.
            val contentUri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", calendarFile)
            val msgText = getString(R.string.calendar_generate_success)
            Toast.makeText(ctx, msgText, Toast.LENGTH_SHORT).show()

            // 以当前月份命名导入的日历图片
            val monthList = arrayOf("01","02","03","04","05","06","07","08","09","10","11","12")
            // Calendar.MONTH is zero-based, so it indexes the array directly: in March it returns
            // 2, which selects "03".
            val monthNum = monthList[Calendar.getInstance().get(Calendar.MONTH)]
            // The two-digit month fills the calendar_filename_format resource.
            val customName = getString(R.string.calendar_filename_format, monthNum)
            executeWithService {
                imageImportHandlerV2.setBackgroundService(it)
                // The service is set before the import starts, and customFileName replaces the
                // default name with the month-based one.
                imageImportHandlerV2.startImageImport(contentUri, customFileName = customName)
                true
            }
        } else {
            Toast.makeText(ctx, getString(R.string.calendar_generate_failed), Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Logger.e("ImportFragment", "日历生成失败", e)
        Toast.makeText(ctx, getString(R.string.calendar_generate_error, e.message), Toast.LENGTH_SHORT).show()
    }
}
