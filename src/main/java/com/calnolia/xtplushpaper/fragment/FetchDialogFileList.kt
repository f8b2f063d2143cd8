/*
 * Asks backgroundService for the file list at path; returns null when backgroundService is null.
 */
package com.calnolia.xtplushpaper.fragment

import com.calnolia.xtplushpaper.model.DeviceFileItem

@Suppress("unused")
internal suspend fun FileManagerFragmentV2.fetchDialogFileList(path: String): Result<List<DeviceFileItem>>? {
    return backgroundService?.getFileList(path)
}
