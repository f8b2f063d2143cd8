/*
 * Single-method callback signalling that a push-mode choice dialog must be shown.
 */
package com.calnolia.xtplushpaper.service

interface PushModeNotificationListener {
    /**
     * 需要显示推送模式选择对话框时调用
     */
    fun onNeedShowPushModeDialog()
}
