/*
 * Reports a failed card write with a toast, then returns the write button to its idle label and
 * enabled state for another attempt.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import com.calnolia.xtplushpaper.R

/**
 * NFC 写入：写入失败
 * 显示写入失败 Toast，恢复按钮状态
 */
internal class HandleNfcTagWriteFailed(
    private val fragment: TongCardEditFragment,
) {
    suspend operator fun invoke() {
        fragment.showToast(fragment.getString(R.string.tongcard_write_failed))
        fragment.btnWriteToCard?.setText(fragment.getString(R.string.tongcard_write_button))
        fragment.btnWriteToCard?.setEnabled(true)
    }
}
