/*
 * Asks the background service to move one device file from sourcePath to finalTargetPath.
 */
package com.calnolia.xtplushpaper.fragment.my

internal class MoveRequest(
    private val fragment: FileManagerFragmentV2,
    private val sourcePath: String,
    private val finalTargetPath: String,
) {
    /**
     * Yields null, not a failed Result, when no service is attached.
     */
    suspend fun request(): Result<String>? = fragment.backgroundService?.moveDeviceFile(sourcePath, finalTargetPath)
}
