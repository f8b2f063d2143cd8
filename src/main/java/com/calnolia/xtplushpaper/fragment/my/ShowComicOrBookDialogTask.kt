/*
 * Asks the fragment to show the comic-or-book choice dialog, passing the URI, final name and
 * extension unchanged.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri

/**
 * 触发“漫画或书籍”分类对话框展示的任务。
 */
internal class ShowComicOrBookDialogTask(
    private val fragment: ImportFragment,
    private val fileUri: Uri,
    private val finalFileName: String,
    private val fileExtension: String
) {

    // 展示漫画 / 书籍选择对话框
    fun run() {
        fragment.showComicOrBookSelectionDialog(fileUri, finalFileName, fileExtension)
    }
}
