/*
 * Imports one already cropped image URI through the fragment's image import handler, after
 * attaching the given background service.
 */
package com.calnolia.xtplushpaper.fragment

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 裁剪后图片导入操作
 */
class CroppedImageImportAction(
    private val fragment: ImportFragment,
    private val croppedImageUri: Uri
) {
    suspend operator fun invoke(service: UnifiedBackgroundService): Boolean {
            fragment.imageImportHandlerV2.setBackgroundService(service)
            // True is passed as the second argument on this cropped-image path, and the method
            // then always returns true unless a call throws.
            fragment.imageImportHandlerV2.startImageImport(croppedImageUri, true)
        return true
    }
}
