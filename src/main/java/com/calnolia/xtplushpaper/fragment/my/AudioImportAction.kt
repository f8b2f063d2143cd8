/*
 * Hands the background service to the fragment's audio import handler, then starts importing the
 * given audio URI.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 音频导入动作
 */
internal class AudioImportAction(
    private val fragment: ImportFragment,
    private val audioUri: Uri
) {
    suspend operator fun invoke(service: UnifiedBackgroundService): Boolean {
        fragment.audioImportHandler.setBackgroundService(service)
        // The result is always true once the start call returns.
        fragment.audioImportHandler.startAudioImport(audioUri)
        return true
    }
}
