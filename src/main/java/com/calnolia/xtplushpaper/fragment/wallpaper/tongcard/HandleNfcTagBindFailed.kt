/*
 * Reports a failed card binding with a toast, then puts the write button back to its idle label
 * and enabled state so the user can try again.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import com.calnolia.xtplushpaper.R

/**
 * NFC 写入：绑定失败
 * 显示通用绑定失败 Toast，恢复按钮状态
 */
internal class HandleNfcTagBindFailed(
    private val fragment: TongCardEditFragment,
) {
    suspend operator fun invoke() {
        fragment.showToast(fragment.getString(R.string.tongcard_bind_failed_generic))
        fragment.btnWriteToCard?.setText(fragment.getString(R.string.tongcard_write_button))
        fragment.btnWriteToCard?.setEnabled(true)
    }
}
