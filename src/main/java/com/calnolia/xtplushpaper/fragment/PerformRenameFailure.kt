/*
 * Toasts the rename error, or empty_string if there is none; isAdded keeps getString off a
 * detached fragment.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.R

/**
 * 执行重命名失败后的 UI 更新
 */
@Suppress("unused")
internal fun FileManagerFragmentV2.performRenameFailure(result: Result<String>?) {
    if (!isAdded) return

    val message = result?.exceptionOrNull()?.message ?: getString(R.string.empty_string)
    showToast(R.string.file_manager_error_rename_failed, message)
}
