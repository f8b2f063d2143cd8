/*
 * Shows the empty-download message only when the fragment is attached, a context exists and
 * getStringSafe returns text.
 */
package com.calnolia.xtplushpaper.fragment

import android.widget.Toast
import com.calnolia.xtplushpaper.R

/**
 * 下载文件为空toast
 */
internal fun FileManagerFragmentV2.downloadFileEmpty() {
    if (!isAdded) return
    
    val context = safeContext()
    val message = getStringSafe(R.string.file_manager_error_download_empty)
    if (context != null && message != null) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
