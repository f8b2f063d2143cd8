/*
 * Shows a delete-failure toast with the exception message, and logs and returns when the fragment
 * is detached.
 */
package com.calnolia.xtplushpaper.fragment

import android.widget.Toast
import com.calnolia.xtplushpaper.R
import com.calnolia.xtplushpaper.utils.Logger

/**
 * 删除文件失败处理
 */
internal fun FileManagerFragmentV2.deleteFileFailure(error: Result<String>?) {
    if (!isAdded) {
        Logger.w(fragmentTag, "Fragment已分离，跳过删除失败提示")
        return
    }
    
    val context = safeContext() ?: return
    
    // A null result, a success, or an exception without a message all fall back to the
    // empty_string resource.
    val errorMessage = error?.exceptionOrNull()?.message ?: context.getString(R.string.empty_string)
    val message = context.getString(R.string.file_manager_error_delete_failed, errorMessage)
    
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
