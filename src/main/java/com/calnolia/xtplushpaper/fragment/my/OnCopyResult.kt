/*
 * Handles a finished copy: on success it reloads the current directory and confirms with a toast,
 * otherwise it shows an error toast.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R

internal fun onCopyResult(fragment: FileManagerFragmentV2, result: Result<String>?) {
    // Stops here if the fragment is detached, because toasts and getString need an attached
    // fragment.
    if (!fragment.isAdded) return
    when {
        result != null && result.isSuccess -> {
            fragment.loadDirectory(fragment.currentPath)
            fragment.showToast(R.string.file_manager_copy_success)
        }
        else -> {
            // A null result (no service) or an exception without a message gives the empty-string
            // resource as the error text. Connect-specific formatting is tried first, then the
            // copy-failed wrapper.
            val error = result?.exceptionOrNull()?.message ?: fragment.getString(R.string.empty_string)
            fragment.showToast(
                fragment.formatFileManagerConnectError(fragment.safeContext(), error)
                    ?: fragment.fallbackMessageForConnectError(error, CopyErrorMessage(fragment)),
            )
        }
    }
}
