/*
 * Reacts to a rename result: on success it reloads the current directory and shows a success
 * toast, otherwise it shows an error toast built from the failure message.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

internal class RenameResultHandler(
    private val fragment: FileManagerFragmentV2,
    private val result: Result<String>?,
) {
    suspend fun handle() {
        // Skips all UI work once the fragment is no longer added.
        if (!fragment.isAdded) return
        if (result != null && result.isSuccess) {
            fragment.loadDirectory(fragment.currentPath)
            fragment.showToast(R.string.file_manager_rename_success)
        } else {
            // A null result carries no exception, so the message falls back to the empty_string
            // resource.
            val message = result?.exceptionOrNull()?.message ?: fragment.getString(R.string.empty_string)
            val connectMsg = fragment.formatFileManagerConnectError(fragment.safeContext(), message)
            // A connection-specific message wins; otherwise a lambda formats the rename-failed
            // string.
            fragment.showToast(connectMsg ?: fragment.fallbackMessageForConnectError(message) { fragment.getString(R.string.file_manager_error_rename_failed, it) })
        }
    }
}
