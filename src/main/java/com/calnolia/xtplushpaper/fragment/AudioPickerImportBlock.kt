/*
 * Runs inside executeWithService: gives the audio handler the service, then starts the import of
 * the Uri.
 */
package com.calnolia.xtplushpaper.fragment

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 音频文件选择回调
 */
class AudioPickerImportBlock(
    private val fragment: ImportFragment,
    private val selectedAudioUri: Uri
) {
    suspend fun execute(service: UnifiedBackgroundService): Boolean {
        fragment.audioImportHandler.setBackgroundService(service)
        fragment.audioImportHandler.startAudioImport(selectedAudioUri)
        // Always true; the result does not reflect how the import ends.
        return true
    }
}
