/*
 * Handles a picked file for the xtgXth import. While the fragment is still attached, it runs
 * XtgXthImportAction through executeWithService. Unlike the book and comic handlers, it does no
 * extension lookup or network check first.
 */
package com.calnolia.xtplushpaper.fragment

import android.net.Uri
import com.calnolia.xtplushpaper.utils.Logger
import kotlinx.coroutines.CoroutineScope

/**
 * 阅星曈格式文件选择后的处理
 */
class XtgXthPickedHandler(
    private val fragment: ImportFragment,
    private val selectedFileUri: Uri
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (!fragment.isAdded) {
            Logger.w("ImportFragment", "Fragment未附着，跳过阅星曈格式导入")
            return
        }

        val action = XtgXthImportAction(fragment, selectedFileUri)
        fragment.executeWithService { service ->
            action(service)
        }
    }
}
