/*
 * Decides how a URL import starts. It stops if the fragment is detached and derives a lowercase
 * extension from the URL path. PDF and EPUB links go to a mode dialog, while others must pass a
 * network check before UrlImportAction runs.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * URL导入动作
 */
internal class UrlImportLauncher(
    private val fragment: ImportFragment,
    private val url: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (!fragment.isAdded) {
            Logger.w("ImportFragment", "Fragment未附着，跳过URL导入")
            return
        }

        // 分析URL文件格式
        val noQuery = url.substringBefore("?").substringBefore("#")
        val path = if ("://" in noQuery) {
            noQuery.substringAfter("://").substringAfter('/', missingDelimiterValue = "")
        } else {
            noQuery
        }
        val fileExtension = path
            .substringAfterLast('/')
            .substringAfterLast('.', "")
            .lowercase()
            .takeIf { it.isNotBlank() }

        // PDF或EPUB需要先选择导入模式
        val needsModeChoice = fileExtension in listOf("pdf", "epub")

        if (needsModeChoice) {
            fragment.showUrlModeDialogAndGetSelection(url, fileExtension)
            return
        }

        // With no extension, the network check gets an empty map.
        val quotaData = fileExtension?.let { mapOf("fileExtension" to it) } ?: emptyMap()

        if (!fragment.checkNetworkBeforeTask(
                GlobalProgressManager.TaskType.URL_IMPORT,
                quotaData
            )
        ) {
            return
        }

        val urlImportAction = UrlImportAction(fragment, url)
        fragment.executeWithService { urlImportAction(it) }
    }
}
