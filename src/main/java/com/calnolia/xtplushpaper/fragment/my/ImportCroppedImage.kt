package com.calnolia.xtplushpaper.fragment.my

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService

/**
 * 使用V2版本导入已裁剪的图片（在裁剪完成回调中调用）
 */
internal fun ImportFragment.importCroppedImage(service: UnifiedBackgroundService, croppedImageUri: Uri): Boolean {
    // The service is set before the import starts, and true means a task was started.
    imageImportHandlerV2.setBackgroundService(service)
    return imageImportHandlerV2.startImageImport(croppedImageUri, true).isNotEmpty()
}
