/*
 * Binds the service to the audio import handler before starting the import, so the handler has it
 * once the import runs; returns true once the start call returns.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 导入音频文件
 *
 * 设置后台服务并启动音频导入流程。
 */
internal suspend fun ImportFragment.importAudio(
    service: UnifiedBackgroundService,
    selectedAudioUri: Uri,
): Boolean {
    audioImportHandler.setBackgroundService(service)
    audioImportHandler.startAudioImport(selectedAudioUri)
    return true
}
