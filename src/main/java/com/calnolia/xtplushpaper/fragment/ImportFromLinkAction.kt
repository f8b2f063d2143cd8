/*
 * A no-argument callback that logs the link-import tap, then opens the fragment's import-from-link
 * dialog.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.utils.Logger

internal class ImportFromLinkAction(private val fragment: ImportFragment) : () -> Unit {
    override fun invoke() {
        Logger.d("ImportFragment", "🔗 用户点击了【链接导入】按钮")
        fragment.showImportFromLinkDialog()
    }
}
