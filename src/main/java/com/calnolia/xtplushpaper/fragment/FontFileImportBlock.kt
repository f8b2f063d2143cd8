/*
 * Submits a picked file for import: it shows a toast, derives the lowercase extension from the
 * file name, and passes it with mode "book" to the FILE_IMPORT network check before running
 * FontFileImportSuccessBlock through the service. Failures surface as toasts.
 */
package com.calnolia.xtplushpaper.fragment

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlin.text.substringAfterLast

/**
 * 处理文件选择结果
 */
class FontFileImportBlock(
    private val ctx: Context,
    private val fragment: ImportFragment,
    private val uri:Uri
) {
    suspend fun execute() {
        try {
            Toast.makeText(ctx, fragment.getString(R.string.import_font_importing), Toast.LENGTH_SHORT).show()

            val fileName = fragment.getFileNameFromUri(uri) ?: ""
            // No name or no dot gives an empty extension; for example "Font.TTF" gives "ttf".
            val fileExtension = fileName.substringAfterLast('.', "").lowercase()

            if(fragment.checkNetworkBeforeTask(GlobalProgressManager.TaskType.FILE_IMPORT,mapOf("fileExtension" to fileExtension,"mode" to "book"))) {
                val result = fragment.executeWithService { service -> FontFileImportSuccessBlock(fragment,uri).execute(service) }
                if (result) {
                    Logger.d(fragment.getFragmentTag(), "✅ 字体文件导入任务已提交")
                } else {
                    // Reached when executeWithService yields false.
                    Toast.makeText(ctx, fragment.getString(R.string.import_font_import_failed), Toast.LENGTH_SHORT).show()
                }
            }
        } catch (e: Exception) {
            Logger.e(fragment.getFragmentTag(), "字体文件导入异常", e)
            // Any exception from the check or the service call ends here; a missing message falls
            // back to the empty_string resource.
            Toast.makeText(ctx, fragment.getString(R.string.import_font_import_failed_error, e.message ?: fragment.getString(R.string.empty_string)), Toast.LENGTH_SHORT).show()
        }
    }
}
