/*
 * Asks the fragment's background service for the file list at one fixed path.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.model.DeviceFileItem

internal class DirectFileListLoader(
    private val fragment: FileManagerFragmentV2,
    private val path: String,
) {
    suspend fun load(): Result<List<DeviceFileItem>>? {
        // Null means no service is attached, not a failed listing.
        val service = fragment.backgroundService ?: return null
        return service.getFileList(path)
    }
}
