/*
 * Closes the processing progress dialog by delegating to the fragment.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

/**
 * NFC：隐藏处理进度弹窗
 */
internal class InitNfcDismissProgress(
    private val fragment: TongCardEditFragment,
) {
    suspend operator fun invoke() {
        fragment.dismissProgressDialog()
    }
}
