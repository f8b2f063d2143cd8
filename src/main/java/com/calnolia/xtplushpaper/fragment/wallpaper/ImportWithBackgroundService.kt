/*
 * Submits a temporary image for import with the chosen output formats through the background
 * service, and reports the submission with a toast. The service is set on the handler before
 * startImageImport. The transfer ID it returns decides the outcome, so the Boolean result shows
 * whether a non-empty ID came back.
 */
package com.calnolia.xtplushpaper.fragment.wallpaper

import android.net.Uri
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.network.DeviceEndpointProvider
import com.calnolia.xtplushpaper.service.UnifiedBackgroundService
import com.calnolia.xtplushpaper.wallpaper.WallpaperOutputFormat

/**
 * 使用后台服务进行导入
 */
internal fun TextToImageFragment.importWithBackgroundService(
    service: UnifiedBackgroundService,
    tempUri: Uri,
    fileName: String,
    enabledFormats: Set<WallpaperOutputFormat>
): Boolean {
    imageImportHandlerV2.setBackgroundService(service)

    val transferId = imageImportHandlerV2.startImageImport(
        tempUri,
        true,
        fileName,
        enabledFormats
    )

    // A non-empty transfer ID shows the submitted toast; an empty one (offline) shows the
    // no-internet toast and returns false.
    if (transferId.isNotEmpty()) {
        DeviceEndpointProvider.isHotspotMode(requireContext())
        showToast(R.string.text_to_image_task_submitted)
    } else {
        showToast(R.string.import_image_error_no_internet)
        return false
    }

    return true
}
