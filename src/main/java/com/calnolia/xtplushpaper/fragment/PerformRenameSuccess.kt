/*
 * Reloads currentPath so the entry shows under its new name, then toasts success.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.R

/**
 * 执行重命名成功后的 UI 更新
 */
@Suppress("unused")
internal fun FileManagerFragmentV2.performRenameSuccess() {
    if (!isAdded) return

    loadDirectory(currentPath)
    showToast(R.string.file_manager_rename_success)
}
