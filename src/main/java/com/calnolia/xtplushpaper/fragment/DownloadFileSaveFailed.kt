/*
 * Shows the save-failed message only when the fragment is attached, a context exists and
 * getStringSafe returns text.
 */
package com.calnolia.xtplushpaper.fragment

import android.widget.Toast
import com.calnolia.xtplushpaper.R

/**
 * 下载文件保存失败toast
 */
internal fun FileManagerFragmentV2.downloadFileSaveFailed() {
    if (!isAdded) return
    
    val context = safeContext()
    val message = getStringSafe(R.string.file_manager_error_save_failed)
    if (context != null && message != null) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
