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
    // The service is attached before the import starts.
    imageImportHandlerV2.setBackgroundService(service)

    val transferId = imageImportHandlerV2.startImageImport(
        tempUri,
        true,
        fileName,
        enabledFormats
    )

    // An empty transfer ID shows the submitted toast; the function returns true either way.
    if (transferId.isNotEmpty()) {
        DeviceEndpointProvider.isHotspotMode(requireContext())
    } else {
        showToast(R.string.text_to_image_task_submitted)
    }

    return true
}
