/*
 * Starts importing a rotated image through the import handler, giving the handler the background
 * service before the start call. The start call's result is ignored, and true is always returned.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 导入已旋转的图片
 */
internal fun TextToImageFragment.importRotatedImage(
    service: UnifiedBackgroundService,
    rotatedUri: Uri,
    fileName: String
): Boolean {
    imageImportHandlerV2.setBackgroundService(service)
    imageImportHandlerV2.startImageImport(
        rotatedUri,
        true,
        fileName
    )

    return true
}
