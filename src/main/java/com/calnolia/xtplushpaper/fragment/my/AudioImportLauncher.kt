/*
 * Wraps the audio URI in an AudioImportAction and runs it through the fragment's
 * executeWithService, which supplies the background service.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/**
 * 音频导入动作
 */
internal class AudioImportLauncher(
    private val fragment: ImportFragment,
    private val audioUri: Uri
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val audioImportAction = AudioImportAction(fragment, audioUri)
        fragment.executeWithService { audioImportAction(it) }
    }
}
