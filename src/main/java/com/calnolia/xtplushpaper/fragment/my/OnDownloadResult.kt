/*
 * Turns the outcome of a download and its save into a toast. A non-null saved path counts first:
 * the file is recorded with the downloaded-file manager and its location is shown. A successful
 * result with nothing saved gets its own message, and every other case shows a formatted error.
 */
package com.calnolia.xtplushpaper.fragment.my

import android.content.Context
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.model.DeviceFileItem
import java.io.File

internal fun onDownloadResult(
    fragment: FileManagerFragmentV2,
    savedPath: String?,
    fileItem: DeviceFileItem,
    result: Result<ByteArray>?,
    ctx: Context,
) {
    if (!fragment.isAdded) return
    when {
        // Checked before the result, so a saved file is reported whatever the result holds.
        savedPath != null -> {
            fragment.downloadedFileManager.addDownloadedFile(fileItem.name, savedPath)
            val friendlyPath = fragment.getFriendlyPath(savedPath)
            // An empty friendly path falls back to a fixed folder plus the file name, so a saved
            // path ending in a.txt shows Download/XtPlusHPaper/a.txt.
            fragment.showToast(
                friendlyPath.ifEmpty {
                    "Download/XtPlusHPaper/${File(savedPath).name}"
                },
            )
        }
        // Download succeeded but nothing was saved: either no data came back or writing it failed
        result != null && result.isSuccess -> {
            if (result.getOrNull() == null) {
                fragment.showToast(fragment.getString(R.string.file_manager_error_download_empty))
            } else {
                fragment.showToast(fragment.getString(R.string.file_manager_error_save_failed))
            }
        }
        else -> {
            // Strings come from ctx here. A null result gives the empty-string resource as the
            // error text before connect-error formatting is tried.
            val error = result?.exceptionOrNull()?.message ?: ctx.getString(R.string.empty_string)
            fragment.showToast(
                fragment.formatFileManagerConnectError(ctx, error)
                    ?: fragment.fallbackMessageForConnectError(error, DownloadErrorMessage(ctx)),
            )
        }
    }
}
