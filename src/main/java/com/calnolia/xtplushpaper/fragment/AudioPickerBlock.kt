/*
 * Starts an audio import for a picked Uri, gated on the fragment being attached and on the network
 * check for AUDIO_IMPORT.
 */
package com.calnolia.xtplushpaper.fragment

import android.net.Uri
import com.calnolia.xtplushpaper.manager.GlobalProgressManager
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 音频文件选择回调
 */
class AudioPickerBlock(
    private val fragment: ImportFragment,
    private val selectedAudioUri:Uri
) {
    suspend fun execute() {
        // A detached fragment only logs a warning; no check or service call runs.
        if (!fragment.isAdded) {
            Logger.w("ImportFragment", "Fragment未附着，跳过音频导入")
            return
        }
        if(fragment.checkNetworkBeforeTask(GlobalProgressManager.TaskType.AUDIO_IMPORT)) {
            fragment.executeWithService { service -> AudioPickerImportBlock(fragment,selectedAudioUri).execute(service) }
        }
    }
}
