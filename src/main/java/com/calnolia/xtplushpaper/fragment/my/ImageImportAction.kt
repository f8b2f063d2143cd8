package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 图片导入动作
 */
internal class ImageImportAction(
    private val fragment: ImportFragment,
    private val imageUri: Uri
) {
    suspend operator fun invoke(service: UnifiedBackgroundService): Boolean {
        // The service goes to the image handler before the import starts; true is returned
        // only when a task was started.
        fragment.imageImportHandlerV2.setBackgroundService(service)
        return fragment.imageImportHandlerV2.startImageImport(imageUri).isNotEmpty()
    }
}
