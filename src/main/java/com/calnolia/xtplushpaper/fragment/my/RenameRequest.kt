/*
 * Asks the background service to rename one device file from its current path to newPath.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.model.DeviceFileItem

internal class RenameRequest(
    private val fragment: FileManagerFragmentV2,
    private val fileItem: DeviceFileItem,
    private val newPath: String,
) {
    /**
     * Yields null, not a failed Result, when no service is attached.
     */
    suspend fun request(): Result<String>? = fragment.backgroundService?.renameDeviceFile(fileItem.path, newPath)
}
