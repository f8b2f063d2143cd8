/*
 * Copies a device file through the fragment's background service, returning null when the fragment
 * has no service.
 */
package com.calnolia.xtplushpaper.fragment.my

internal suspend fun copyDeviceFileResult(fragment: FileManagerFragmentV2, sourcePath: String, finalTargetPath: String): Result<String>? {
    val bg = fragment.backgroundService ?: return null
    return bg.copyDeviceFile(sourcePath, finalTargetPath)
}
