/*
 * Toasts a download failure with the exception's message, or with the empty_string resource when
 * there is none.
 */
package com.calnolia.xtplushpaper.fragment

import android.widget.Toast
import com.calnolia.xtplushpaper.R

/**
 * 下载文件失败处理
 */
internal fun FileManagerFragmentV2.downloadFileFailure(error: Result<ByteArray>?) {
    // The toast depends only on safeContext returning a context.
    safeContext()?.let { context ->
        val errorMessage = error?.exceptionOrNull()?.message ?: context.getString(R.string.empty_string)
        val message = context.getString(R.string.file_manager_error_download_failed, errorMessage)
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
