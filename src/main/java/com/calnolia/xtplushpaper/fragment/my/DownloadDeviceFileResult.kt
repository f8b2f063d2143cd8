/*
 * Downloads a device file by its path through the background service and discards progress
 * updates; null means the fragment has no service.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.model.DeviceFileItem

internal suspend fun downloadDeviceFileResult(fragment: FileManagerFragmentV2, fileItem: DeviceFileItem): Result<ByteArray>? {
    val bg = fragment.backgroundService ?: return null
    return bg.downloadDeviceFile(fileItem.path, DownloadProgressIgnored)
}
