/*
 * Writes the scaled bitmap to the NFC tag through the fragment's card manager and returns the
 * manager's Result unchanged.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import android.graphics.Bitmap
import android.nfc.Tag
import com.calnolia.xtplushpaper.tongcard.TongCardInfo
import kotlin.jvm.internal.Ref

/**
 * NFC 写入：调用 TongCardManager 将图片写入卡片，进度消息在 UI 线程更新
 */
internal class HandleNfcTagWrite(
    private val fragment: TongCardEditFragment,
    private val scaledBitmap: Bitmap,
    private val cardInfo: Ref.ObjectRef<TongCardInfo>,
    private val tag: Tag,
    private val isLvl: Boolean,
    private val lvlThreshold: Int,
) {
    suspend operator fun invoke(): Result<Boolean> {
        // Each progress key is posted to the UI thread; if the fragment has no activity at that
        // moment, that update is dropped.
        val writeResult = fragment.tongCardManager.writeImageToCard(
            scaledBitmap,
            cardInfo.element,
            tag,
            null,
            { key ->
                fragment.activity?.runOnUiThread { fragment.setProgressMessage(key) }
            },
            isLvl,
            lvlThreshold
        )
        return writeResult
    }
}
