/*
 * Reloads currentPath so the copied entry appears, then toasts; skipped once the fragment is
 * detached.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.R

/**
 * 执行复制成功后的 UI 更新
 */
@Suppress("unused")
internal fun FileManagerFragmentV2.executeCopySuccess() {
    if (!isAdded) return

    loadDirectory(currentPath)
    showToast(R.string.file_manager_copy_success)
}
