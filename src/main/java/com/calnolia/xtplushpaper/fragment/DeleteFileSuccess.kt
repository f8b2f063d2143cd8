/*
 * After a deletion, reloads the current directory and shows a success toast; a detached fragment
 * only logs a warning.
 */
package com.calnolia.xtplushpaper.fragment

import android.widget.Toast
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 删除文件成功处理
 */
internal fun FileManagerFragmentV2.deleteFileSuccess() {
    if (!isAdded) {
        Logger.w(fragmentTag, "Fragment已分离，跳过删除成功后的UI刷新")
        return
    }
    
    loadDirectory(currentPath)
    
    // The reload already ran, so a missing context skips only the toast.
    val context = safeContext() ?: return
    
    Toast.makeText(
        context,
        context.getString(R.string.file_manager_delete_success),
        Toast.LENGTH_SHORT
    ).show()
}
