/*
 * Handles a picked book file. It stops if the fragment is detached, then derives the lowercased
 * extension. It passes that extension with mode "book" to the fragment's FILE_IMPORT network
 * check. Only if that check passes does it run BookFileImportAction through executeWithService.
 */
package com.calnolia.xtplushpaper.fragment

import android.net.Uri
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * 书籍文件选择后的处理
 */
class BookFilePickedHandler(
    private val fragment: ImportFragment,
    private val selectedFileUri: Uri
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (!fragment.isAdded) {
            Logger.w("ImportFragment", "Fragment未附着，跳过文件导入")
            return
        }

        val fileName = fragment.getFileNameFromUri(selectedFileUri)
        // Takes the lowercased text after the last dot, so "Novel.TXT" gives "txt"; a name with no
        // dot, or a null name, gives an empty string.
        val fileExtension = (fileName ?: "").substringAfterLast('.', "").lowercase()

        if (!fragment.checkNetworkBeforeTask(
                GlobalProgressManager.TaskType.FILE_IMPORT,
                mapOf("fileExtension" to fileExtension, "mode" to "book")
            )
        ) {
            // A false result from the check ends the import here.
            return
        }

        val action = BookFileImportAction(fragment, selectedFileUri)
        fragment.executeWithService { service ->
            action(service)
        }
    }
}
