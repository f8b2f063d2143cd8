/*
 * Sets the background service on the fragment's audio import handler, then starts an audio import
 * from the video URI; invoke always returns true.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

class VideoImportTask(
    private val fragment: ImportFragment,
    private val videoUri: Uri
) {
    suspend operator fun invoke(service: UnifiedBackgroundService): Boolean {
        fragment.audioImportHandler.setBackgroundService(service)
        fragment.audioImportHandler.startAudioImport(videoUri)
        return true
    }
}
