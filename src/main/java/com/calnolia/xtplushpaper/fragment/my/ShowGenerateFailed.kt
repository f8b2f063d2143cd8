/*
 * Ends a request with a generation-failure error, hiding the loading dialog and restoring the
 * submit button.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

/**
 * 显示生成失败状态
 */
internal fun AskReadFragment.showGenerateFailed() {
    if (!isAdded) return

    // ✅ 隐藏等待弹窗
    hideLoadingDialog()

    btnSubmit.isEnabled = true
    btnSubmit.alpha = 1.0f
    val msg = getStringSafe(R.string.ask_read_generate_failed) ?: return
    showError(msg)
}
