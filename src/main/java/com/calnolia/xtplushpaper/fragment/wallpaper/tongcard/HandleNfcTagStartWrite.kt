/*
 * Disables the write button and shows its in-progress label, so a second write cannot be started
 * while one is running.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import com.calnolia.xtplushpaper.R

/**
 * NFC 写入：准备写入
 * 禁用写卡按钮并显示写入中文字
 */
internal class HandleNfcTagStartWrite(
    private val fragment: TongCardEditFragment,
) {
    suspend operator fun invoke() {
        fragment.btnWriteToCard?.setEnabled(false)
        fragment.btnWriteToCard?.setText(fragment.getString(R.string.tongcard_writing))
    }
}
