/*
 * Zero-argument callback that logs the link import click, then shows the fragment's link import
 * dialog.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.utils.Logger

internal class ImportFromLinkAction(
    private val fragment: ImportFragment
) : () -> Unit {
    override fun invoke() {
            Logger.d("ImportFragment", "🔗 用户点击了【链接导入】按钮")
            fragment.showImportFromLinkDialog()
    }
}
