/*
 * Ends the NFC wait, closes the hint dialog and shows the progress dialog.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

/**
 * NFC：隐藏 NFC 靠近提示弹窗，显示处理进度弹窗
 */
internal class InitNfcDismissHint(
    private val fragment: TongCardEditFragment,
) {
    suspend operator fun invoke() {
        fragment.isWaitingForNfc = false
        fragment.nfcHintDialog?.dismiss()
        // Clearing the field makes any later dismiss through it do nothing.
        fragment.nfcHintDialog = null
        fragment.showProgressDialog()
    }
}
