/*
 * Copies the card info held in the shared reference into a new copy of the fragment's state, then
 * redraws the card status from that updated state.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper.tongcard

import com.calnolia.xtplushpaper.tongcard.TongCardInfo
import kotlin.jvm.internal.Ref

/**
 * NFC 写入：更新卡片状态
 * 更新 currentState 中的卡片信息并刷新卡片状态显示
 */
internal class HandleNfcTagUpdateCard(
    private val fragment: TongCardEditFragment,
    private val cardInfo: Ref.ObjectRef<TongCardInfo>,
) {
    suspend operator fun invoke() {
        fragment.currentState = fragment.currentState.copy(cardInfo = cardInfo.element)
        fragment.updateCardStatus()
    }
}
