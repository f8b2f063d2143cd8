/*
 * Turns a write Result into user feedback: a success toast, or a logged exception and a failure
 * toast.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger

/**
 * NFC 写入：处理写入结果
 * 根据 Result 结果显示成功或失败 Toast 并恢复按钮状态
 */
internal class HandleNfcTagWriteResult(
    private val fragment: TongCardEditFragment,
    private val result: Result<Boolean>,
) {
    suspend operator fun invoke() {
        val exception = result.exceptionOrNull()
        // Only the presence of an exception picks the branch, so a success holding false still
        // shows the success toast.
        if (exception == null) {
            fragment.showToast(fragment.getString(R.string.tongcard_write_success))
            fragment.btnWriteToCard?.setText(fragment.getString(R.string.tongcard_write_button))
            fragment.btnWriteToCard?.setEnabled(true)
        } else {
            Logger.e("TongCardEditFragment", "写入失败", exception)
            fragment.showToast(fragment.getString(R.string.tongcard_write_failed))
            // Both branches end by restoring the button label and enabling it, undoing what
            // HandleNfcTagStartWrite set.
            fragment.btnWriteToCard?.setText(fragment.getString(R.string.tongcard_write_button))
            fragment.btnWriteToCard?.setEnabled(true)
        }
    }
}
