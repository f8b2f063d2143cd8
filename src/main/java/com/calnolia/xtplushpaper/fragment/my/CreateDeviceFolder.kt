/*
 * Forwards folder creation to backgroundService, and yields null when that service is absent.
 */
package com.calnolia.xtplushpaper.fragment.my

internal suspend fun FileManagerFragmentV2.createDeviceFolder(folderPath: String): Result<String>? {
    return backgroundService?.createDeviceDirectory(folderPath)
}
