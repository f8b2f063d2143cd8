/*
 * Shows a caught exception as an error after hiding the loading dialog and restoring the submit
 * button.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

/**
 * 显示生成异常状态
 */
internal fun AskReadFragment.showGenerateException(e: Exception) {
    if (!isAdded) return

    // ✅ 隐藏等待弹窗
    hideLoadingDialog()

    btnSubmit.isEnabled = true
    btnSubmit.alpha = 1.0f
    // The exception message fills the string's argument, and a null message falls back to the
    // empty-string resource.
    val msg = getStringSafe(
        R.string.ask_read_generate_exception,
        e.message ?: getString(R.string.empty_string)
    ) ?: return
    showError(msg)
}
