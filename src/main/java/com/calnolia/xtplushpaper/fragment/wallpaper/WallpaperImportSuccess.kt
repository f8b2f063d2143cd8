package com.calnolia.xtplushpaper.fragment.wallpaper

import android.net.Uri
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.wallpaper.WallpaperOutputFormat

/**
 * Attach the [ImageImportHandlerV2] to the background [service]
 * and launch the wallpaper-mode import for [adjustedUri].
 *
 * @return true if the import returned a non-empty task id, false otherwise.
 */
internal suspend fun WallpaperGridFragment.startWallpaperImport(
    service: UnifiedBackgroundService,
    adjustedUri: Uri,
    fileName: String,
    enabledFormats: Set<WallpaperOutputFormat>
): Boolean {
    val handler = imageImportHandlerV2 ?: return false
    // The service is attached first so that the import started below already has it.
    handler.setBackgroundService(service)
    val taskId = handler.startImageImport(
        adjustedUri,
        true,
        fileName,
        enabledFormats
    )
    // An empty task id counts as a failed start.
    return taskId.isNotEmpty()
}
