/*
 * Deletes a device file or directory on the IO dispatcher, then switches to the main thread. On
 * success it reloads the current listing and toasts; on failure it shows a formatted connect
 * error, or else a delete-failed fallback built from the error message. The progress indicator is
 * dismissed in finally, so it closes even when deletion throws.
 */
package com.calnolia.xtplushpaper.fragment.my

import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.model.DeviceFileItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun FileManagerFragmentV2.deleteFileInBackground(fileItem: DeviceFileItem) {
    try {
        // 在后台线程执行删除
        val result = withContext(Dispatchers.IO) {
            backgroundService?.let { service ->
                if (fileItem.isDirectory) {
                    service.deleteDeviceDirectory(fileItem.path)
                } else {
                    service.deleteDeviceFile(fileItem.path)
                }
            }
        }
        
        // 在主线程更新UI
        withContext(Dispatchers.Main) {
            // Skip UI work if the fragment detached while the deletion ran.
            if (!isAdded) return@withContext
            
            // A null result, from a missing backgroundService, is handled as a failure.
            if (result?.isSuccess == true) {
                // 重新加载目录以更新列表
                loadDirectory(currentPath)
                showToast(R.string.file_manager_delete_success)
            } else {
                val errorCode = result?.exceptionOrNull()?.message
                val formatted = formatFileManagerConnectError(safeContext(), errorCode)
                showToast(
                    formatted ?: fallbackMessageForConnectError(errorCode) { e ->
                        getString(R.string.file_manager_error_delete_failed, e)
                    },
                )
            }
        }
    } finally {
        withContext(Dispatchers.Main) {
            dismissFileOpProgress()
        }
    }
}
